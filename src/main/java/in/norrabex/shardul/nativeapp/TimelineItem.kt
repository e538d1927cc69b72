/*
 * Holds one timeline entry with its identifiers, display fields and raw attendance JSON records.
 */
package `in`.norrabex.shardul.nativeapp

import org.json.JSONObject

data class TimelineItem(
    val id: String,
    val activityId: String,
    val title: String,
    val date: String,
    val periodKey: String,
    val code: String,
    val group: String,
    val attendance: List<JSONObject>
)
