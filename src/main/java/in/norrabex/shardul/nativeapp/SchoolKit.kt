/*
 * Shared Compose building blocks for the school screens: area-tinted colours, cards, headings,
 * buttons, rows, pills, empty states and a progress bar. Each SchoolArea carries a light and a
 * dark pair of ink and background values, and the area helpers pick one by LocalSchoolDark. Every
 * piece that takes an area (info rows, pills, icons, action rows, the event place) therefore
 * recolours with the in-app theme. The pieces hold no state of their own; callers pass the text,
 * flags and click handlers, and the components only lay them out. The plain-function wrappers let
 * callers use the colour and JSONObject helpers as calls rather than as extensions.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Background, text and accent colours of one status kind.
 */
data class StatusTone(
    val container: Color,
    val content: Color,
    val accent: Color,
)

// Area colours follow LocalSchoolDark, so they switch with the in-app theme.
@Composable
fun SchoolArea.ink(): Color = Color(if (LocalSchoolDark.current) darkInk else lightInk)

/**
 * Background counterpart of ink(): the same LocalSchoolDark switch picks darkBg or lightBg.
 */
@Composable
fun SchoolArea.container(): Color = Color(if (LocalSchoolDark.current) darkBg else lightBg)

/**
 * The extension ink() already compiles to a static ink(SchoolArea) on the JVM, so this top-level
 * form needs its own JVM name to avoid a clashing signature.
 */
@JvmName("inkOf")
@Composable
fun ink(area: SchoolArea): Color = area.ink()

/**
 * Same clash as above, with the extension container().
 */
@JvmName("containerOf")
@Composable
fun container(area: SchoolArea): Color = area.container()

// Property forms of the same colours; onContainer and color are the ink.
val SchoolArea.container: Color
    /**
     * Inside the getter, container() resolves to the extension function because a Color value
     * cannot be called, so the property does not recurse.
     */
    @Composable get() = container()

val SchoolArea.onContainer: Color
    @Composable get() = ink()

val SchoolArea.color: Color
    @Composable get() = ink()

// Call forms of the JSONObject extensions.
fun text(obj: JSONObject, key: String): String = obj.text(key)

fun rows(obj: JSONObject, key: String): List<JSONObject> = obj.rows(key)

fun displayName(obj: JSONObject): String = obj.displayName()

/**
 * Full-width rounded surface whose content lays out in a padded column, so the children a caller
 * adds are spaced 12dp apart without their own spacers.
 */
@Composable
fun SchoolCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so a caller can add padding or other
    // modifiers but the card still spans the available width.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/**
 * Heading for a group of cards. The subtitle line is omitted when the subtitle is null or blank,
 * so a caller can pass only a title.
 */
