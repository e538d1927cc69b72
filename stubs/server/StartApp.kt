// The start command (mvn -q test -Dtest=StartApp): starts the school server's stand-in
// (SchoolServer.kt), launches MainActivity under Robolectric as Android's launcher does, draws the
// window into target/start-screen.png and prints the screen's text (also in target/start-screen.txt).
// -Dstart.signin=<mobile> first signs that seeded guardian in through the app's own WhatsApp sign-in
// (the stand-in plays the phone's message); -Dstart.open=<label>,<label>… then taps each label in
// turn (text or description), leaving target/start-screen-<n>.png and its text for each;
// -Dstart.requests prints the stand-in's request log at the end.
package stubs.school

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import `in`.norrabex.shardul.nativeapp.ParentRepository
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Drives the launched activity through a fixed cycle. settle pumps the main looper in 50 ms steps
 * while the test thread sleeps, so the app's network threads can finish. It returns once the
 * screen text has held still for one second after at least 1.5 seconds, or after 20 seconds
 * whatever the text. show then draws the decor view and records its text. screenText and tap both
 * find Compose roots by walking the view tree for ViewRootForTest. screenText reads unmerged
 * semantics and tap merged ones, and tap prefers an exact label over a substring match. signIn
 * finishes before the launch.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w393dp-h851dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        SchoolServer.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The phone is on Wi-Fi with a validated internet connection (the stand-in is its internet).
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // On a phone the manifest's androidx.startup provider starts WorkManager; Robolectric runs no
        // provider at start, so the host does what that provider does.
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer::class.java)
        System.getProperty("start.signin")?.takeIf { it.isNotBlank() }?.let { signIn(context, it.trim()) }
        // The launcher starts the package's ACTION_MAIN / CATEGORY_LAUNCHER activity in a new task.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val info = context.packageManager.queryIntentActivities(launcher, 0).firstOrNull()?.activityInfo
            ?: error("The manifest declares no launcher activity for ${context.packageName}")
        val intent = Intent.makeMainActivity(ComponentName(info.packageName, info.name))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            var activity: Activity? = null
            scenario.onActivity { activity = it }
            val shown = activity!!
            settle(shown)
            show(shown, "start-screen")
            val labels = System.getProperty("start.open").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            labels.forEachIndexed { index, label ->
                check(tap(shown, label)) { "Nothing to tap labelled \"$label\"" }
                settle(shown)
                show(shown, "start-screen-${index + 1}")
            }
            if (System.getProperty("start.requests") != null) SchoolServer.requests().forEach { println("request: $it") }
        }
    }

    /** Signs a seeded guardian in as the app's WhatsApp sign-in does, the stand-in sending the phone's message. */
    private fun signIn(context: Context, mobile: String) = runBlocking {
        val role = SchoolServer.withState { state ->
            (0 until state.getJSONArray("guardians").length()).map { state.getJSONArray("guardians").getJSONObject(it) }
                .first { it.optString("mobile") == mobile }.getString("role")
        }
        val repository = ParentRepository.get(context)
        val challenge = repository.whatsapp("/start", JSONObject().put("mobile", mobile).put("role", role))
        SchoolServer.approveWhatsapp(challenge.getString("id"))
        val status = repository.whatsapp("/status", JSONObject().put("id", challenge.getString("id")).put("secret", challenge.getString("secret")))
        check(status.getString("status") == "APPROVED") { "WhatsApp sign-in not approved: $status" }
        repository.loginWhatsapp(challenge.getString("id"), challenge.getString("secret"))
    }

    /** Runs the main looper alongside the app's network threads until the screen's text holds still. */
    private fun settle(activity: Activity) {
        val started = System.currentTimeMillis()
        var last = ""
        var stableSince = started
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            val text = screenText(activity).joinToString("\n")
            val now = System.currentTimeMillis()
            if (text != last) { last = text; stableSince = now }
            if (now - started >= 1_500 && now - stableSince >= 1_000 || now - started >= 20_000) return
        }
    }

    private fun show(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val folder = File("target").apply { mkdirs() }
        File(folder, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val text = screenText(activity)
        File(folder, "$name.txt").writeText(text.joinToString("\n") + "\n")
        println("---- ${File(folder, "$name.png").path} (${bitmap.width}x${bitmap.height})")
        text.forEach(::println)
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The text, editable text and descriptions on screen, in tree order. */
    private fun screenText(activity: Activity): List<String> {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            val config = node.config
            config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += "[$it]" }
            config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "<${it.text}>" }
            node.children.forEach(::walk)
        }
        composeRoots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return lines.filter { it.isNotBlank() }
    }

    /** Taps the clickable node whose text or description is [label] (else the first that contains it). */
    private fun tap(activity: Activity, label: String): Boolean {
        val clickable = mutableListOf<Pair<SemanticsNode, List<String>>>()
        fun walk(node: SemanticsNode) {
            val config = node.config
            if (config.getOrNull(SemanticsActions.OnClick) != null) {
                clickable += node to (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
            }
            node.children.forEach(::walk)
        }
        composeRoots(activity.window.decorView).forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        val node = clickable.firstOrNull { (_, texts) -> texts.any { it == label } }?.first
            ?: clickable.firstOrNull { (_, texts) -> texts.any { it.contains(label) } }?.first
            ?: return false
        return node.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: false
    }
}
