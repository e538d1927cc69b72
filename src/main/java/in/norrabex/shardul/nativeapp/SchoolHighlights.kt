/*
 * Builds home-screen and page-header pieces with Jetpack Compose: a plum reading banner with a
 * call-to-action button and a canvas illustration, a grid of navigation shortcut cards, and a
 * title row for a page. The banner and the shortcut grid both read LocalDensity's fontScale and
 * switch layout at the same 1.4 threshold. At larger text the illustration disappears and the
 * shortcuts stack in one column. Shortcut cards only pass their route string to the caller's
 * navigate callback. Each card's colors come from its SchoolArea's container() and ink(), while
 * the banner shares two hero colors with the drawing.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Shared by the banner and the illustration; the button inverts the pair, with a cream container
 * and plum content, so it stands out on the plum surface.
 */
val HeroPlum = Color(0xFF39305B)
val HeroCream = Color(0xFFFFE6AA)

@Composable
fun ReadingHighlight(
    onClick: () -> Unit
) {
    // The white contentColor is inherited by the headline Text, while the subtitle overrides it
    // with a lavender tint.
    Surface(
        shape = RoundedCornerShape(28.dp),
        color = HeroPlum,
        contentColor = Color.White
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text all the width left after the fixed 118dp illustration,
                // so long lines wrap instead of pushing the drawing out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "સાથે વાંચીએ,\nસાથે વિકસીએ.",
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        text = "વાંચે અભિભાવક, વિકસે બાળક",
                        color = Color(0xFFE0D6F1),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The illustration is hidden at large font scales to leave room for the text.
                if (LocalDensity.current.fontScale < 1.4f) {
                    // The 118 by 139 box with unit = width / 150 makes the canvas about 177 grid
                    // units tall, enough for the stem that ends at y 164.
                    BookGarden(
                        modifier = Modifier
                            .width(118.dp)
                            .height(139.dp)
                    )
                }
            }
            // onClick is forwarded unchanged; the label comes from the readingButtonContent lambda
            // rather than a trailing block.
            Button(
                onClick = onClick,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = HeroCream,
                    contentColor = HeroPlum
                ),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
                content = ComposableSingletonsSchoolHighlights.readingButtonContent
            )
        }
    }
}

@Composable
fun BookGarden(modifier: Modifier = Modifier) {
    // Shapes are painted in call order, so each later shape covers the earlier ones where they
    // overlap.
    Canvas(modifier = modifier) {
        // Drawing coordinates are laid out on a 150-unit wide grid.
        val unit = size.width / 150f
        // Backdrop disc, drawn first so everything else sits on it; centered at (83,79) with
        // radius 64, it spans x 19 to 147 and y 15 to 143.
        drawCircle(
            color = Color(0xFF554976),
            radius = 64f * unit,
            center = Offset(83f * unit, 79f * unit)
        )
        // Everything inside this block is the open book, tilted 12 degrees counterclockwise about
        // (75,86) near the spine. The star, dot and sprig are drawn after the transform ends and
        // stay upright.
        withTransform({
            rotate(-12f, pivot = Offset(75f * unit, 86f * unit))
        }) {
            // Thin bar under the book, 140 units wide, acting as its base.
            drawRoundRect(
                color = Color(0xFFB292D2),
                topLeft = Offset(6f * unit, 139f * unit),
                size = Size(140f * unit, 6f * unit),
                cornerRadius = CornerRadius(3f * unit)
            )
            // The back cover is drawn before the pages and runs to y 131, while both pages end at
            // y 125, so a 6-unit amber strip stays visible beneath them.
            drawRoundRect(
                color = Color(0xFFF6BC60),
                topLeft = Offset(13f * unit, 56f * unit),
                size = Size(124f * unit, 75f * unit),
                cornerRadius = CornerRadius(7f * unit)
            )
            // The left page spans x 13 to 74 and the right page x 75 to 137, meeting at the spine;
            // the right page starts 7 units higher.
            drawRoundRect(
                color = HeroCream,
                topLeft = Offset(13f * unit, 50f * unit),
                size = Size(61f * unit, 75f * unit),
                cornerRadius = CornerRadius(7f * unit)
            )
            drawRoundRect(
                color = Color(0xFFFFF2D2),
                topLeft = Offset(75f * unit, 43f * unit),
                size = Size(62f * unit, 82f * unit),
                cornerRadius = CornerRadius(7f * unit)
            )
            // The spine is drawn after both pages so it sits on top of the seam.
            drawLine(
                color = Color(0xFFBE8D42),
                start = Offset(75f * unit, 50f * unit),
                end = Offset(75f * unit, 127f * unit),
                strokeWidth = 2f * unit
            )
            // Three text lines per page, 13 units apart and 35 units long: the left lines sit at y
            // 69, 82 and 95, the right ones at 64, 77 and 90.
            repeat(3) { index ->
                val y = (69f + index * 13f) * unit
                drawLine(
                    color = Color(0xFFCDA961),
                    start = Offset(25f * unit, y),
                    end = Offset(60f * unit, y),
                    strokeWidth = 2f * unit
                )
                drawLine(
                    color = Color(0xFFDCC290),
                    start = Offset(89f * unit, (64f + index * 13f) * unit),
                    end = Offset(124f * unit, (64f + index * 13f) * unit),
                    strokeWidth = 2f * unit
                )
            }
        }

        // Eight-point outline of a four-pointed star centered at (123,22). The tips lie 17 units
        // out along each axis, and the inner corners are 5 units off the center on both axes.
        val star = Path().apply {
            moveTo(123f * unit, 5f * unit)
            lineTo(128f * unit, 17f * unit)
            lineTo(140f * unit, 22f * unit)
            lineTo(128f * unit, 27f * unit)
            lineTo(123f * unit, 39f * unit)
            lineTo(118f * unit, 27f * unit)
            lineTo(106f * unit, 22f * unit)
            lineTo(118f * unit, 17f * unit)
            close()
        }
        drawPath(star, color = HeroCream)
        // Small accent dot of radius 4 at the top left, clear of the tilted book.
        drawCircle(
            color = Color(0xFFFFA98C),
            radius = 4f * unit,
            center = Offset(19f * unit, 27f * unit)
        )
        // Stem rising to (127,139), with an oval leaf on each side.
        drawLine(
            color = Color(0xFFAECEB2),
            start = Offset(120f * unit, 164f * unit),
            end = Offset(127f * unit, 139f * unit),
            strokeWidth = 3f * unit
        )
        drawOval(
            color = Color(0xFFAECEB2),
            topLeft = Offset(108f * unit, 140f * unit),
            size = Size(15f * unit, 8f * unit)
        )
        drawOval(
            color = Color(0xFFAECEB2),
            topLeft = Offset(127f * unit, 134f * unit),
            size = Size(16f * unit, 8f * unit)
        )
    }
}

