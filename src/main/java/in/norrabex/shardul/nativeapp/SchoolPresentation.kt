/*
 * Turns school JSON into Gujarati display text and decides whether event replies and reading
 * windows are still open. Dates are read through SchoolDates.instant. A missing or unreadable date
 * becomes 0, so that window counts as closed.
 */
package `in`.norrabex.shardul.nativeapp

import org.json.JSONObject

fun attendanceLabel(status: String) = when (status) { "PRESENT" -> "હાજર"; "ABSENT" -> "ગેરહાજર"; "EXCUSED" -> "રજા"; else -> "સ્થિતિ અજાણ" }

fun replyLabel(answer: String) = when (answer) { "YES" -> "આવીશું"; "NO" -> "આવી શકીશું નહીં"; "MAYBE" -> "હજુ નક્કી નથી"; else -> "જવાબ બાકી" }

fun eventReplyLabel(event: JSONObject, now: Long): String {
    val response = event.optJSONObject("response")
    val answer = response?.text("answer").orEmpty()
    // The answer label is shown when an answer exists, or while replies are still open even with
    // no answer. If filledBy marks the replier as not self, the label also names the mother for
    // role MOTHER and the father for any other role. A missing self flag counts as self.
    if (answer.isNotBlank() || eventOpenForReply(event, now)) return response?.optJSONObject("filledBy")?.let { filler ->
        if (filler.optBoolean("self", true)) replyLabel(answer)
        else "${replyLabel(answer)} · ${if (filler.text("role") == "MOTHER") "માતાએ" else "પિતાએ"} જવાબ આપ્યો"
    } ?: replyLabel(answer)
    return "જવાબ આપ્યો નથી"
}

fun eventOpenForReply(event: JSONObject, now: Long): Boolean {
    if (event.text("status") != "PUBLISHED") return false
    // With no rsvpDeadline, the event's start time is used as the reply deadline.
    val expires = SchoolDates.instant(event.text("rsvpDeadline").ifBlank { event.text("startsAt") }) ?: 0L
    return expires > now
}

fun JSONObject.displayName(): String = text("nameGuj").ifBlank { text("name") }

fun snapshotEmpty(cached: Boolean): String = if (cached) "છેલ્લે સાચવેલી માહિતી મુજબ. નવી માહિતી માટે ફરી સમન્વય કરો." else "શાળા માહિતી ઉમેરશે ત્યારે અહીં દેખાશે."

fun bloodGroupLabel(value: String): String = if (value == "UNKNOWN") "ખબર નથી" else value

fun previousReadingReport(data: JSONObject): JSONObject? {
    val month = data.optJSONObject("window")?.text("previous")
    // Returns null when no report's month matches the window's previous month.
    return data.rows("reports").firstOrNull { it.text("month") == month }
}

fun readingWindowOpen(window: JSONObject, now: Long): Boolean = window.optBoolean("open") && (SchoolDates.instant(window.text("openUntil")) ?: 0L) > now
