/*
 * Supplies the content of one button: a label followed by a forward arrow, laid out in the
 * button's row. Keeping it on an object means the lambda is created once and reused on every
 * recomposition.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * An object with a single entry; its lambda is built the first time the object is touched and then
 * shared.
 */
internal object ComposableSingletonsSchoolHighlights {
  /**
   * Row content with the label, a 12dp gap, then an 18dp arrow. The arrow has no content
   * description because the label already names the action. AutoMirrored flips the arrow in
   * right-to-left layouts.
   */
  internal val readingButtonContent: @Composable (RowScope.() -> Unit) =
      {
          Text("વાંચન અને સંકલ્પ")
          Spacer(modifier = Modifier.width(12.dp))
          Icon(Icons.AutoMirrored.Outlined.ArrowForward,
               contentDescription = null,
               modifier = Modifier.size(18.dp))
      }
}
