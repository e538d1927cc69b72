/*
 * Holds the event check-in screen's shared lambdas: row labels, one plain label, and a column
 * block that shows an offline notice. Each is created once through composableLambdaInstance with a
 * fixed integer key and then reused. None of them captures state.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas of the event check-in screen, keyed by their group id.
object ComposableSingletonsEventCheckin {
    internal val anotherEventLabel: @Composable RowScope.() -> Unit =
        composableLambdaInstance(713310829, false) @Composable { _: RowScope ->
            Text("બીજો કાર્યક્રમ")
        } as @Composable RowScope.() -> Unit

    /**
     * Unlike the labels, this column block emits two children in order. The first is a StatusPill
     * given the WifiOff outline icon and isWarning set to true. The second is a text line that
     * follows it in the column.
     */
    internal val offlineCheckinNotice: @Composable ColumnScope.() -> Unit =
        composableLambdaInstance(1730599079, false) @Composable { _: ColumnScope ->
            StatusPill(
                label = "ઇન્ટરનેટ જોડાણ નથી",
                icon = Icons.Outlined.WifiOff,
                isWarning = true,
            )
            Text("હાજરીની પુષ્ટિ માટે ઇન્ટરનેટ જરૂરી છે. જોડાણ આવ્યા પછી અહીંથી ફરી પ્રયાસ કરો.")
        } as @Composable ColumnScope.() -> Unit

    internal val scanNewQrLabel: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-1389971136, false) @Composable { _: RowScope ->
            Text("નવો QR સ્કેન કરો")
        } as @Composable RowScope.() -> Unit

    /**
     * A plain label lambda with no receiver, unlike the row and column lambdas here.
     */
    internal val pasteQrLinkLabel: @Composable () -> Unit =
        composableLambdaInstance(-1535820477, false) @Composable {
            Text("QR લિંક અથવા કોડ પેસ્ટ કરો")
        } as @Composable () -> Unit

    /**
     * As with the other RowScope lambdas, the receiver is passed as an ignored parameter, and the
     * cast restores the receiver function type.
     */
    internal val cancelScanLabel: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-1265053534, false) @Composable { _: RowScope ->
            Text("આ સ્કેન રદ કરો")
        } as @Composable RowScope.() -> Unit
}
