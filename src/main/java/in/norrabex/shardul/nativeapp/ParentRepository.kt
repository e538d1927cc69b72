/*
 * Keeps one parent session for the school portal. A process-wide instance owns a cookie list, a
 * JSON state saved through PrivateStore, and an OkHttp client whose cookie jar works only with the
 * origin host. Public suspend methods move to the IO dispatcher and take one Mutex, so requests
 * and state edits run one at a time; the private …Locked helpers are called only from inside that
 * lock. Sign-in wipes everything, posts credentials with a fresh CSRF token, and then builds a
 * snapshot through refreshLocked. Each SchoolTransport receives markExpired, so expired access
 * wipes the local session.
 */
package `in`.norrabex.shardul.nativeapp

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import android.content.Context
import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray

/** Performs each acknowledgement remotely before retaining the corresponding local read timestamp. */
suspend fun markConfirmedNoticesRead(
    snapshot: JSONObject,
    ids: List<String>,
    send: suspend (String) -> Unit,
    persist: () -> Unit,
): Boolean {
    // Only notices that were requested and still have a blank readAt are handled. Unknown or
    // already-read ids are skipped silently.
    val unread = snapshot.optJSONObject("notices")?.rows("data")
        .orEmpty()
        .filter { it.text("id") in ids && it.text("readAt").isBlank() }
    if (unread.isEmpty()) return false
    // Every notice marked in one call gets the same UTC timestamp with milliseconds and a literal
    // Z.
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val now = formatter.format(Date())
    unread.forEach { notice ->
        val id = notice.text("id")
        // The remote call comes first. If it throws, this notice and all later ones stay unread,
        // while earlier ones stay marked and saved.
        send(id)
        notice.put("readAt", now)
        try {
            persist()
        } catch (error: Exception) {
            // The in-memory mark is rolled back when saving fails, so the snapshot never shows a
            // read that was not stored. The error is then rethrown.
            notice.put("readAt", JSONObject.NULL)
            throw error
        }
    }
    return true
}

class ParentRepository private constructor(context: Context) {
  private val appContext = context.applicationContext
  private val store = PrivateStore(appContext)
  private val lock = Mutex()
  /**
   * Holds the keys snapshot, savedAt, cookies, pushToken and pushBinding, and is written to disk
   * only through persist.
   */
  private var state = store.read()
  private val origin = "https://school.example".toHttpUrl()
  /**
   * The cookie jar, persist and staffWorkspaceLaunch synchronize on this list before reading or
   * changing it.
   */
  private val cookies = mutableListOf<Cookie>()

  init {
    // Restore the cookies saved by persist().
    state.optJSONArray("cookies")?.let { saved ->
      for (index in 0 until saved.length()) {
        // Strings that Cookie.parse rejects are dropped. Expired cookies may be restored, but
        // loadForRequest filters them out.
        Cookie.parse(origin, saved.getString(index))?.let { cookies.add(it) }
      }
    }
  }

  /**
   * Redirects are not followed, so a 3xx response reaches SchoolTransport as it is.
   */
  private val client = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .addInterceptor(ParentRepositoryInterceptor())
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .callTimeout(30, TimeUnit.SECONDS)
    .cookieJar(object : CookieJar {
      override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(cookies) {
        // Cookies go only to the origin host, and only when they match the URL and have not
        // expired.
        if (url.host != origin.host) emptyList() else cookies.filter {
          it.matches(url) && it.expiresAt > System.currentTimeMillis()
        }
      }
      override fun saveFromResponse(url: HttpUrl, values: List<Cookie>) {
        synchronized(cookies) {
          if (url.host != origin.host) return
          values.forEach { next ->
            cookies.removeAll { it.name == next.name && it.path == next.path && it.domain == next.domain }
            if (next.expiresAt > System.currentTimeMillis()) cookies += next
          }
        }
      }
    })
    .build()

  private fun persist() {
    // Cookies are stored as their toString form so init can parse them again against origin.
    state.put("cookies", JSONArray(synchronized(cookies) { cookies.map(Cookie::toString) }))
    store.write(state)
  }

