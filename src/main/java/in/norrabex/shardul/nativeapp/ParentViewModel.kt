/*
 * Holds the parent portal's screen state and runs every user action against the repository. There
 * are three flows: PortalState for the signed-in snapshot and messages, optional staff access, and
 * a separate check-in state. Each action launches on viewModelScope, marks the state busy, calls
 * the repository, then replaces the state with a success or error message. AccessExpired resets
 * everything to a signed-out PortalState. The busy flag keeps operations from overlapping: several
 * actions return early while busy, and some wait for it to clear. Sign-in and refresh enqueue the
 * periodic sync, while password change and logout cancel it.
 */
package `in`.norrabex.shardul.nativeapp

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class ParentViewModel(app: Application) : AndroidViewModel(app) {
    internal val repository = ParentRepository.get(app)
    // Busy until the saved snapshot is read, so an invitation does not open activation over a
    // signed-in family that is only still loading.
    internal val value = MutableStateFlow(PortalState(busy = true))
    /**
     * Read-only view for the UI. Writes go through value, which is internal so that helpers in the
     * same module, such as MarkNoticesReadAction given this view model, can also update it.
     */
    val state = value.asStateFlow()
    /**
     * Null means no staff access is known. It is cleared when a refresh starts and on every
     * failure, and is filled again only after a successful login or refresh.
     */
    internal val staffAccessValue = MutableStateFlow<StaffAccess?>(null)
    internal val staffAccess = staffAccessValue.asStateFlow()
    /**
     * Check-in progress is kept apart from PortalState, so scanning an event QR never sets the
     * global busy flag or hides the global message.
     */
    private val checkinValue = MutableStateFlow(CheckinState())
    val checkinState = checkinValue.asStateFlow()
    private val connectivity = ConnectionMonitor(app)
    val online = connectivity.online
    /**
     * Incremented by every eventCheckin and clearCheckin. A check-in applies its result only if
     * the counter is unchanged since it started, so a cleared or newer scan wins.
     */
    private var checkinGeneration = 0

    init {
        viewModelScope.launch {
            // Ref.BooleanRef is a mutable boolean box. It is seeded with the online value at
            // start-up and handed to OnlineCollector together with this view model.
            val wasOnline = Ref.BooleanRef().apply { element = online.value }
            online.collect(OnlineCollector(this@ParentViewModel, wasOnline))
        }
        // The cached snapshot is shown first. cached is true only when a cache exists, and a
        // refresh follows only in that case.
        viewModelScope.launch {
            val cached = repository.cached()
            value.value = PortalState(snapshot = cached, cached = cached != null)
            if (cached != null) refresh()
        }
    }

    override fun onCleared() {
        connectivity.close()
        super.onCleared()
    }

    /**
     * Does not check busy. It starts from a fresh PortalState, so any shown snapshot disappears
     * until the login answers, and only the mobile number is trimmed.
     */
    fun login(mobile: String, role: String, password: String) = viewModelScope.launch {
        value.value = PortalState(busy = true)
        try {
            val snapshot = repository.login(mobile.trim(), role, password)
            value.value = PortalState(snapshot = snapshot)
            // An AccessExpired thrown by liveStaffAccess lands in the generic catch below, so the
            // login is reported as failed.
            staffAccessValue.value = liveStaffAccess()
            schedule()
        } catch (_: Exception) {
            staffAccessValue.value = null
            value.value = PortalState(
                message = "પ્રવેશ થઈ શક્યો નથી. નંબર, પાસવર્ડ અને ઇન્ટરનેટ તપાસો.",
                kind = MessageKind.ERROR,
            )
        }
    }

    fun loginWhatsapp(id: String, secret: String) = viewModelScope.launch {
        // Suspends until the cache read started in init, or any running operation, has finished,
        // so the invitation result is not overwritten by that read.
        state.first { !it.busy }
        // Keeps the current snapshot visible while clearing the old message and its event link.
        value.value = value.value.beginGlobalOperation()
        try {
            val snapshot = repository.loginWhatsapp(id, secret)
            value.value = PortalState(
                snapshot = snapshot,
                message = "ઉદાહરણ પરિવારમાં આપનું સ્વાગત છે! પ્રવેશ સફળ થયો.",
                kind = MessageKind.SUCCESS,
            )
            staffAccessValue.value = liveStaffAccess()
            schedule()
        } catch (_: Exception) {
            staffAccessValue.value = null
            value.value = PortalState(
                message = "પ્રવેશ થઈ શક્યો નહીં. ઇન્ટરનેટ તપાસીને ફરી પ્રયત્ન કરો.",
                kind = MessageKind.ERROR,
            )
        }
    }

    fun refresh() = viewModelScope.launch {
        if (state.value.busy) return@launch
        staffAccessValue.value = null
        // Only a SUCCESS message survives a refresh. For example, after submit sets "saved" with
        // eventMessageId "a1", saved is that text and statusId is "a1". After an ERROR, saved is
        // "" and statusId is null, so the result below is INFO with no event link.
        val saved = if (state.value.kind == MessageKind.SUCCESS) state.value.message else ""
        val statusId = if (saved.isBlank()) null else state.value.eventMessageId
        value.value = state.value.copy(busy = true, message = saved, eventMessageId = statusId)
        try {
            val next = repository.refresh()
            // Staff access is fetched before state is published so both flows change together. An
            // AccessExpired from it goes to the AccessExpired branch.
            val freshStaffAccess = liveStaffAccess()
            // The notice fields are read after the network call, so notice read or error changes
            // made while the refresh ran are carried over.
            val current = state.value
            value.value = PortalState(
                snapshot = next,
                message = saved,
                kind = if (saved.isBlank()) MessageKind.INFO else MessageKind.SUCCESS,
                eventMessageId = statusId,
                noticeReadId = current.noticeReadId,
                noticeErrorId = current.noticeErrorId,
                noticeError = current.noticeError,
            )
            staffAccessValue.value = freshStaffAccess
            // Called after each successful refresh. With the KEEP policy, repeat calls leave an
            // existing schedule untouched.
            schedule()
        } catch (error: AccessExpired) {
            staffAccessValue.value = null
            value.value = PortalState(
                message = error.message ?: "ફરી પ્રવેશ કરો",
                kind = MessageKind.ERROR,
            )
        } catch (_: Exception) {
            staffAccessValue.value = null
            // On an ordinary failure the last snapshot stays shown. cached=true marks that data is
            // available.
            value.value = state.value.copy(
                busy = false,
                message = "નવી માહિતી મળી નથી. છેલ્લે સાચવેલી વિગતો બતાવીએ છીએ.",
                cached = true,
                eventMessageId = null,
                kind = MessageKind.INFO,
            )
        }
    }

    fun submit(endpoint: String, method: String, body: JSONObject, done: () -> Unit = {}) = viewModelScope.launch {
        if (state.value.busy) return@launch
        // Only the activity and event-feedback endpoints tie their message to an activity, and
        // only when activityId is non-blank. Other endpoints show the message globally.
        val statusId = when (endpoint) {
            "activities", "event-feedback" -> text(body, "activityId").takeIf(String::isNotBlank)
            else -> null
        }
        value.value = state.value.copy(busy = true, message = "", eventMessageId = statusId)
        try {
            repository.mutate(endpoint, method, body)
            // The callback runs before the success state is written, so an exception thrown by it
            // is reported through the generic catch as a failed save.
            done()
            value.value = state.value.copy(
                busy = false,
                message = "સાચવાયું.",
                kind = MessageKind.SUCCESS,
                eventMessageId = statusId,
            )
            // The state is no longer busy and its kind is SUCCESS here, so the refresh keeps
            // "saved" and the activity link through the reload.
            refresh()
        } catch (error: AccessExpired) {
            value.value = PortalState(
                message = error.message ?: "ફરી પ્રવેશ કરો",
                kind = MessageKind.ERROR,
            )
        } catch (error: Exception) {
            // A changed family response is reloaded so the latest answers are shown with the error.
            val latest = if ((error as? SchoolError)?.code == "FAMILY_RESPONSE_CHANGED") {
                // If the reload itself fails, the error is swallowed and the current snapshot
                // stays.
                runCatching { repository.refresh() }.getOrNull()
            } else {
                null
            }
            val current = state.value
            value.value = current.copy(
                snapshot = latest ?: current.snapshot,
                busy = false,
                message = (error as? SchoolError)?.message
                    ?: "સાચવાયું નથી. ઇન્ટરનેટ જોડીને ફરી પ્રયાસ કરો.",
                kind = MessageKind.ERROR,
                eventMessageId = statusId,
            )
        }
    }

    /**
     * Delegates to MarkNoticesReadAction, invoked with this coroutine's scope.
     */
    fun markNoticesRead(ids: List<String>) = viewModelScope.launch { MarkNoticesReadAction(ids, this@ParentViewModel)(this) }

    fun clearNoticeError() {
        value.value = value.value.copy(noticeErrorId = null, noticeError = "")
    }

    fun exportContacts(uri: Uri, lang: String = "gu") = viewModelScope.launch {
        state.first { !it.busy }
        // Exporting needs a signed-in snapshot. Without one the call ends quietly after waiting
        // for idle.
        if (value.value.snapshot == null) return@launch
        value.value = value.value.beginGlobalOperation()
        try {
            repository.exportContacts(uri, lang)
            value.value = state.value.copy(
                busy = false,
                message = "સંપર્ક ફાઇલ સાચવાઈ. Contacts એપમાં Import from file પસંદ કરો.",
                kind = MessageKind.SUCCESS,
            )
        } catch (error: AccessExpired) {
            value.value = PortalState(
                message = error.message ?: "ફરી પ્રવેશ કરો",
                kind = MessageKind.ERROR,
            )
        } catch (_: Exception) {
            value.value = state.value.copy(
                busy = false,
                message = "સંપર્ક ફાઇલ સાચવાઈ નથી. ઇન્ટરનેટ અને પસંદ કરેલી જગ્યા તપાસીને ફરી પ્રયાસ કરો.",
                kind = MessageKind.ERROR,
            )
        }
    }

    fun uploadPhoto(childId: String?, jpeg: ByteArray, guardianId: String? = null, done: () -> Unit) = viewModelScope.launch {
        if (state.value.busy) return@launch
        value.value = value.value.beginGlobalOperation()
        try {
            repository.uploadPhoto(childId, jpeg, guardianId)
            val current = state.value
            // The snapshot is re-read from the repository's cache instead of a network refresh, so
            // it shows whatever the repository stored after the upload.
            value.value = current.copy(
                snapshot = repository.cached(),
                busy = false,
                message = "ફોટો સાચવાયો.",
                kind = MessageKind.SUCCESS,
            )
            // Unlike submit, the callback runs only after the success state is published.
            done()
        } catch (error: AccessExpired) {
            value.value = PortalState(
                message = error.message ?: "ફરી પ્રવેશ કરો",
                kind = MessageKind.ERROR,
            )
        } catch (error: Exception) {
            value.value = state.value.copy(
                busy = false,
                message = (error as? SchoolError)?.message ?: "ફોટો સાચવાયો નથી. ફરી પ્રયાસ કરો.",
                kind = MessageKind.ERROR,
            )
        }
    }

    fun clearCheckin() {
        // Bumping the counter makes any check-in still waiting for the server discard its result
        // when it returns.
        checkinGeneration += 1
        checkinValue.value = CheckinState()
    }

    /**
     * Has two phases. With members null it looks up the scanned QR and stores the token and
     * details so members can be chosen. With a member list it confirms them, and every selected
     * member must appear among the recorded ones.
     */
    fun eventCheckin(raw: String, members: List<String>? = null) = viewModelScope.launch {
        val current = checkinValue.value
        // Does nothing while a check-in is running, when offline, or when signed out.
        if (current.busy || !online.value || state.value.snapshot == null) return@launch
        // The counter is bumped before the QR is parsed, so even an unreadable scan makes earlier
        // requests stale.
        val generation = checkinGeneration + 1
        checkinGeneration = generation
        try {
            // eventQrToken can throw before busy is set. The catch then writes the error with busy
            // false.
            val token = eventQrToken(raw)
            checkinValue.value = current.copy(busy = true, error = "")
            val result = repository.checkin(token, members)
            // A cleared or newer check-in makes this result stale.
            if (generation != checkinGeneration) return@launch
            if (members == null) {
                checkinValue.value = CheckinState(token = token, details = result)
                return@launch
            }
            // Example: members ["m1","m2"] with only m1 recorded fails this check. The resulting
            // IllegalArgumentException goes to the generic catch and is shown through
            // checkinRecovery.
            require(result.optBoolean("ok") && members.all(recordedMembers(result)::contains)) {
                "Failed requirement."
            }
            // Names come from the details stored by the lookup phase, filtered to the confirmed
            // ids. The list is empty if no details were kept.
            val names = checkinValue.value.details?.let { details ->
                checkinMembers(details).filter { it.first in members }.map { displayName(it.second) }
            }.orEmpty()
            // Takes the lexicographically greatest non-blank recordedAt among the selected
            // records, or "" when none has one.
            val recordedAt = rows(result, "selectedRecords")
                .mapNotNull { it.optJSONObject("provenance")?.let { item -> text(item, "recordedAt") } }
                .filter(String::isNotBlank).maxOrNull().orEmpty()
            // Clearing the token ends member selection, and confirmed counts the members sent
            // rather than those returned.
            checkinValue.value = checkinValue.value.copy(
                token = "",
                busy = false,
                confirmed = members.size,
                receiptMembers = names,
                receiptTime = recordedAt,
            )
            refresh()
        } catch (error: AccessExpired) {
            clearCheckin()
            value.value = PortalState(
                message = error.message ?: "ફરી પ્રવેશ કરો",
                kind = MessageKind.ERROR,
            )
        } catch (error: Exception) {
            // Failures from a cleared or superseded check-in are dropped like their results.
            if (generation == checkinGeneration) {
                checkinValue.value = checkinValue.value.copy(
                    busy = false,
                    error = checkinRecovery(error),
                )
            }
        }
    }

    fun configurePush(enabled: Boolean, done: (Boolean) -> Unit) = viewModelScope.launch {
        if (state.value.busy) return@launch
        // When disabling, device notifications are silenced locally before the server call and
        // stay silenced even if that call fails.
        if (!enabled) NativeDevices.silence(getApplication())
        value.value = value.value.beginGlobalOperation()
        try {
            repository.configurePush(enabled)
            done(enabled)
            value.value = state.value.copy(
                busy = false,
                message = if (enabled) "સૂચનાઓ ચાલુ થઈ." else "સૂચનાઓ બંધ થઈ.",
                kind = MessageKind.SUCCESS,
            )
        } catch (error: AccessExpired) {
            clearCheckin()
            value.value = PortalState(
                message = error.message ?: "ફરી પ્રવેશ કરો",
                kind = MessageKind.ERROR,
            )
        } catch (error: Exception) {
            // On failure the callback receives the device's actual notification setting instead of
            // the requested one. An IllegalArgumentException message is shown as it is.
            done(NativeDevices.enabled(getApplication()))
            value.value = state.value.copy(
                busy = false,
                message = if (error is IllegalArgumentException) {
                    error.message ?: "પરવાનગી તપાસો"
                } else {
                    "સૂચનાઓ સેટ થઈ નથી. ઇન્ટરનેટ અને Google Play services તપાસીને ફરી પ્રયાસ કરો."
                },
                kind = MessageKind.ERROR,
            )
        }
    }

    fun accountAccess(
        activation: Boolean,
        first: String,
        password: String,
        done: () -> Unit,
    ) = viewModelScope.launch {
        // Requires connectivity as well as an idle state. first is passed unchanged to activate or
        // to changePassword depending on activation.
        if (state.value.busy || !online.value) return@launch
        value.value = value.value.beginGlobalOperation()
        try {
            if (activation) repository.activate(first, password)
            else repository.changePassword(first, password)
            clearCheckin()
            WorkManager.getInstance(getApplication()).cancelUniqueWork("parent-native-sync")
            // Success leaves no snapshot, so the user must sign in again with the new password.
            value.value = PortalState(
                message = "પાસવર્ડ સાચવાયો. નવા પાસવર્ડથી પ્રવેશ કરો.",
                kind = MessageKind.SUCCESS,
            )
            done()
        } catch (error: AccessExpired) {
            clearCheckin()
            value.value = PortalState(
                message = error.message ?: "ફરી પ્રવેશ કરો",
                kind = MessageKind.ERROR,
            )
        } catch (error: Exception) {
            value.value = state.value.copy(
                busy = false,
                message = (error as? SchoolError)?.message
                    ?: "પુષ્ટિ મળી નથી. નવા પાસવર્ડથી પ્રવેશ અજમાવો; જરૂર પડે તો શાળામાંથી નવી રીસેટ લિંક મેળવો.",
                kind = MessageKind.ERROR,
            )
        }
    }

    fun logout() = viewModelScope.launch {
        // Busy is set first so other guarded actions return early while check-in, background sync
        // and the repository session are torn down.
        value.value = PortalState(busy = true)
        staffAccessValue.value = null
        clearCheckin()
        WorkManager.getInstance(getApplication()).cancelUniqueWork("parent-native-sync")
        repository.logout()
        value.value = PortalState()
    }

    /**
     * directory, questionImage and postImage are suspend pass-throughs. On AccessExpired they
     * reset the screen to signed out and rethrow, so the caller also stops. Other exceptions
     * propagate unchanged.
     */
    suspend fun directory() = try {
        repository.directory()
    } catch (error: AccessExpired) {
        value.value = PortalState(
            message = "ફરી પ્રવેશ કરો",
            kind = MessageKind.ERROR,
        )
        throw error
    }

    suspend fun questionImage(id: String) = try {
        repository.questionImage(id)
    } catch (error: AccessExpired) {
        value.value = PortalState(
            message = "ફરી પ્રવેશ કરો",
            kind = MessageKind.ERROR,
        )
        throw error
    }

    suspend fun postImage(postId: String) = try {
        repository.postImage(postId)
    } catch (error: AccessExpired) {
        value.value = PortalState(
            message = "ફરી પ્રવેશ કરો",
            kind = MessageKind.ERROR,
        )
        throw error
    }

    fun onForeground() {
        connectivity.recheck()
        // Refreshes only when signed in and idle, after connectivity is checked again.
        if (state.value.snapshot != null && !state.value.busy) refresh()
    }

    /**
     * Staff access is optional: any ordinary failure yields null. Expired access is rethrown so
     * the caller runs its sign-out path.
     */
    private suspend fun liveStaffAccess(): StaffAccess? =
        try {
            repository.staffAccess()
        } catch (error: AccessExpired) {
            throw error
        } catch (_: Exception) {
            null
        }

    private fun schedule() {
        // Runs every 15 minutes and only with a connected network. The unique name
        // "parent-native-sync" is shared with the cancellations in accountAccess and logout.
        val work = PeriodicWorkRequest.Builder(SchoolSyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(getApplication())
            .enqueueUniquePeriodicWork("parent-native-sync", ExistingPeriodicWorkPolicy.KEEP, work)
    }
}

/**
 * Starts an operation that keeps the snapshot on screen but clears the previous message and its
 * event link.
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

/**
 * Returns the message for eventId only when it is an error tied to that event. An event-linked
 * success message yields "" here.
 */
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
 * Any message tied to an event is hidden from the global area, whatever its kind. Together with
 * eventMessage, an event-linked success message is shown by neither.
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
