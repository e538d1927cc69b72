/*
 * Immutable check-in state; its defaults describe an idle state with no token, details or receipt.
 */
package `in`.norrabex.shardul.nativeapp

import org.json.JSONObject

data class CheckinState(
    val token: String = "",
    val details: JSONObject? = null,
    val busy: Boolean = false,
    val error: String = "",
    val confirmed: Int = 0,
    val receiptMembers: List<String> = emptyList(),
    val receiptTime: String = ""
)
