/*
 * Renders event question forms from JSON, checks question definitions and answers, and runs the
 * feedback step shown after an event ends. EventQuestionFields reads a JSON array of question
 * objects and a JSON object of answers keyed by question id. It draws one card per question and
 * reports every edit through update as a complete replacement answers string. EventFeedback keeps
 * that draft string in saveable state and tags it with a revision so that a response changed
 * elsewhere locks the fields. It enables saving only when eventAnswersValid accepts the draft.
 * QuestionImage fetches image bytes through the supplied loader only while online, and
 * registrationQuestionPayload applies stricter structural checks to an event's registration
 * questions.
 */
package `in`.norrabex.shardul.nativeapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The composable keeps no answer state of its own. The caller holds the answers string and must
 * feed each string passed to change back in as answers, or the edit never appears. When editable
 * is false, every input is disabled, but images still load.
 */
@Composable
fun EventQuestionFields(
    raw: String,
    answers: String,
    editable: Boolean,
    online: Boolean = false,
    load: (suspend (String) -> ByteArray?)? = null,
    change: (String) -> Unit,
) {
    // Keyed on raw, so parsing runs again only when the question text changes. Malformed JSON
    // becomes null rather than throwing.
    val questions = remember(raw) { runCatching { JSONArray(raw) }.getOrNull() }
    // Every edit produces a new answers string, so this parse runs again after each keystroke.
    val values = remember(answers) { runCatching { JSONObject(answers) }.getOrNull() }
    // A parse failure in either input replaces the whole form with a single error text, so no
    // question can be edited.
    if (questions == null || values == null) {
        Text("પ્રશ્નો વાંચી શકાયા નથી. નવી માહિતી મેળવી ફરી પ્રયાસ કરો.", color = MaterialTheme.colorScheme.error)
        return
    }
    val focusManager = LocalFocusManager.current
    // The index also numbers the titles, so a skipped invalid entry still uses up a number: if
    // entry two is unreadable, the next card is titled "3.".
    for (index in 0 until questions.length()) {
        val question = questions.optJSONObject(index)
        // optString returns an empty string for a missing key, so a question without an id or
        // title shows an error line in its place and the loop moves on.
        if (question == null || question.optString("id").isBlank() || question.optString("title").isBlank()) {
            Text("પ્રશ્ન વાંચી શકાયો નથી. નવી માહિતી મેળવો.", color = MaterialTheme.colorScheme.error)
            continue
        }
        val id = question.getString("id")
        val type = question.optString("type")
        // key(id) ties composition state to the question id, so reordered questions do not swap
        // field state.
        key(id) {
            OutlinedCard(Modifier.fillMaxWidth().testTag("event-question-$id")) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    val title = question.getString("title")
                    Text("${index + 1}. $title", style = MaterialTheme.typography.titleMedium)
                    if (question.optBoolean("required")) {
                        Text("જવાબ જરૂરી છે", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                    }
                    // optString turns a JSON null into the text "null", so that text is filtered
                    // out along with blanks. The same filter is used for imageId and the feedback
                    // intro.
                    question.optString("help").takeIf { it.isNotBlank() && it != "null" }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    question.optString("imageId").takeIf { it.isNotBlank() && it != "null" }?.let {
                        QuestionImage(it, title, online, load)
                    }
                    when (type) {
                        "SHORT_TEXT", "LONG_TEXT" -> {
                            val current = values.optString(id, "")
                            // The limit only drives the counter and the error colour. Typing past
                            // it is not blocked, and eventAnswersValid is what rejects the
                            // overlong answer.
                            val limit = if (type == "SHORT_TEXT") 500 else 3000
                            // Each change stores the raw text, so clearing the field stores an
                            // empty string rather than removing the key. eventAnswersValid counts
                            // that empty string as unanswered.
                            OutlinedTextField(
                                current,
                                { update(answers, change, id, it) },
                                Modifier.fillMaxWidth(),
                                enabled = editable,
                                label = { Text("જવાબ") },
                                supportingText = { Text("${current.length} / $limit") },
                                isError = current.length > limit,
                                keyboardOptions = KeyboardOptions(
                                    imeAction = if (type == "SHORT_TEXT") ImeAction.Done else ImeAction.Default,
                                ),
                                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                                singleLine = type == "SHORT_TEXT",
                                minLines = if (type == "SHORT_TEXT") 1 else 4,
                                maxLines = if (type == "SHORT_TEXT") 1 else 10,
                            )
                        }
                        "NUMBER", "RATING" -> {
                            // toString shows a stored Int as digits and shows a leftover
                            // non-numeric string exactly as typed, so the field never drops what
                            // the user entered.
                            val current = if (values.has(id)) values.get(id).toString() else ""
                            // Each keystroke goes through eventNumericDraft: an empty field
                            // removes the key, "42" is stored as the Int 42, and "4.5" stays a
                            // string that validation later rejects.
                            OutlinedTextField(
                                current,
                                { update(answers, change, id, eventNumericDraft(it)) },
                                Modifier.fillMaxWidth(),
                                enabled = editable,
                                label = { Text(if (type == "RATING") "1–5" else "0–100000") },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Done,
                                ),
                                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                                singleLine = true,
                            )
                            // The rating range is stated only as text; values outside 1 to 5 are
                            // caught by eventAnswersValid.
                            if (type == "RATING") Text("1 = ઓછું · 5 = ઉત્તમ")
                        }
                        "SINGLE_CHOICE", "MULTIPLE_CHOICE" -> {
                            // A missing options array becomes an empty one, so no rows are drawn
                            // and the error text further down is shown.
                            val options = question.optJSONArray("options") ?: JSONArray()
                            // Only multiple choice stores an array. A single-choice answer is a
                            // plain string, so this list stays empty for that type.
                            val selectedArray = values.optJSONArray(id) ?: JSONArray()
                            val selected = (0 until selectedArray.length()).map { selectedArray.optString(it) }
                            Column(
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                modifier = if (type == "SINGLE_CHOICE") Modifier.selectableGroup() else Modifier,
                            ) {
                                for (i in 0 until options.length()) {
                                    val option = options.getString(i)
                                    // Single choice compares the stored string, while multiple
                                    // choice checks membership in the stored array.
                                    val checked = if (type == "SINGLE_CHOICE") values.optString(id) == option else option in selected
                                    val clickable = if (type == "SINGLE_CHOICE") {
                                        // Clicking stores the option string and replaces any
                                        // earlier choice. editable is passed as enabled, so clicks
                                        // are ignored when locking applies.
                                        Modifier.selectable(checked, editable, Role.RadioButton) {
                                            update(answers, change, id, option)
                                        }
                                    } else {
                                        // Builds a new array from the current selection: with [A,
                                        // C] selected, ticking B gives [A, C, B], and unticking A
                                        // gives [C, B].
                                        Modifier.toggleable(checked, editable, Role.Checkbox) {
                                            update(answers, change, id, JSONArray(if (it) selected + option else selected - option))
                                        }
                                    }
                                    Surface(shape = MaterialTheme.shapes.small, color = if (checked) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface) {
                                        Row(Modifier.fillMaxWidth().then(clickable).heightIn(min = 56.dp).padding(horizontal = 8.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                            // The radio button and checkbox get no click handler
                                            // of their own, so the whole row is the touch target.
                                            if (type == "SINGLE_CHOICE") RadioButton(checked, null, enabled = editable) else Checkbox(checked, null, enabled = editable)
                                            Text(option, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                                        }
                                    }
                                }
                            }
                            // Shown after the (empty) option list so that a choice question with
                            // no options is visibly broken.
                            if (options.length() == 0) Text("વિકલ્પો મળ્યા નથી. નવી માહિતી મેળવો.", color = MaterialTheme.colorScheme.error)
                        }
                        else -> Text("આ પ્રશ્ન માટે એપ અપડેટ કરો. જવાબ મોકલી શકાશે નહીં.", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}

/**
 * Rebuilds the answers object from the string the form was drawn with, so each callback sends the
 * complete object. A null value removes the key, which makes an emptied numeric field count as
 * unanswered.
 */
private fun update(answers: String, change: (String) -> Unit, key: String, value: Any?) {
    val updated = JSONObject(answers)
    if (value == null) updated.remove(key) else updated.put(key, value)
    change(updated.toString())
}

// Returns the validated registration questions as JSON, or null when absent or invalid.
fun registrationQuestionPayload(event: JSONObject): String? = runCatching {
    // The questions may arrive as JSON text or as an already parsed array. Any other value,
    // including a missing key, returns null without an exception.
    val questions = when (val raw = event.opt("registrationQuestions")) {
        is String -> JSONArray(raw)
        is JSONArray -> raw
        else -> return@runCatching null
    }
    // Each require or error throws, and runCatching turns that into a null result, so a single bad
    // question rejects the whole payload. At most 20 questions are allowed.
    require(questions.length() <= 20)
    val ids = mutableSetOf<String>()
    for (index in 0 until questions.length()) {
        val question = questions.getJSONObject(index)
        val id = question.opt("id") as? String ?: error("Missing question ID")
        // An id must be 1 to 50 letters, digits or hyphens. ids.add returns false for a repeat, so
        // a duplicate id fails.
        require(Regex("[a-zA-Z0-9-]{1,50}").matches(id) && ids.add(id))
        require((question.opt("title") as? String)?.isNotBlank() == true)
        // required must be a real JSON boolean here, while the form and eventAnswersValid read it
        // leniently with optBoolean.
        require(question.opt("required") is Boolean)
        val type = question.getString("type")
        require(type in setOf("SHORT_TEXT", "LONG_TEXT", "NUMBER", "RATING", "SINGLE_CHOICE", "MULTIPLE_CHOICE"))
        // The suffix check covers both SINGLE_CHOICE and MULTIPLE_CHOICE.
        if (type.endsWith("CHOICE")) {
            val options = question.getJSONArray("options")
            // Each choice question needs 2 to 20 options, and each option must be a non-blank
            // string that is not repeated.
            require(options.length() in 2..20)
            val choices = mutableSetOf<String>()
            for (i in 0 until options.length()) {
                val choice = options.opt(i) as? String ?: error("Invalid choice")
                require(choice.isNotBlank() && choices.add(choice))
            }
        }
    }
    // Returns the array serialized again, so the same result comes back whether the input was text
    // or a parsed array.
    questions.toString()
}.getOrNull()

/**
 * Turns numeric field text into the stored value: "" becomes null (key removed), "7" becomes 7,
 * and "-3" becomes -3. Text such as "1e3" or "99999999999", which overflows Int, stays a string,
 * so the field keeps it and validation fails.
 */
fun eventNumericDraft(text: String): Any? =
    if (text.isEmpty()) null else text.toIntOrNull() ?: text

/**
 * Shows a question image and fetches it through load while online. It falls back to status text
 * and a retry button, and tapping the image opens ZoomableImageDialog.
 */
@Composable
fun QuestionImage(
    id: String,
    title: String,
    online: Boolean,
    load: (suspend (String) -> ByteArray?)?,
    maxHeight: Dp = 280.dp,
    offlineMessage: String = "ચિત્ર જોવા ઇન્ટરનેટ જોડો. પ્રશ્ન અને સાચવેલા જવાબો ઉપર ઉપલબ્ધ છે.",
) {
    // All four states are keyed on id, so a different image id starts again with no bitmap, no
    // loading flag, a zero retry count and the dialog closed.
    var bitmap by remember(id) { mutableStateOf<Bitmap?>(null) }
    var loading by remember(id) { mutableStateOf(false) }
    var retry by remember(id) { mutableIntStateOf(0) }
    var full by remember(id) { mutableStateOf(false) }
    // The effect restarts when id, online or retry changes, so reconnecting or pressing retry
    // starts a new fetch.
    LaunchedEffect(id, online, retry) {
        // A bitmap already in place is kept, so going offline and back online after a success does
        // not fetch again.
        if (!online || load == null || bitmap != null) return@LaunchedEffect
        loading = true
        try {
            // decodeQuestionImage caps, downsamples and rotates, and throws for bytes it cannot
            // decode, so a bad image ends up on the same "not found" path as a null from load.
            // Decoding runs on Dispatchers.Default to keep it off the main thread.
            bitmap = load(id)?.let { withContext(Dispatchers.Default) { decodeQuestionImage(it) } }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the composition or a key change stops the
            // fetch instead of being reported as a missing image.
            throw e
        } catch (e: Exception) {
            // Any other failure leaves no bitmap, which shows the not-found text together with the
            // retry button.
            bitmap = null
        } finally {
            // Runs even on cancellation, so the loading text never stays on screen.
            loading = false
        }
    }

    // The delegated var is copied into a local so it can be smart-cast to non-null below.
    val current = bitmap
    if (current == null) {
        Text(
            when {
                loading -> "ચિત્ર લોડ થઈ રહ્યું છે…"
                !online -> offlineMessage
                else -> "ચિત્ર મળી શક્યું નથી."
            },
        )
        // Retry is offered only while online, not loading, and with a loader present. Incrementing
        // retry restarts the effect above.
        if (online && !loading && load != null) TextButton({ retry++ }) { Text("ચિત્ર ફરી લોડ કરો") }
    } else {
        Image(
            current.asImageBitmap(),
            title,
            Modifier.fillMaxWidth().heightIn(max = maxHeight).clickable { full = true },
        )
        TextButton({ full = true }) { Text("પૂર્ણ સ્ક્રીન") }
        if (full) ZoomableImageDialog(current, title) { full = false }
    }
}

/**
 * Shows the post-event feedback form for one event and submits it through vm. It appears only
 * after the event ends and stays editable until the feedback window closes.
 */
@Composable
fun EventFeedback(
    event: JSONObject,
    busy: Boolean,
    online: Boolean,
    vm: ParentViewModel,
) {
    val rawQuestions = event.optString("feedbackQuestions", "[]")
    // If SchoolDates.instant gives null for endsAt, the end becomes Long.MAX_VALUE, so now is
    // always earlier and the section stays hidden.
    val ended = SchoolDates.instant(event.optString("endsAt")) ?: Long.MAX_VALUE
    // Ticks once a minute, keyed on the event id, so the form appears when the end time passes and
    // locks at the deadline without any other recomposition.
    val now by produceState(System.currentTimeMillis(), event.optString("id")) {
        while (true) {
            value = System.currentTimeMillis()
            delay(60_000)
        }
    }
    // The section is hidden unless questions exist, the event is published and it has ended. The
    // "[]" check is an exact string match.
    if (rawQuestions == "[]" || event.optString("status") != "PUBLISHED" || now < ended) return

    val response = event.optJSONObject("feedbackResponse")
    val eventId = event.optString("id")
    // The draft starts from the saved response's answers or from an empty object. rememberSaveable
    // keyed on the event id survives configuration changes and resets for another event.
    val draft = rememberSaveable(eventId) { mutableStateOf(response?.optString("answers") ?: "{}") }
    val revision = rememberSaveable(eventId) { mutableStateOf(draftRevision(response)) }
    val ownSave = rememberSaveable(eventId) { mutableStateOf(false) }
    // The family's own save comes back with a new revision, which the draft takes as its own.
    LaunchedEffect(draftRevision(response)) {
        // Runs whenever the response's revision changes, but adopts that revision only after a
        // submit of this draft. Changes made elsewhere leave the captured revision in place.
        if (ownSave.value) revision.value = draftRevision(response).also { ownSave.value = false }
    }
    // The revision is captured when the draft starts. Once the saved response no longer matches
    // it through a change made elsewhere, the fields lock until a new draft is started.
    val draftStale = !ownSave.value && !draftRevisionMatches(revision.value, response)
    // The feedback window is feedbackDays (default 7) times 86,400,000 ms after the end: an event
    // that ended at T closes after T + 604,800,000 ms. The product is a Long, so a large day count
    // does not overflow.
    val closed = now > ended + event.optInt("feedbackDays", 7) * 86_400_000L
    val editable = !busy && !closed && !draftStale
    SchoolSection("તમારો પ્રતિભાવ", "દરેક અભિભાવક પોતાનો પ્રતિભાવ આપી શકે છે.")
    val intro = event.optString("feedbackIntro").takeIf { it.isNotBlank() && it != "null" }
    val imageId = event.optString("feedbackImageId").takeIf { it.isNotBlank() && it != "null" }
    if (intro != null || imageId != null) {
        SchoolCard {
            // The event-level image gets a taller cap of 360 dp than question images.
            if (imageId != null) QuestionImage(imageId, "કાર્યક્રમનું ચિત્ર", online, vm::questionImage, 360.dp)
            if (intro != null) Text(intro, Modifier.testTag("feedback-intro"), style = MaterialTheme.typography.bodyLarge)
        }
    }
    SchoolCard {
        if (response != null) Text("તમારો પ્રતિભાવ સાચવેલો છે.")
        if (draftStale) {
            Text("પ્રતિભાવ બદલાયો છે. નવી માહિતી લઈને ફરી શરૂ કરો.", color = MaterialTheme.colorScheme.error)
            // Throws away local edits and reloads the saved answers and their revision, which
            // clears draftStale and unlocks the fields.
            TextButton({
                draft.value = response?.optString("answers") ?: "{}"
                revision.value = draftRevision(response)
            }, enabled = !busy) { Text("નવું ડ્રાફ્ટ શરૂ કરો") }
        }
        EventQuestionFields(
            raw = rawQuestions,
            answers = draft.value,
            editable = editable,
            online = online,
            load = vm::questionImage,
            change = { draft.value = it },
        )
        if (closed) {
            Text("પ્રતિભાવની સમયમર્યાદા પૂરી થઈ છે.")
        } else {
            // Saving stays disabled while the draft is stale or fails eventAnswersValid.
            val valid = !draftStale && eventAnswersValid(rawQuestions, draft.value)
            FormAction(
                "પ્રતિભાવ સાચવો",
                Icons.Outlined.Send,
                busy,
                online,
                {
                    // draftStale is checked again when the action runs, so a response that changed
                    // after the button was drawn is not sent.
                    if (!draftStale) {
                        val request = JSONObject()
                            .put("activityId", event.getString("id"))
                            .put("answers", JSONObject(draft.value))
                        // The request carries the captured revision through withDraftRevision. The
                        // callback sets ownSave so that the next revision change is adopted rather
                        // than marked stale.
                        vm.submit("event-feedback", "POST", request.withDraftRevision(revision.value)) { ownSave.value = true }
                    }
                },
                valid,
                "જરૂરી જવાબો અને આંકડા તપાસો.",
            )
        }
    }
}

/**
 * Any exception, such as malformed JSON or a missing id or type, makes getOrDefault return false,
 * so this never throws.
 */
fun eventAnswersValid(raw: String, answers: String): Boolean = runCatching {
    val questions = JSONArray(raw)
    val values = JSONObject(answers)
    val ids = (0 until questions.length()).map { questions.getJSONObject(it).getString("id") }
    // Fails on repeated question ids or on any answer key that matches no question, so leftover
    // answers block saving.
    if (ids.size != ids.toSet().size || values.keys().asSequence().any { it !in ids }) return@runCatching false
    for (index in 0 until questions.length()) {
        val question = questions.getJSONObject(index)
        val id = question.getString("id")
        val value = values.opt(id)
        // An absent key, a JSON null, an empty string and an empty array all count as unanswered.
        val empty = value == null || value == JSONObject.NULL || value == "" || value is JSONArray && value.length() == 0
        // The structure of each question is checked even when it is unanswered, so one bad
        // definition makes every draft invalid.
        if (id.isBlank() || question.optString("title").isBlank() ||
            question.getString("type") !in setOf("SHORT_TEXT", "LONG_TEXT", "NUMBER", "RATING", "SINGLE_CHOICE", "MULTIPLE_CHOICE") ||
            question.getString("type").endsWith("CHOICE") &&
            (question.optJSONArray("options")?.length() ?: 0) < 2
        ) return@runCatching false
        if (empty) {
            // Only a required question fails when empty; an optional one is skipped.
            if (question.optBoolean("required")) return@runCatching false
            continue
        }
        when (question.getString("type")) {
            "SHORT_TEXT", "LONG_TEXT" -> {
                val text = value as? String ?: return@runCatching false
                // Whitespace-only text fails even for an optional question, because the empty
                // check above only catches "".
                if (text.isBlank() || text.length > if (question.getString("type") == "SHORT_TEXT") 500 else 3000) return@runCatching false
            }
            "NUMBER", "RATING" -> {
                // A string left behind by eventNumericDraft, such as "4.5", is not a Number and
                // fails here.
                val number = value as? Number ?: return@runCatching false
                // The value must be a whole number in range: RATING 6 fails, RATING 5 passes, and
                // NUMBER 100000 passes.
                if (number.toDouble() % 1.0 != 0.0 ||
                    number.toDouble().let { it !in if (question.getString("type") == "RATING") 1.0..5.0 else 0.0..100_000.0 }
                ) return@runCatching false
            }
            "SINGLE_CHOICE" -> {
                val options = question.getJSONArray("options")
                val selected = value as? String ?: return@runCatching false
                // The stored string must exactly match one of the options.
                if ((0 until options.length()).none { options.getString(it) == selected }) return@runCatching false
            }
            "MULTIPLE_CHOICE" -> {
                val selectedArray = value as? JSONArray ?: return@runCatching false
                val selected = (0 until selectedArray.length()).map { selectedArray.opt(it) }
                // Every entry must be a string. The set-size check then rejects duplicates, so [A,
                // A] fails even though A is a valid option.
                if (selected.any { it !is String }) return@runCatching false
                val selectedText = selected.map { it as String }
                if (selectedText.toSet().size != selectedArray.length()) return@runCatching false
                val options = question.getJSONArray("options")
                // Each selected entry must exactly match an option.
                if (selectedText.any { item -> (0 until options.length()).none { options.getString(it) == item } }) return@runCatching false
            }
        }
    }
    // This is reached only when every question passes.
    true
}.getOrDefault(false)
