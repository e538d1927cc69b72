/*
 * Holds a month string with a nullable JSON commitment and report.
 */
package `in`.norrabex.shardul.nativeapp

import org.json.JSONObject

data class ReadingMonth(
    val month: String,
    val commitment: JSONObject?,
    val report: JSONObject?,
)
