package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.ImportContacts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Adds the family contact walkthrough. */
internal val contactsImportGuide: @Composable ColumnScope.() -> Unit = {
    Text(
        "ફોનમાં સંપર્કો ઉમેરવા",
        style = MaterialTheme.typography.titleMedium
    )
    SchoolInfoRow(
        Icons.Outlined.Download,
        "1. ફાઇલ સાચવો",
        "ઉપરના બટનથી ફાઇલ Downloads માં સાચવો."
    )
    SchoolInfoRow(
        Icons.Outlined.ImportContacts,
        "2. Contacts ખોલો",
        "Contacts એપમાં Settings / Organise → Import from file પસંદ કરો. ફોન પ્રમાણે નામ અલગ હોઈ શકે."
    )
    SchoolInfoRow(
        Icons.Outlined.CheckCircle,
        "3. ફાઇલ પસંદ કરો",
        "સાચવેલી .vcf ફાઇલ પસંદ કરીને ઇમ્પોર્ટની પુષ્ટિ કરો. ભાષા બદલતાં પહેલાં જૂના શાર્દુલ સંપર્કો કાઢી નાખો, નહીંતર નકલો બનશે."
    )
    Text(
        "એપ તમારા ફોનના સંપર્કો વાંચતી કે બદલતી નથી. સાચવેલી ફાઇલ લોગ આઉટ પછી પણ તમે પસંદ કરેલી જગ્યાએ રહેશે.",
        style = MaterialTheme.typography.bodySmall
    )
}