  private fun wipe() {
    StaffWebSessionCoordinator.invalidate()
    NativeDevices.silence(appContext)
    // runCatching keeps a Firebase failure from stopping the wipe, so cookies, state and the store
    // are still cleared.
    runCatching { FirebaseMessaging.getInstance().isAutoInitEnabled = false }
    cookies.clear()
    state = JSONObject()
    store.clear()
  }

  /**
   * Each call builds a new SchoolTransport over the shared client and cookies.
   */
  private fun request(path: String, method: String = "GET", body: RequestBody? = null): JSONObject =
    SchoolTransport(origin, client, ::markExpired).request(path, method, body)

  suspend fun questionImage(id: String): ByteArray? = withContext(Dispatchers.IO) {
    lock.withLock {
      // A stored snapshot stands for a completed sign-in; without one, error throws
      // IllegalStateException.
      if (state.optJSONObject("snapshot") == null) error("Sign in first")
      SchoolTransport(origin, client, ::markExpired).questionImage(id)
    }
  }

  suspend fun postImage(postId: String): ByteArray? = withContext(Dispatchers.IO) {
    lock.withLock {
      if (state.optJSONObject("snapshot") == null) error("Sign in first")
      SchoolTransport(origin, client, ::markExpired).postImage(postId)
    }
  }

  suspend fun exportContacts(uri: Uri, lang: String = "gu") = withContext(Dispatchers.IO) { lock.withLock {
    if (state.optJSONObject("snapshot") == null) error("Sign in first")
    val bytes = SchoolTransport(origin, client, ::markExpired).contacts(lang)
    // Mode "wt" truncates the target. A null stream from the resolver becomes an IOException.
    appContext.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
      ?: throw IOException("Could not save contacts")
  } }

  suspend fun activate(token: String, password: String) = withContext(Dispatchers.IO) { lock.withLock {
    // Activation is allowed only while signed out, and a password change only while signed in.
    require(state.optJSONObject("snapshot") == null)
    AccountActions(SchoolTransport(origin, client, ::markExpired), ::markExpired).activate(token, password)
  } }

  suspend fun changePassword(current: String, password: String) = withContext(Dispatchers.IO) { lock.withLock {
    require(state.optJSONObject("snapshot") != null)
    AccountActions(SchoolTransport(origin, client, ::markExpired), ::markExpired).changePassword(current, password)
  } }

  suspend fun cached(): JSONObject? = withContext(Dispatchers.IO) { lock.withLock {
    val saved = state.optJSONObject("snapshot")
    // A snapshot past the OfflinePolicy age wipes the whole session, cookies included, and null is
    // returned. For example, data saved eight days ago is wiped.
    if (saved != null &&
      !OfflinePolicy.usable(state.optLong("savedAt"), System.currentTimeMillis())
    ) wipe().let { return@withLock null }
    saved?.let {
      // The string round trip makes a deep copy, so callers cannot change the held state.
      JSONObject(it.toString()).put("savedAt", state.optLong("savedAt"))
    }
  } }

  suspend fun login(mobile: String, role: String, password: String): JSONObject = withContext(Dispatchers.IO) {
    lock.withLock {
      // Wiping first means no cookies or snapshot from an earlier account carry into this sign-in.
      wipe()
      try {
        val csrf = request("/api/auth/csrf").getString("csrfToken")
        val body = FormBody.Builder()
          .add("csrfToken", csrf).add("mobile", mobile).add("role", role)
          .add("password", password).add("callbackUrl", "https://school.example/parent")
          .add("json", "true").build()
        request("/api/auth/callback/parent", "POST", body)
        refreshLocked()
      } catch (cause: Exception) {
        // Any failure, including during refreshLocked, wipes the session so no half-signed-in
        // state remains.
        wipe(); throw cause
      }
    }
  }

  suspend fun whatsapp(path: String, json: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
    lock.withLock {
      // Only these three suffixes are accepted. A request with no body is a GET and one with a
      // body is a POST.
      require(path in setOf("", "/start", "/status"))
      val url = "/api/parent-access/whatsapp" + path
      request(url, if (json == null) "GET" else "POST", json?.toString()?.toRequestBody("application/json".toMediaType()))
    }
  }

