/*
 * Plain immutable value holding a link, name, role and module-name list.
 */
package `in`.norrabex.shardul.nativeapp

data class StaffAccess(
    val href: String,
    val name: String,
    val role: String,
    val modules: List<String>,
)
