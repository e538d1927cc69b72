package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Chip showing online state and last sync time. It is clickable only when onClick is given, and a
 * syncMillis of zero or less counts as no known sync time.
 */
@Composable
fun SyncStatus(syncMillis: Long, online: Boolean, onClick: (() -> Unit)? = null) {
    val chipColor = if (online) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.secondaryContainer
    val textColor = if (online) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSecondaryContainer
    // With a null onClick the Surface is disabled, so the optional invoke inside the click lambda
    // never runs.
    Surface(
        onClick = { onClick?.invoke() },
        enabled = onClick != null,
        shape = RoundedCornerShape(50),
        color = chipColor,
        contentColor = textColor,
        border = if (online) BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)) else null,
    ) {
        // Merging descendants makes screen readers announce the icon and text as one element. The
        // icon has no description because the text carries the meaning.
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (online) Icons.Outlined.Sync else Icons.Outlined.CloudOff,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            // Status, last sync time and, when a retry is possible, a highlighted
            // call to action, all on one line.
            val retryColor = MaterialTheme.colorScheme.primary
            Text(
                text = buildAnnotatedString {
                    append(if (online) "છેલ્લે સમન્વય · " else "ઑફલાઇન · સાચવેલી માહિતી · ")
                    // Zero or a negative value shows fallback text instead of formatting the
                    // epoch.
                    append(if (syncMillis > 0L) SchoolDates.format(syncMillis) else "સમન્વય સમય ઉપલબ્ધ નથી")
                    // The retry label appears under the same condition that enables the Surface,
                    // so it is shown only when a tap can act.
                    if (onClick != null) {
                        append("  ")
                        // The push and pop pair limits the primary colour to the retry label,
                        // leaving the status text in the chip's content colour.
                        pushStyle(SpanStyle(color = retryColor))
                        append("તાજું કરો")
                        pop()
                    }
                },
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Bottom navigation on phones, navigation rail on wide screens.
 */
@Composable
fun PortalNavigation(screen: String, wide: Boolean, navigate: (String) -> Unit) {
    // destinations, areas and icons are parallel lists read by index. All three must keep the same
    // length and order, or items pick the wrong colours or icons, or indexing throws.
    val destinations = listOf(
        "home" to "હોમ",
        "events" to "કાર્યક્રમ",
        "reading" to "વાંચન",
        "family" to "પરિવાર",
    )
    val areas = listOf(SchoolArea.FAMILY, SchoolArea.EVENTS, SchoolArea.READING, SchoolArea.FAMILY)
    val icons = listOf(
        Icons.Outlined.Home,
        Icons.Outlined.Event,
        Icons.AutoMirrored.Outlined.MenuBook,
        Icons.Outlined.Groups,
    )
    // Wide layouts get a full-height rail. Otherwise a bottom bar is used.
    if (wide) {
        NavigationRail(modifier = Modifier.fillMaxHeight(), containerColor = MaterialTheme.colorScheme.surface) {
            destinations.forEachIndexed { index, (route, label) ->
                val area = areas[index]
                // The "file" screen keeps the family tab selected.
                val selected = screen == route || (route == "family" && screen == "file")
                NavigationRailItem(
                    selected = selected,
                    onClick = { navigate(route) },
                    icon = { Icon(icons[index], contentDescription = null) },
                    label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    colors = NavigationRailItemDefaults.colors(
                        indicatorColor = area.container,
                        selectedIconColor = area.onContainer,
                        selectedTextColor = area.color,
                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                )
            }
        }
    } else {
        val density = LocalDensity.current
        NavigationBar(
            modifier = Modifier.heightIn(min = if (density.fontScale >= 1.5f) 148.dp else 88.dp),
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            destinations.forEachIndexed { index, (route, label) ->
                val area = areas[index]
                val selected = screen == route || (route == "family" && screen == "file")
                // The selected highlight is drawn by the Box around the icon, so the bar's own
                // indicator is set transparent below to avoid a second highlight.
                NavigationBarItem(
                    selected = selected,
                    onClick = { navigate(route) },
                    icon = {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(if (selected) area.container else Color.Transparent)
                                .padding(horizontal = 14.dp, vertical = 4.dp),
                        ) { Icon(icons[index], contentDescription = null) }
                    },
                    // Keep labels on one line, bounded with an ellipsis.
                    label = {
                        Text(
                            label,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = area.onContainer,
                        selectedTextColor = area.color,
                        indicatorColor = Color.Transparent,
                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                )
            }
        }
    }
}
