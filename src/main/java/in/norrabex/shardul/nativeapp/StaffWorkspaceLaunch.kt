/*
 * Carries the mode, start URL, titles and optional session cookie for a workspace launch.
 */
package `in`.norrabex.shardul.nativeapp

data class StaffWorkspaceLaunch(
    val mode: StaffWorkspaceMode,
    val url: String,
    val title: String,
    val subtitle: String,
    val sessionCookie: String? = null
)
