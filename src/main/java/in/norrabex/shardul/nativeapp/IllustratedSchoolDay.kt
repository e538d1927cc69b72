/*
 * Draws a greeting card for a school day: a painted courtyard scene, then the formatted date, a
 * greeting with the profile's name, one chip per child and a button that calls openProfile.
 * LocalSchoolDark picks between two palettes for the card, the chips and the sky.
 * CourtyardPanorama paints the scene on a fixed grid through three small DrawScope helpers. The
 * helpers take grid units and add no scaling of their own. Later draw calls paint over earlier
 * ones, so the order of the calls sets the layering.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun IllustratedSchoolDay(
    profile: JSONObject,
    children: List<JSONObject>,
    date: Long,
    openProfile: () -> Unit,
) {
    val dark = LocalSchoolDark.current
    val background = Color(if (dark) 0xFF202D40 else 0xFFFFF1DC)
    val ink = Color(if (dark) 0xFFFFF0DC else 0xFF233349)

    Surface(
        shape = RoundedCornerShape(24.dp),
        color = background,
        contentColor = ink,
    ) {
        Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
            CourtyardPanorama(dark)

            Column(
                Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                Arrangement.spacedBy(6.dp),
                Alignment.Start,
            ) {
                Text(SchoolDates.format(date, "EEEE, d MMMM"), style = MaterialTheme.typography.labelMedium)
                // When displayName gives a blank string, the greeting uses a fixed Gujarati label
                // instead.
                val name = displayName(profile).ifBlank { "શાર્દુલ પરિવાર" }
                Text("નમસ્તે, $name", Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineMedium)

                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (student in children) {
                        // Joins the child's name and the name of its "class" object with " · ". A
                        // missing "class" object yields null, which listOfNotNull drops. Blank
                        // parts are filtered out, so a name N with a blank class gives just "N"
                        // and no trailing separator.
                        val label = listOfNotNull(displayName(student), student.optJSONObject("class")?.let(::displayName))
                            .filter { it.isNotBlank() }
                            .joinToString(" · ")
                        // A child whose name and class are both blank gets no chip at all.
                        if (label.isNotEmpty()) {
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = Color(if (dark) 0xFF34475A else 0xFFFFDFB4),
                                contentColor = ink,
                            ) {
                                Text(
                                    label,
                                    Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        }
                    }
                }

                // The minimum height keeps the touch target at 48dp even when the label is short.
                TextButton(
                    onClick = openProfile,
                    modifier = Modifier.heightIn(min = 48.dp),
                    colors = ButtonDefaults.textButtonColors(contentColor = ink),
                ) {
                    viewProfileLabel()
                }
            }
        }
    }
}

@Composable
private fun CourtyardPanorama(dark: Boolean) {
    // The 3.6 aspect ratio matches the 360 x 100 grid, so width / 360 equals height / 100 and the
    // scene scales evenly with no stretching.
    Canvas(Modifier.fillMaxWidth().aspectRatio(3.6f)) {
        val skyTop = Color(if (dark) 0xFF485776 else 0xFFF8AE83)
        val skyBottom = Color(if (dark) 0xFFA37976 else 0xFFFFDF95)
        val stone = Color(0xFF354654)
        val tree = Color(0xFF39736C)
        val leaf = Color(0xFF77A384)
        // The scene is drawn on a 360 x 100 grid scaled to the canvas size.
        withTransform({ scale(size.width / 360f, size.height / 100f, Offset.Zero) }) {
            // The gradient runs from y 0 to 95, and the ground strip later covers everything below
            // y 80.
            drawRect(Brush.verticalGradient(listOf(skyTop, skyBottom), 0f, 95f), Offset.Zero, Size(360f, 100f))
            drawCircle(Color(0xFFFFECAE), 22f, Offset(241f, 31f))
            // Three curves make a hill line across the full width, filled down to y 90. The ground
            // block drawn next hides the lower part of the fill.
            val hillPath = Path().apply {
                moveTo(0f, 65f)
                quadraticBezierTo(70f, 29f, 150f, 59f)
                quadraticBezierTo(193f, 76f, 255f, 51f)
                quadraticBezierTo(310f, 34f, 360f, 54f)
                lineTo(360f, 90f)
                lineTo(0f, 90f)
                close()
            }
            drawPath(hillPath, Color(0xFF91A798))
            drawBlock(0f, 80f, 360f, 20f, Color(0xFFDEA880))
            val wall = Color(0xFFF2C28C)
            val roof = Color(0xFFAA594A)
            // Main building with arcade, central tower, entrance and walkway.
            drawBlock(99f, 52f, 166f, 31f, wall)
            drawBlock(96f, 49f, 172f, 5f, roof)
            // Six arcade arches, three on each side of the tower. Passing 81 as the last argument
            // gives each arch a 16-unit body under a cap of radius 5.
            listOf(106f, 124f, 142f, 213f, 231f, 249f).forEach { x -> drawArch(stone, x, 65f, 10f, 81f) }
            drawBlock(165f, 38f, 40f, 46f, Color(0xFFE89968))
            drawBlock(161f, 35f, 48f, 5f, roof)
            // The entrance arch has a radius of 11 and reaches y 84, where the walkway starts.
            drawArch(stone, 174f, 62f, 22f, 84f)
            drawCircle(wall, 4f, Offset(185f, 46f))
            // The walkway is a trapezoid that widens from the doorway (174 to 196) at y 84 to 150
            // to 232 at the bottom edge.
            drawPath(Path().apply { moveTo(174f, 84f); lineTo(196f, 84f); lineTo(232f, 100f); lineTo(150f, 100f); close() }, Color(0xFFF7D5A2))
            drawTree(tree, stone, leaf, 45f, 52f, 23f)
            drawTree(tree, stone, leaf, 76f, 65f, 14f)
            drawTree(tree, stone, leaf, 288f, 61f, 18f)
            drawTree(tree, stone, leaf, 326f, 47f, 29f)
        }
    }
}

private fun DrawScope.drawBlock(x: Float, y: Float, width: Float, height: Float, color: Color) {
    drawRect(color, Offset(x, y), Size(width, height))
}

/**
 * The last argument acts as the bottom edge, not a height: the block spans y to height. A full
 * circle centred at y forms the rounded top, and the block hides its lower half.
 */
private fun DrawScope.drawArch(color: Color, x: Float, y: Float, width: Float, height: Float) {
    drawCircle(color, width / 2, Offset(x + width / 2, y))
    drawBlock(x, y, width, height - y, color)
}

/**
 * For (45, 52) with radius 23, the trunk runs down to y 87 and the crown has radius 23. The
 * highlight has radius about 16.8 and is centred near (34.0, 43.7). A thin branch runs from the
 * trunk at y 74 toward the crown.
 */
private fun DrawScope.drawTree(tree: Color, shadow: Color, leaf: Color, x: Float, y: Float, radius: Float) {
    drawLine(shadow, Offset(x, y), Offset(x, 87f), 3f)
    drawCircle(tree, radius, Offset(x, y))
    drawCircle(leaf, radius * .73f, Offset(x - radius * .48f, y - radius * .36f))
    drawLine(shadow, Offset(x, 74f), Offset(x - radius * .42f, y + 2f), 1.5f)
}
