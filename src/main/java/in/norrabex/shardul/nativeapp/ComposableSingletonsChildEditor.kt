/*
 * Holds five text lambdas for the child editor. Each is created once through
 * composableLambdaInstance with a fixed integer key when the object is first accessed, and then
 * reused wherever it is referenced. None of them captures state, so a single instance per key can
 * serve all compositions.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas of the child editor, keyed by their group id.
object ComposableSingletonsChildEditor {
    /**
     * The cast narrows the returned ComposableLambda to the declared no-argument composable type.
     */
    internal val englishNameLabel: @Composable () -> Unit =
        composableLambdaInstance(-615387815, false) @Composable {
            Text("નામ (English)")
        } as @Composable () -> Unit

    internal val gujaratiNameLabel: @Composable () -> Unit =
        composableLambdaInstance(-21194366, false) @Composable {
            Text("નામ (ગુજરાતી)")
        } as @Composable () -> Unit

    /**
     * The RowScope receiver arrives as an ignored first parameter, so the text is placed by
     * whichever row invokes the lambda.
     */
    internal val removeDateLabel: @Composable RowScope.() -> Unit =
        composableLambdaInstance(240083163, false) @Composable { _: RowScope ->
            Text("તારીખ દૂર કરો")
        } as @Composable RowScope.() -> Unit

    internal val addressLabel: @Composable () -> Unit =
        composableLambdaInstance(222342497, false) @Composable {
            Text("સરનામું")
        } as @Composable () -> Unit

    internal val discardChangesLabel: @Composable RowScope.() -> Unit =
        composableLambdaInstance(1522406038, false) @Composable { _: RowScope ->
            Text("ફેરફાર છોડો")
        } as @Composable RowScope.() -> Unit
}
