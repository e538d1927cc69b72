/*
 * Renders the home-screen tiffin card. From the activities it keeps published FOOD items with a
 * parseable start time, asks featuredMealDay for one meal day, and summarises that day's items
 * with the names of the placements they are meant for. The heading shows whether that day is
 * today, another date or unknown. A small lunchbox is drawn beside the text unless the font scale
 * is large. Tapping anywhere on the card calls open, and cached adds a saved-data note.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * now drives both the choice of meal day and the check for whether the heading should say today.
 */
@Composable
fun HomeTiffin(activities: List<JSONObject>, placements: List<JSONObject>, now: Long, cached: Boolean, open: () -> Unit) {
    // Items whose startsAt fails to parse are dropped by mapNotNull, so they never affect the meal
    // day. Each kept pair holds the start instant first and the activity second.
    val tiffins = activities.filter { text(it, "kind") == "FOOD" && text(it, "status") == "PUBLISHED" }
        .mapNotNull { activity -> SchoolDates.instant(text(activity, "startsAt"))?.let { it to activity } }
    val date = featuredMealDay(tiffins.map { it.first }, now)
    // When date is null, nothing matches, summaries stay empty and the fallback text is shown.
    val sameDay = tiffins.filter { date != null && SchoolDates.sameSchoolDay(date, it.first) }
    // An item with a blank title is skipped entirely, even if it matches placements.
    val summaries = sameDay.mapNotNull { (_, tiffin) ->
        val title = text(tiffin, "title").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val audienceType = text(tiffin, "audienceType")
        // Only these three audience types map to a placement field; any other type yields no
        // names, so the summary falls back to the title alone.
        val key = when (audienceType) { "CLASS" -> "classId"; "GROUP" -> "tiffinGroupId"; "BRANCH" -> "branchId"; else -> null }
        // Compared as text against the placement field chosen by key.
        val audienceId = text(tiffin, "audienceId")
        // A blank audienceId matches no placement, even one whose field is also blank.
        val names = placements.filter { key != null && audienceId.isNotBlank() && text(it, key) == audienceId }
            .map { displayName(it) }.filter { it.isNotBlank() }
        // Names "A" and "B" with title "Dal" give "A, B · Dal".
        names.takeIf { it.isNotEmpty() }?.joinToString(", ")?.let { "$it · $title" } ?: title
    }.distinct()
    // Chooses the card's background and content colours below.
    val dark = LocalSchoolDark.current

    Surface(
        onClick = open,
        shape = RoundedCornerShape(22.dp),
        color = if (dark) Color(0xFF193F36) else Color(0xFFDFF3E8),
        contentColor = if (dark) Color(0xFFDBF9E8) else Color(0xFF134E43)
    ) {
        // heightIn keeps the row at least 86dp tall even when the drawing is hidden.
        Row(Modifier.fillMaxWidth().heightIn(min = 86.dp).padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // At font scale 1.6 or above, the drawing is left out so the text keeps the row's
            // width.
            if (LocalDensity.current.fontScale < 1.6f) Canvas(Modifier.size(62.dp)) {
                // The drawing is laid out on a 62 x 62 grid and scaled to the canvas.
                withTransform({ scale(size.width / 62f, size.height / 62f, pivot = Offset.Zero) }) {
                    // Fixed colours, so the drawing looks the same in light and dark themes.
                    val ink = Color(0xFF264B4B); val teal = Color(0xFF25887C); val cream = Color(0xFFF6FAE8); val mint = Color(0xFFA7DDD0); val peach = Color(0xFFF6AD69); val slate = Color(0xFF466269)
                    // The background disc, radius 28, centred at (30, 30) on the 62-unit grid.
                    drawCircle(Color(0xFFFFD479), 28f, Offset(30f, 30f))
                    // Only an outline is stroked here. It is drawn before the box, so the box's
                    // lid covers its lower part.
                    drawRoundRect(ink, Offset(23f, 11f), Size(15f, 14f), CornerRadius(4f), style = Stroke(3f))
                    // A local helper for the filled rounded boxes that follow.
                    fun box(x: Float, y: Float, w: Float, h: Float, radius: Float, color: Color) = drawRoundRect(color, Offset(x, y), Size(w, h), CornerRadius(radius))
                    // Later shapes paint over earlier ones, so the lid, the band and the centre
                    // block sit on top of the teal body.
                    box(11f, 22f, 40f, 29f, 6f, teal); box(9f, 20f, 44f, 7f, 3f, cream); box(11f, 34f, 40f, 4f, 1f, mint); box(27f, 24f, 8f, 12f, 2f, peach)
                    // The oval and the line are drawn last, to the right of the box, between x 53
                    // and 60.
                    drawOval(slate, Offset(53f, 16f), Size(7f, 12f)); drawLine(slate, Offset(56.5f, 27f), Offset(56.5f, 48f), 3f)
                }
            }
            // weight(1f) gives the text whatever width the drawing and the arrow leave.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    when {
                        // With no featured day, a general heading is shown.
                        date == null -> "ભોજન પત્રક"
                        // A start on the same school day as now gives the today heading. Any other
                        // day shows its date formatted with "EEE, d MMM".
                        SchoolDates.sameSchoolDay(date, now) -> "આજનું ટિફિન"
                        else -> "આગામી ટિફિન · ${SchoolDates.format(date, "EEE, d MMM")}"
                    },
                    style = MaterialTheme.typography.labelLarge,
                )
                // One summary per line. If the list is empty, the joined string is blank and the
                // fallback text is shown.
                Text(
                    summaries.joinToString("\n").ifBlank { "ભોજનનું આયોજન જુઓ" },
                    style = MaterialTheme.typography.titleMedium,
                )
                // Shown only when cached is true.
                if (cached) Text("સાચવેલી માહિતી", style = MaterialTheme.typography.labelSmall)
            }
            // The arrow is decorative because the whole Surface is the click target.
            Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, Modifier.size(20.dp))
        }
    }
}
