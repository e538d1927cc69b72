/*
 * Two Row-scoped label lambdas held as top-level values, so one instance serves every caller.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The icon comes before the text in the row, and the null contentDescription leaves the text as
 * the only spoken label.
 */
internal val rotatePhotoLabel: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Outlined.RotateRight,
        contentDescription = null
    )
    Text(text = "ફેરવો")
}

internal val photoCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "રદ કરો") }
