/*
 * Wraps the activity's chooseImage as a function value, passing the callback and accept types
 * through and returning its Boolean unchanged.
 */
package `in`.norrabex.shardul.nativeapp

import android.net.Uri
import android.webkit.ValueCallback

private class ChooseImageReference(
    private val activity: StaffWorkspaceActivity
) : (ValueCallback<Array<Uri>>, Array<String>) -> Boolean {
    override fun invoke(
        callback: ValueCallback<Array<Uri>>,
        acceptTypes: Array<String>
    ): Boolean = activity.chooseImage(callback, acceptTypes)
}
