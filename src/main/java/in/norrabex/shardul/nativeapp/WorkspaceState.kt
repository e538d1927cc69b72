/*
 * Models the workspace as loading, ready with its launch data, or failed with a message.
 */
package `in`.norrabex.shardul.nativeapp

interface WorkspaceState {
    data object Loading : WorkspaceState
    data class Ready(val launch: StaffWorkspaceLaunch) : WorkspaceState
    data class Error(val message: String) : WorkspaceState
}
