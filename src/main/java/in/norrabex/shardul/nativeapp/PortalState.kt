package `in`.norrabex.shardul.nativeapp

import org.json.JSONObject

/**
 * busy defaults to false, so a freshly built state is idle.
 */
data class PortalState(val snapshot: JSONObject? = null, val busy: Boolean = false, val message: String = "", val cached: Boolean = false, val kind: MessageKind = MessageKind.INFO, val eventMessageId: String? = null, val noticeReadId: String? = null, val noticeErrorId: String? = null, val noticeError: String = "")