  suspend fun loginWhatsapp(id: String, secret: String): JSONObject = withContext(Dispatchers.IO) {
    lock.withLock {
      wipe()
      try {
        val csrf = request("/api/auth/csrf").getString("csrfToken")
        val body = FormBody.Builder()
          .add("csrfToken", csrf)
          .add("id", id)
          .add("secret", secret)
          .add("callbackUrl", "https://school.example/parent")
          .add("json", "true")
          .build()
        request("/api/auth/callback/parent-whatsapp", "POST", body)
        refreshLocked()
      } catch (cause: Exception) {
        wipe(); throw cause
      }
    }
  }

  private fun refreshLocked(): JSONObject {
    val snapshot = JSONObject()
    // The five sections are fetched in order. A failure here aborts the refresh before state
    // changes.
    for (path in listOf("profile", "notices", "activities", "reading", "eligibility")) {
      snapshot.put(path, request("/api/parent/$path"))
    }
    val profile = snapshot.getJSONObject("profile")
    // The parent's own profile comes first with a null child id, then each child. With the cap of
    // 12, at most 11 children get photos.
    val photoOwners = listOf(null to profile.getJSONObject("profile")) +
      profile.rows("children").map { it.text("id") to it }
    for ((childId, person) in photoOwners.take(12)) {
      try {
        SchoolTransport(origin, client, ::markExpired).photo(childId)?.let {
          person.put("photoBase64", Base64.encodeToString(it, Base64.NO_WRAP))
        }
      } catch (expired: AccessExpired) {
        throw expired
      } catch (ignored: IOException) {
        person.put("photoUnavailable", true)
      }
    }
    val activities = snapshot.optJSONObject("activities")
    val guardians = activities?.optJSONObject("family")?.rows("guardians") ?: emptyList()
    // The first 12 guardians are taken before filtering, so guardians without the photo flag still
    // count toward the 12.
    for (guardian in guardians.take(12).filter { it.optBoolean("photo") }) {
      try {
        SchoolTransport(origin, client, ::markExpired).photo(null, guardian.text("id"))?.let {
          guardian.put("photoBase64", Base64.encodeToString(it, Base64.NO_WRAP))
        }
      } catch (expired: AccessExpired) {
        throw expired
      } catch (ignored: IOException) {
        guardian.put("photoUnavailable", true)
      }
    }
    val savedAt = System.currentTimeMillis()
    // The snapshot is saved before the device sync, so a failed sync still leaves the refreshed
    // data stored.
    state.put("snapshot", snapshot).put("savedAt", savedAt)
    persist()
    try {
      syncDeviceLocked()
    } catch (expired: AccessExpired) {
      throw expired
    } catch (ignored: Exception) {
      // A failed device sync does not fail the refresh.
    }
    return JSONObject(snapshot.toString()).put("savedAt", savedAt)
  }

  suspend fun directory(): JSONObject = withContext(Dispatchers.IO) { lock.withLock {
    request("/api/parent/directory")
  } }

  internal suspend fun staffAccess(): StaffAccess? =
    withContext(Dispatchers.IO) { lock.withLock {
      if (state.optJSONObject("snapshot") == null) error("Sign in first")
      StaffWorkspacePolicy.parseAccess(request("/api/parent/staff-access"))
    } }

  internal suspend fun staffWorkspaceLaunch(): StaffWorkspaceLaunch? =
    withContext(Dispatchers.IO) { lock.withLock {
      if (state.optJSONObject("snapshot") == null) error("Sign in first")
      val access = StaffWorkspacePolicy.parseAccess(request("/api/parent/staff-access"))
        ?: return@withLock null
      // Uses the first cookie that webCookie accepts; without one the session counts as
      // expired.
      val cookie = synchronized(cookies) {
        // The first cookie that webCookie maps to a non-null value is handed to the staff
        // workspace.
        cookies.asSequence().mapNotNull(StaffWorkspacePolicy::webCookie).firstOrNull()
      } ?: throw AccessExpired()
      StaffWorkspaceLaunch(
        StaffWorkspaceMode.PARENT_HANDOFF,
        access.href,
        "મારી જવાબદારીઓ",
        "${access.name} · ${if (access.role == "PUBLISHER") "પ્રકાશક" else "સંપાદક"}",
        cookie,
      )
    } }

