/*
 * Reads and writes the updatedAt field of a draft as its revision marker.
 */
package `in`.norrabex.shardul.nativeapp

import org.json.JSONObject

internal fun draftRevision(response: JSONObject?): String? = response?.text("updatedAt")?.takeIf { it.isNotBlank() }

/**
 * A blank or missing revision reads as null, so two absent revisions count as matching.
 */
internal fun draftRevisionMatches(
    captured: String?,
    response: JSONObject?,
): Boolean = captured == draftRevision(response)

/**
 * Writes an explicit JSON null rather than removing the key when no revision was captured.
 */
internal fun JSONObject.withDraftRevision(captured: String?): JSONObject = put("updatedAt", captured ?: JSONObject.NULL)
