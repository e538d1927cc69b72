/*
 * Marks a single notice as read through the view model's repository and tracks the request in the
 * shared PortalState. It first records the notice id in noticeReadId, so a second call waits until
 * this one ends. A returned snapshot replaces the old one. An expired session resets the whole
 * state to an error message, and any other failure stores the id with an error text.
 */
package `in`.norrabex.shardul.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MarkNoticesReadAction(
    private val ids: List<String>,
    private val viewModel: ParentViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Anything but exactly one non-blank id makes the call a no-op.
        val id = ids
            .singleOrNull()
            ?.takeUnless { it.isBlank() }
            ?: return

        val current =
            viewModel.value
                .value

        // Being offline, a read already in flight, or a busy portal each skip the request.
        if (!viewModel.online.value ||
            current.noticeReadId != null ||
            current.busy
        ) {
            return
        }

        viewModel.value.value =
            current.copy(
                noticeReadId =
                    id,
                noticeErrorId =
                    null,
                noticeError =
                    "",
            )

        try {
            val json =
                viewModel.repository
                    .markNoticesRead(
                        listOf(id),
                    )

            // A null response keeps the old snapshot, and the read flag is still cleared below.
            json?.let {
                viewModel.value.value =
                    viewModel.value.value.copy(
                        snapshot =
                            it,
                    )
            }

            viewModel.value.value =
                viewModel.value.value.copy(
                    noticeReadId =
                        null,
                )
        } catch (expired: AccessExpired) {
            // Replaces the state outright, dropping the snapshot and all notice fields.
            viewModel.value
                .value =
                PortalState(
                    busy =
                        false,
                    message =
                        expired.message
                            ?: "ફરી પ્રવેશ કરો",
                    kind =
                        MessageKind.ERROR,
                )
        } catch (e: Exception) {
            viewModel.value.value =
                viewModel.value.value.copy(
                    noticeReadId =
                        null,
                    noticeErrorId =
                        id,
                    noticeError =
                        "વાંચ્યું નોંધાયું હોવાની પુષ્ટિ મળી નથી. ઇન્ટરનેટ તપાસીને ફરી પ્રયાસ કરો.",
                )
        }
    }
}
