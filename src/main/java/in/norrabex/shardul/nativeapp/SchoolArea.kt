/*
 * Fixed set of school sections, each with a Gujarati title, an outlined Material icon and four
 * Long colour values that the field names pair as background and ink for light and dark themes.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.LunchDining
import androidx.compose.ui.graphics.vector.ImageVector

enum class SchoolArea(
    val title: String,
    val icon: ImageVector,
    val lightBg: Long,
    val lightInk: Long,
    val darkBg: Long,
    val darkInk: Long
) {
    /**
     * The order of entries here sets the order of entries, values() and each ordinal.
     */
    NOTICES("સૂચનાઓ", Icons.Outlined.Campaign, 0xFFFFEFCB, 0xFF73500B, 0xFF423519, 0xFFFFD889),
    EVENTS("કાર્યક્રમ", Icons.Outlined.Event, 0xFFE4EEFF, 0xFF244E86, 0xFF20344E, 0xFFB7D5FF),
    FOOD("ફૂડ ચાર્ટ", Icons.Outlined.LunchDining, 0xFFDDF3EC, 0xFF175F51, 0xFF193E35, 0xFFA5E5D1),
    READING("વાંચન", Icons.AutoMirrored.Outlined.MenuBook, 0xFFFFE6EF, 0xFF8A3455, 0xFF482637, 0xFFFFBBD1),
    FAMILY("પરિવાર", Icons.Outlined.Groups, 0xFFEDE4FA, 0xFF594079, 0xFF392B49, 0xFFE1C5FF)
}
