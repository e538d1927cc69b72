/*
 * Groups one StatusTone for each attendance state, plus urgent and neutral tones.
 */
package `in`.norrabex.shardul.nativeapp

data class SchoolStatusColors(
    val present: StatusTone,
    val absent: StatusTone,
    val leave: StatusTone,
    val urgent: StatusTone,
    val neutral: StatusTone,
)