@Composable
fun SchoolSection(title: String, subtitle: String? = null) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        if (!subtitle.isNullOrBlank()) Text(
            subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The fourth argument is the online flag: true when connected. The button only works when nothing
 * is running, the phone is online and the form allows it; offline it says why, and a form that is
 * not ready shows its hint.
 */
@Composable
fun FormAction(
    label: String,
    icon: ImageVector,
    busy: Boolean,
    online: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    hint: String = "",
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Enabled only when all three checks pass. For example, busy false and online true with
        // enabled false leaves the button disabled and shows the hint below.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = !busy && online && enabled,
            shape = RoundedCornerShape(16.dp),
        ) {
            // While busy, a spinner takes the icon's place and uses the current content colour, so
            // it matches the label's colour on the disabled button.
            if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
            else Icon(icon, contentDescription = null)
            Spacer(Modifier.width(10.dp))
            Text(label, style = MaterialTheme.typography.labelLarge)
        }
        // The offline notice does not depend on enabled, so an offline, not-ready form shows both
        // the notice and the hint.
        if (!online) Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.CloudOff, null, Modifier.size(16.dp), MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                "ઑફલાઇન · આ માટે ઇન્ટરનેટ જોડો.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A blank hint shows nothing, so a disabled form without a hint only greys out the button.
        if (!enabled && hint.isNotBlank()) Text(
            hint,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Icon-beside-text row: the title is a small muted label placed above the body text.
 */
@Composable
fun SchoolInfoRow(
    icon: ImageVector,
    title: String,
    body: String,
    area: SchoolArea? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With an area the icon takes that area's ink; without one it falls back to the theme's
        // muted onSurfaceVariant.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.padding(top = 2.dp).size(22.dp),
            tint = area?.let { ink(it) } ?: MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The text column takes all the width left after the icon, so a long body wraps beside the
        // icon instead of pushing it off.
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text(body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * A warning uses the urgent tone, an area its own colours, anything else the neutral tone.
 */
@Composable
fun StatusPill(
    label: String,
    icon: ImageVector,
    isWarning: Boolean = false,
    area: SchoolArea? = null,
) {
    // The when branches are tried in order, so isWarning wins even when an area is passed. An area
    // tone uses the area's ink for both the text and the icon.
    val tone = when {
        isWarning -> SchoolTheme.status.urgent
        area != null -> StatusTone(container(area), ink(area), ink(area))
        else -> SchoolTheme.status.neutral
    }
    Surface(
        shape = CircleShape,
        color = tone.container,
        contentColor = tone.content,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tone.accent)
            Text(label, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Centred placeholder for an empty list: an icon, a title and an optional body that is left out
 * when blank.
 */
@Composable
fun QuietEmpty(icon: ImageVector, title: String, body: String = "") {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(36.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, style = MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center)
        if (body.isNotBlank()) Text(
            body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The first of each pair is the key handed to onSelected, the second the label shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChoiceSegments(
    choices: List<Pair<String, String>>,
    selected: String,
    enabled: Boolean = true,
    onSelected: (String) -> Unit,
) {
    // itemShape(index, size) rounds only the outer ends of the first and last segments. A selected
    // key that matches no pair leaves every segment unselected, and pairs sharing a key are
    // selected together. Tapping a segment always calls onSelected, even when that segment is
    // already selected.
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        choices.forEachIndexed { index, (key, label) ->
            SegmentedButton(
                selected = key == selected,
                onClick = { onSelected(key) },
                shape = SegmentedButtonDefaults.itemShape(index, choices.size),
                enabled = enabled,
                label = { Text(label) },
            )
        }
    }
}

/**
 * Tappable full-width row: the whole surface handles onClick and holds the area icon, the title,
 * an optional subtitle and a trailing chevron.
 */
@Composable
fun ActionRow(
    area: SchoolArea,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        // The 64dp minimum keeps a row without a subtitle at least as tall as the tile and the
        // touch area need.
        Row(
            modifier = Modifier.heightIn(min = 64.dp).padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SchoolIcon(area)
            // The weighted text column pushes the chevron to the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                if (subtitle.isNotBlank()) Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The auto-mirrored chevron flips in right-to-left layouts.
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null)
        }
    }
}

/**
 * The icon defaults to the area's own icon; a caller may swap in another while keeping the area's
 * colours on a 48dp rounded tile.
 */
@Composable
fun SchoolIcon(area: SchoolArea, icon: ImageVector = area.icon) {
    Box(
        modifier = Modifier.size(48.dp).background(container(area), RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = ink(area))
    }
}

// A blank location reads as not yet announced.
fun placeLabel(location: String): String = location.ifBlank { "સ્થળ હવે જાહેર થશે" }

/**
 * Defaults to the events colours and runs the location through placeLabel, so a blank location
 * still shows the not-yet-announced line.
 */
@Composable
fun EventPlace(location: String, area: SchoolArea = SchoolArea.EVENTS) {
    SchoolInfoRow(Icons.Outlined.Place, "સ્થળ", placeLabel(location), area)
}

/**
 * Tonal button with a fixed 18dp icon and an 8dp gap before the label; the screens use it for
 * their edit actions.
 */
@Composable
fun SchoolTonalButton(label: String, icon: ImageVector, onClick: () -> Unit) {
    FilledTonalButton(onClick = onClick, shape = RoundedCornerShape(14.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

/**
 * Progress above 1, such as more pages read than pledged, fills the bar and stops there.
 */
@Composable
fun SoftBar(progress: Float, color: Color, track: Color) {
    // The track box spans the width at 8dp high, and the filled box is drawn inside it from the
    // start edge.
    Box(
        Modifier.fillMaxWidth().height(8.dp).background(track, CircleShape),
    ) {
        // The fill fraction is clamped to 0..1. A value of 0.4 fills 40 percent of the track, and
        // a negative value leaves the track empty.
        Box(
            Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(8.dp).background(color, CircleShape),
        )
    }
}
