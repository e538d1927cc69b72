package `in`.norrabex.shardul.nativeapp

/**
 * visible is true on days 1 to 5, or whenever missing is true.
 */
data class ReadingPrompt(
    val month: String,
    val missing: Boolean,
    val visible: Boolean,
)
