/*
 * Holds an activity JSON object with its start time and child strings.
 */
package `in`.norrabex.shardul.nativeapp

import org.json.JSONObject

data class HomeAgendaItem(
    val activity: JSONObject,
    val startsAt: Long,
    val children: List<String>,
)
