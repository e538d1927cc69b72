/*
 * A plain enum of five verdict constants with no fields or behaviour.
 */
package `in`.norrabex.shardul.nativeapp

enum class RateVerdict {
    PENDING,
    NONE,
    GOOD,
    FAIR,
    LOW,
}
