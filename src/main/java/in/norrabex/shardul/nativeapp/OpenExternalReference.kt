package `in`.norrabex.shardul.nativeapp

import android.net.Uri

/**
 * Exposes the activity's openExternal as a function value taking a Uri.
 */
private class OpenExternalReference(
    private val activity: StaffWorkspaceActivity
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) = activity.openExternal(uri)
}
