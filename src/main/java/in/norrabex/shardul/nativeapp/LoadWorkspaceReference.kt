package `in`.norrabex.shardul.nativeapp

/**
 * Exposes the activity's loadWorkspace as a no-argument function value.
 */
private class LoadWorkspaceReference(
    private val activity: StaffWorkspaceActivity
) : () -> Unit {
    override fun invoke() = activity.loadWorkspace()
}
