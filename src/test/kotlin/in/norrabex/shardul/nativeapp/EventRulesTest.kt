/*
 * Pins the pure event rules. They validate registration question definitions and check a family's
 * answers against them. They also turn typed numbers into draft values and match a draft to its
 * captured revision. Finally they decide whether replies are open and label a reply.
 */
package `in`.norrabex.shardul.nativeapp

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EventRulesTest {
    /**
     * One question of each type, with only the first required; the answer tests all validate
     * against this set.
     */
    private val questions = """[
        {"id":"name","title":"Name","required":true,"type":"SHORT_TEXT"},
        {"id":"note","title":"Note","required":false,"type":"LONG_TEXT"},
        {"id":"count","title":"Count","required":false,"type":"NUMBER"},
        {"id":"stars","title":"Stars","required":false,"type":"RATING"},
        {"id":"meal","title":"Meal","required":false,"type":"SINGLE_CHOICE","options":["Veg","Jain"]},
        {"id":"days","title":"Days","required":false,"type":"MULTIPLE_CHOICE","options":["Sat","Sun"]}
    ]"""

    private fun valid(answers: String) = eventAnswersValid(questions, answers)

    @Test
    fun registrationQuestionsAreAcceptedAsTextOrArrayAndNormalised() {
        val array = JSONArray(questions)
        // A JSON string and an array give the same normalised array text. A missing key, a number
        // or unparsable text give null.
        assertEquals(array.toString(), registrationQuestionPayload(JSONObject().put("registrationQuestions", questions)))
        assertEquals(array.toString(), registrationQuestionPayload(JSONObject().put("registrationQuestions", array)))
        assertNull(registrationQuestionPayload(JSONObject()))
        assertNull(registrationQuestionPayload(JSONObject().put("registrationQuestions", 3)))
        assertNull(registrationQuestionPayload(JSONObject().put("registrationQuestions", "[{")))
    }

    @Test
    fun registrationQuestionsWithAnyBadDefinitionAreRefused() {
        val base = JSONObject("""{"id":"q-1","title":"T","required":false,"type":"SINGLE_CHOICE","options":["A","B"]}""")
        fun payload(vararg list: JSONObject) = registrationQuestionPayload(JSONObject().put("registrationQuestions", JSONArray(list.toList())))
        fun changed(change: JSONObject.() -> Unit) = JSONObject(base.toString()).apply(change)
        assertEquals(JSONArray(listOf(base)).toString(), payload(base))
        // Twenty questions are the most accepted; twenty-one make the whole list null.
        assertEquals(20, JSONArray(payload(*Array(20) { changed { put("id", "q$it") } })).length())
        assertNull(payload(*Array(21) { changed { put("id", "q$it") } }))
        // Each change breaks one rule. Ids must have no space, be at most 50 characters and be
        // strings. Titles must not be blank, required must be a boolean and the type must be
        // known. Options must number two to twenty, with none repeated, blank or not a string.
        listOf<JSONObject.() -> Unit>(
            { put("id", "q 1") },
            { put("id", "q".repeat(51)) },
            { put("id", 7) },
            { put("title", " ") },
            { put("required", "true") },
            { put("type", "DATE") },
            { put("options", JSONArray(listOf("A"))) },
            { put("options", JSONArray((1..21).map { "o$it" })) },
            { put("options", JSONArray(listOf("A", "A"))) },
            { put("options", JSONArray(listOf("A", " "))) },
            { put("options", JSONArray(listOf("A", 2))) },
        ).forEach { change -> assertNull(changed(change).toString(), payload(changed(change))) }
        assertNull("repeated id", payload(base, base))
    }

    @Test
    fun answersNeedRequiredOnesAndNothingForUnknownQuestions() {
        assertTrue(valid("""{"name":"Asha"}"""))
        assertFalse(valid("""{}"""))
        assertFalse(valid("""{"name":""}"""))
        // A key that names no question makes the answers invalid, even when every required one is
        // present.
        assertFalse(valid("""{"name":"Asha","other":"x"}"""))
        assertFalse("whitespace is not empty", valid("""{"name":"Asha","note":"  "}"""))
        assertFalse(valid("not json"))
        assertFalse("a question without options spoils the form", eventAnswersValid(
            """[{"id":"a","title":"A","type":"SINGLE_CHOICE","options":["x"]}]""", "{}",
        ))
    }

    @Test
    fun answersRespectTextLengthNumberRangeAndChoices() {
        // Short text allows up to 500 characters and long text up to 3000; one more fails each.
        assertTrue(valid("""{"name":"${"a".repeat(500)}","note":"${"b".repeat(3000)}"}"""))
        assertFalse(valid("""{"name":"${"a".repeat(501)}"}"""))
        assertFalse(valid("""{"name":"a","note":"${"b".repeat(3001)}"}"""))
        assertTrue(valid("""{"name":"a","count":0,"stars":5}"""))
        // Numbers must be whole and between 0 and 100000, and ratings between 1 and 5. The value
        // 1.0 counts as whole, while 2.5 and the string "3" do not.
        assertTrue(valid("""{"name":"a","count":100000,"stars":1.0}"""))
        listOf("""count":100001""", """count":-1""", """count":2.5""", """count":"3"""", """stars":0""", """stars":6""")
            .forEach { assertFalse(it, valid("""{"name":"a","$it}""")) }
        // A multiple choice takes an array of distinct listed options in any order; a single
        // choice takes one listed option as a string.
        assertTrue(valid("""{"name":"a","meal":"Jain","days":["Sun","Sat"]}"""))
        listOf("""meal":"Egg"""", """meal":["Veg"]""", """days":["Sat","Sat"]""", """days":["Mon"]""", """days":[1]""", """days":"Sat"""")
            .forEach { assertFalse(it, valid("""{"name":"a","$it}""")) }
    }

    @Test
    fun numericDraftsKeepTypedTextThatValidationThenRefuses() {
        // Blank input clears the draft, and digits become an integer, so 007 gives 7. Anything
        // else stays as the typed text, so validation can refuse it later.
        assertNull(eventNumericDraft(""))
        assertEquals(7, eventNumericDraft("007"))
        assertEquals("1.5", eventNumericDraft("1.5"))
        assertFalse(valid(JSONObject().put("name", "a").put("count", eventNumericDraft("1.5")).toString()))
    }

    @Test
    fun draftRevisionMatchesOnlyTheCapturedUpdatedAt() {
        // A null captured revision matches a missing or blank updatedAt; otherwise only the same
        // string matches.
        assertTrue(draftRevisionMatches(null, null))
        assertTrue(draftRevisionMatches(null, JSONObject().put("updatedAt", " ")))
        assertTrue(draftRevisionMatches("r1", JSONObject().put("updatedAt", "r1")))
        assertFalse(draftRevisionMatches("r1", JSONObject().put("updatedAt", "r2")))
        assertFalse(draftRevisionMatches(null, JSONObject().put("updatedAt", "r2")))
        // A null revision is written as an explicit JSON null rather than leaving the key out.
        assertEquals("""{"updatedAt":null}""", JSONObject().withDraftRevision(null).toString())
    }

    @Test
    fun repliesAreOpenUntilTheDeadlineOrElseTheStartOfAPublishedEvent() {
        val now = 1_736_900_000_000L
        fun event(status: String = "PUBLISHED", deadline: String = "", startsAt: String = "2025-01-20T04:00:00Z") =
            JSONObject().put("status", status).put("rsvpDeadline", deadline).put("startsAt", startsAt)
        assertTrue(eventOpenForReply(event(), now))
        assertFalse(eventOpenForReply(event(deadline = "2025-01-14T00:00:00Z"), now))
        assertFalse(eventOpenForReply(event(startsAt = "2025-01-14T00:00:00Z"), now))
        assertFalse(eventOpenForReply(event(status = "CANCELLED"), now))
        // An unparsable deadline closes replies rather than falling back to the start time.
        assertFalse(eventOpenForReply(event(deadline = "soon"), now))
        // At the exact start instant, replies are already closed.
        assertFalse(eventOpenForReply(event(), SchoolDates.instant("2025-01-20T04:00:00Z")!!))
    }

    @Test
    fun replyLabelNamesTheOtherParentAndClosedUnansweredEvents() {
        val now = 1_736_900_000_000L
        val closed = JSONObject().put("status", "PUBLISHED").put("startsAt", "2025-01-01T00:00:00Z")
        assertEquals("જવાબ આપ્યો નથી", eventReplyLabel(closed, now))
        assertEquals("જવાબ બાકી", eventReplyLabel(JSONObject(closed.toString()).put("startsAt", "2025-02-01T00:00:00Z"), now))
        closed.put("response", JSONObject("""{"answer":"YES","filledBy":{"self":false,"role":"MOTHER"}}"""))
        // When self is false, the label adds the other parent's role. The next case has no self
        // field and gets the bare answer label.
        assertEquals("આવીશું · માતાએ જવાબ આપ્યો", eventReplyLabel(closed, now))
        closed.put("response", JSONObject("""{"answer":"NO","filledBy":{"role":"MOTHER"}}"""))
        assertEquals("આવી શકીશું નહીં", eventReplyLabel(closed, now))
    }
}