@Composable
fun HomeShortcuts(navigate: (String) -> Unit) {
    // The list is rebuilt on every recomposition. FOOD and NOTICES reuse their area's icon, while
    // EVENTS and FAMILY get dedicated icons. Each route is handed to navigate exactly as written.
    val shortcuts = listOf(
        Shortcut(
            area = SchoolArea.EVENTS,
            icon = Icons.Outlined.QrCodeScanner,
            title = "QR હાજરી",
            route = "checkin"
        ),
        Shortcut(
            area = SchoolArea.FOOD,
            icon = SchoolArea.FOOD.icon,
            title = "ફૂડ ચાર્ટ",
            route = "food"
        ),
        Shortcut(
            area = SchoolArea.NOTICES,
            icon = SchoolArea.NOTICES.icon,
            title = "શાળાની સૂચનાઓ",
            route = "notices"
        ),
        Shortcut(
            area = SchoolArea.FAMILY,
            icon = Icons.Outlined.Contacts,
            title = "વાલી સંપર્કો",
            route = "contacts"
        )
    )

    SchoolSection("ઝડપી પહોંચ")
    // Large font scales get a single column; otherwise shortcuts are laid out two per row.
    if (LocalDensity.current.fontScale >= 1.4f) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            shortcuts.forEach { shortcut ->
                ShortcutLink(
                    shortcut = shortcut,
                    navigate = navigate,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // With four shortcuts, chunked(2) yields two rows of two. height(IntrinsicSize.Min)
            // plus each card's fillMaxHeight makes both cards in a row as tall as the taller one,
            // so a wrapped title does not leave its neighbour shorter. A single-item last row
            // would let weight give that card the full width.
            shortcuts.chunked(2).forEach { row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { shortcut ->
                        ShortcutLink(
                            shortcut = shortcut,
                            navigate = navigate,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                        )
                    }
                }
            }
        }
    }
}

/**
 * Pairs a navigation route with the display data for one card; area only supplies colors, and the
 * icon is given separately.
 */
private data class Shortcut(
    val area: SchoolArea,
    val icon: ImageVector,
    val title: String,
    val route: String,
)

@Composable
private fun ShortcutLink(
    shortcut: Shortcut,
    navigate: (String) -> Unit,
    modifier: Modifier
) {
    /**
     * onClick on the Surface makes the whole card the tap target; the area's container() and ink()
     * color the card and everything inside it.
     */
    Surface(
        modifier = modifier,
        onClick = { navigate(shortcut.route) },
        shape = RoundedCornerShape(18.dp),
        color = shortcut.area.container(),
        contentColor = shortcut.area.ink()
    ) {
        // The 64dp minimum height keeps the touch targets even while still letting a card grow
        // when its title wraps.
        Row(
            modifier = Modifier
                .heightIn(min = 64.dp)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Both icons have a null contentDescription, so the title is the only part
            // accessibility services announce.
            Icon(
                imageVector = shortcut.icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp)
            )
            // weight(1f) pushes the arrow to the end edge, and the AutoMirrored arrow flips
            // direction in right-to-left layouts.
            Text(
                text = shortcut.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge
            )
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}

@Composable
fun PageIntro(
    area: SchoolArea,
    title: String,
    subtitle: String,
) {
    // The area icon leads, and the text column takes the remaining width with the title over a
    // muted subtitle.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SchoolIcon(area = area)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, style = MaterialTheme.typography.headlineSmall)
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
