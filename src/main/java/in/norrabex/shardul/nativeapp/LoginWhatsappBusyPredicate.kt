/*
 * Returns true only while the given portal state is not busy.
 */
package `in`.norrabex.shardul.nativeapp

internal class LoginWhatsappBusyPredicate : suspend (PortalState) -> Boolean {
    override suspend fun invoke(state: PortalState): Boolean =
        !state.busy
}
