/*
 * Holds one family member's duty for a given child.
 */
package `in`.norrabex.shardul.nativeapp

data class FamilyDuty(
    val responsibility: String,
    val role: String,
    val child: String,
)
