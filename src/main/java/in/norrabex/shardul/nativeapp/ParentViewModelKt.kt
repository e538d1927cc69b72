@file:JvmName("ParentViewModelKt")

package `in`.norrabex.shardul.nativeapp

/**
 * Marks the state busy and clears the previous message, including any message tied to an event.
 */
fun PortalState.beginGlobalOperation(): PortalState =
    copy(
        busy =
            true,
        message =
            "",
        eventMessageId =
            null,
    )

fun eventMessage(
    state: PortalState,
    eventId: String,
): String =
    if (
        state.kind ==
        MessageKind.ERROR &&
        state.eventMessageId ==
        eventId
    ) {
        state.message
    } else {
        ""
    }

/**
 * A message tied to an event is shown through eventMessage, not here.
 */
fun globalMessage(
    state: PortalState,
): String =
    if (
        state.eventMessageId !=
        null
    ) {
        ""
    } else {
        state.message
    }