  suspend fun refresh(): JSONObject = withContext(Dispatchers.IO) { lock.withLock {
    refreshLocked()
  } }

  suspend fun mutate(endpoint: String, method: String, json: JSONObject): JSONObject = withContext(Dispatchers.IO) {
    lock.withLock {
      // Only listed endpoints are accepted. persist here saves cookies from the response; the
      // cached snapshot itself is not updated.
      require(endpoint in setOf("profile", "children", "reading", "activities", "notices", "event-checkin", "event-feedback"))
      val body = json.toString().toRequestBody("application/json".toMediaType())
      request("/api/parent/$endpoint", method, body).also { persist() }
    }
  }

  suspend fun markNoticesRead(ids: List<String>): JSONObject? = withContext(Dispatchers.IO) { lock.withLock {
    // Returns null when signed out or when no notice was newly marked. Otherwise it returns a copy
    // with savedAt.
    val saved = state.optJSONObject("snapshot") ?: return@withLock null
    if (!markConfirmedNoticesRead(
        saved,
        ids,
        { id -> request("/api/parent/notices", "POST", id.toString().toRequestBody("application/json".toMediaType())) },
        { persist() },
      )
    ) return@withLock null
    JSONObject(saved.toString()).put("savedAt", state.optLong("savedAt"))
  } }

  suspend fun checkin(token: String, members: List<String>?): JSONObject = withContext(Dispatchers.IO) {
    lock.withLock {
      // A null members list makes this a LOOKUP; a list makes it a CONFIRM. Only a lookup loads
      // family photos.
      val payload = JSONObject().put("token", token).put("action", if (members == null) "LOOKUP" else "CONFIRM")
      if (members != null) payload.put("members", JSONArray(members))
      val result = request("/api/parent/event-checkin", "POST", payload.toString().toRequestBody("application/json".toMediaType()))
      if (members == null) {
        val family = result.getJSONObject("family")
        for (section in listOf("guardians", "children")) for (person in family.rows(section)) {
          if (person.optBoolean("photo")) try {
            SchoolTransport(origin, client, ::markExpired).photo(
              if (section == "children") person.text("id") else null,
              if (section == "guardians") person.text("id") else null,
            )?.let { person.put("photoBase64", Base64.encodeToString(it, Base64.NO_WRAP)) }
          } catch (expired: AccessExpired) {
            throw expired
          } catch (ignored: IOException) {}
        }
      }
      result
    }
  }

