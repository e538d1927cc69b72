package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.navigationRailItems(
    items: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    icons: List<ImageVector>,
    areas: List<SchoolArea>,
) {
    // Leaves 20dp above the first rail item.
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(20.dp))
    // Items, icons and areas are matched by position, so icons and areas need at least as many
    // entries as items or indexing throws.
    items.forEachIndexed { index, item ->
        val (key, label) = item
        // An item shows as selected when its key equals selected; a selected value matching no key
        // highlights nothing.
        NavigationRailItem(
            selected = selected == key,
            onClick = { onSelect(key) },
            icon = { Icon(icons[index], contentDescription = null) },
            label = { Text(label) },
            colors = NavigationRailItemDefaults.colors(
                selectedIconColor = areas[index].ink(),
                indicatorColor = areas[index].container(),
            ),
        )
    }
}

@Composable
private fun RowScope.navigationBarItems(
    items: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    icons: List<ImageVector>,
    areas: List<SchoolArea>,
) {
    // Same positional pairing as the rail: each item takes icons[index] and areas[index], so all
    // three lists must line up.
    items.forEachIndexed { index, item ->
        val (key, label) = item
        NavigationBarItem(
            selected = selected == key,
            onClick = { onSelect(key) },
            icon = { Icon(icons[index], contentDescription = null) },
            label = {
                // Smaller label style when the system font scale is large
                Text(
                    label,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.widthIn(max = 76.dp),
                    style = if (LocalDensity.current.fontScale >= 1.5f) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
                )
            },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = areas[index].ink(),
                selectedTextColor = areas[index].ink(),
                indicatorColor = areas[index].container(),
            ),
        )
    }
}

/**
 * Keys other than the four listed, including an empty string, get the generic person icon.
 */
private fun profileFieldIcon(key: String): ImageVector = when (key) {
    "email" -> Icons.Outlined.MailOutline
    "education" -> Icons.Outlined.School
    "occupation" -> Icons.Outlined.WorkOutline
    "workplace" -> Icons.Outlined.Business
    else -> Icons.Outlined.PersonOutline
}

@Composable
fun LoginHero() {
    Surface(
        shape = RoundedCornerShape(28.dp),
        color = heroPlum,
        contentColor = Color.White,
    ) { heroContent() }
}

@Composable
fun Login(enabled: Boolean, loading: Boolean, submit: (String, String, String) -> Unit) {
    // Phone is kept with remember, so unlike name and role it is not restored after activity
    // recreation; role starts as "FATHER" until the user picks another.
    val name = rememberSaveable { mutableStateOf("") }; val phone = remember { mutableStateOf("") }; val role = rememberSaveable { mutableStateOf("FATHER") }
    SchoolSection("પાસવર્ડથી પ્રવેશ", "તમારા નોંધાયેલા મોબાઇલથી જોડાઓ")
    // The card's scope is passed on explicitly so the body can lay out inside the card.
    SchoolCard { loginCardBody(enabled, role, name, loading, submit, phone, this) }
    QuietEmpty(Icons.Outlined.VerifiedUser, "શાળામાં નોંધાયેલા અભિભાવકો માટે", "પહેલી વાર પ્રવેશ અથવા પાસવર્ડ મદદ માટે શાળાનો સંપર્ક કરો.")
}

private val MutableState<String>.phoneValue get() = value
private val MutableState<String>.nameValue get() = value
private val MutableState<String>.roleValue get() = value
