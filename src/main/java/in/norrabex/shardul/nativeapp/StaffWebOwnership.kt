package `in`.norrabex.shardul.nativeapp

/**
 * Small synchronized token coordinating the shared staff WebView between owners.
 * Only the latest reservation is current and can surrender that WebView. Clearing is allowed only
 * while no owner holds it and the generation is still the one returned by the release or
 * invalidation, so a previous leaver cannot clear a newly active staff screen.
 */
class StaffWebOwnership {
    /**
     * Every reserve, release and invalidate raises this, so older leases stop matching.
     */
    private var generation = 0L
    private var owner: String? = null

    @Synchronized
    fun reserve(
        owner: String,
        mode: StaffWorkspaceMode = StaffWorkspaceMode.PARENT_HANDOFF,
    ): StaffWebLease {
        generation += 1
        this.owner = owner
        return StaffWebLease(owner, generation, mode)
    }

    @Synchronized
    fun current(lease: StaffWebLease): Boolean = owner == lease.owner && generation == lease.generation

    @Synchronized
    fun release(lease: StaffWebLease): Long? {
        // A stale lease changes nothing and gets null.
        if (!current(lease)) return null
        owner = null
        // For example, a lease at 1 releases to 2; mayClear(2) holds until the next reserve makes
        // 3.
        generation += 1
        return generation
    }

    /** Invalidates every lease without claiming a replacement owner. */
    @Synchronized
    fun invalidate(): Long {
        owner = null
        generation += 1
        return generation
    }

    @Synchronized
    fun mayClear(expectedGeneration: Long): Boolean = owner == null && generation == expectedGeneration
}