  suspend fun uploadPhoto(childId: String?, jpeg: ByteArray, guardianId: String? = null) = withContext(Dispatchers.IO) {
    lock.withLock {
      // The upload is limited to 2 × 1024 × 1024 = 2,097,152 bytes.
      require(jpeg.size <= 2 * 1024 * 1024)
      val snapshot = state.getJSONObject("snapshot")
      val profile = snapshot.getJSONObject("profile")
      // childId takes precedence over guardianId. With neither, the parent's own profile is the
      // target. An unknown id fails before any upload.
      val target = when {
        childId != null -> profile.rows("children").firstOrNull { it.text("id") == childId }
          ?: throw IOException("Child unavailable")
        guardianId != null -> {
          val guardians = snapshot.optJSONObject("activities")
            ?.optJSONObject("family")
            ?.rows("guardians") ?: emptyList()
          guardians.firstOrNull { it.text("id") == guardianId }
            ?: throw IOException("Parent unavailable")
        }
        else -> profile.getJSONObject("profile")
      }
      val url = origin.newBuilder().encodedPath("/api/parent/photo")
        .apply {
          if (childId != null) addQueryParameter("childId", childId)
          else if (guardianId != null) addQueryParameter("guardianId", guardianId)
        }
        .build()
      val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("photo", "profile.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
        .build()
      // request takes a path string, so the built query is added back after a "?".
      request(url.encodedPath + (url.encodedQuery?.let { "?$it" }.orEmpty()), "POST", body)
      // The local copy changes only after the server has accepted the upload.
      target.put("photoBase64", Base64.encodeToString(jpeg, Base64.NO_WRAP)).put("photo", true)
      persist()
    }
  }

  private fun syncDeviceLocked() {
    val report = NativeDevices.report(appContext).toString()
    request(
      "/api/parent/installations",
      "POST",
      report.toRequestBody("application/json".toMediaType()),
    )
    // The installation report is always posted. Push is registered only when it is both enabled
    // and permitted.
    if (NativeDevices.enabled(appContext) && NativeDevices.permitted(appContext)) {
      registerPushLocked()
    }
  }

  private fun registerPushLocked() {
    val messaging = FirebaseMessaging.getInstance()
    messaging.isAutoInitEnabled = true
    // Blocks for at most 15 seconds waiting for the messaging token.
    val token = Tasks.await(messaging.token, 15, TimeUnit.SECONDS)
    val payload = JSONObject().put("token", token).toString()
    val response = request("/api/parent/devices", "POST", payload.toRequestBody("application/json".toMediaType()))
    val binding = response.getString("binding")
    // The binding must be exactly 64 lowercase hex characters before the token and binding are
    // stored.
    require(binding.matches(Regex("[a-f0-9]{64}"))); state.put("pushToken", token).put("pushBinding", binding); persist()
  }

  suspend fun syncDevice() = withContext(Dispatchers.IO) { lock.withLock {
    if (state.optJSONObject("snapshot") != null) syncDeviceLocked()
  } }

  suspend fun pushAllowed(binding: String): Boolean = withContext(Dispatchers.IO) { lock.withLock {
    NativeDevices.canDeliver(
      NativeDevices.enabled(appContext),
      NativeDevices.permitted(appContext),
      state.optLong("savedAt"),
      state.optString("pushBinding"),
      binding,
      System.currentTimeMillis(),
    )
  } }

  /**
   * Notifications are silenced locally before the server call. The finally block clears the stored
   * token and binding and persists even if the DELETE fails.
   */
  private fun disablePushLocked() {
    NativeDevices.silence(appContext)
    val token = state.optString("pushToken")
    try {
      if (token.isNotBlank()) {
        val body = JSONObject().put("token", token).toString()
        request("/api/parent/devices", "DELETE", body.toRequestBody("application/json".toMediaType()))
      }
    } finally {
      state.remove("pushToken")
      state.remove("pushBinding")
      persist()
      runCatching {
        val messaging = FirebaseMessaging.getInstance()
        messaging.isAutoInitEnabled = false
        messaging.deleteToken()
      }
    }
  }

  suspend fun configurePush(enabled: Boolean) = withContext(Dispatchers.IO) { lock.withLock {
    require(state.optJSONObject("snapshot") != null)
    if (enabled) {
      // The permission check throws before any token is requested.
      require(NativeDevices.permitted(appContext)) { "ફોનની સેટિંગ્સમાં સૂચનાઓની પરવાનગી આપો." }
      registerPushLocked()
      // commit writes the push flag synchronously before the device sync below.
      NativeDevices.preferences(appContext).edit().putBoolean("push", true).commit()
    } else {
      try {
        disablePushLocked()
      } catch (expired: AccessExpired) {
        throw expired
      } catch (ignored: IOException) {}
    }
    try {
      syncDeviceLocked()
    } catch (expired: AccessExpired) {
      throw expired
    } catch (ignored: Exception) {}
  } }

  suspend fun logout(): Any = withContext(Dispatchers.IO) { lock.withLock {
    try {
      runCatching { disablePushLocked() }
      try {
        val csrf = request("/api/auth/csrf").getString("csrfToken")
        val body = FormBody.Builder().add("csrfToken", csrf).add("json", "true").build()
        request("/api/auth/signout", "POST", body)
      } catch (ignored: Exception) {
        Unit
      }
    } finally {
      // The local wipe runs even if push removal or sign-out fails.
      wipe()
    }
  } }

  /**
   * Passed to every SchoolTransport, so an expired session clears all local state.
   */
  private fun markExpired() { wipe() }

  companion object {
    @Volatile private var instance: ParentRepository? = null
    /**
     * Double-checked locking on the volatile field creates one instance, built from the
     * application context.
     */
    fun get(context: Context) = instance ?: synchronized(this) {
      instance ?: ParentRepository(context).also { instance = it }
    }
  }
}
