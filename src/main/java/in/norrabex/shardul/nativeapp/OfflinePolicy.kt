package `in`.norrabex.shardul.nativeapp

/** Offline data is usable for at most seven days after it was saved. */
object OfflinePolicy {
    const val MAX_AGE_MS: Long = 7L * 24 * 60 * 60 * 1000

    /**
     * A zero or future savedAt is unusable, and data exactly seven days old has already expired.
     */
    fun usable(savedAt: Long, now: Long): Boolean = savedAt > 0L && now >= savedAt && now - savedAt < MAX_AGE_MS
}
