/*
 * Base class for the Robolectric job tests. Before each test, school() resets the stub server and
 * the singletons held in static fields. Tests start MainActivity through launch or open and drive
 * Compose only through these helpers. All waiting goes through until, which polls the semantics
 * tree on the wall clock; waitFor, refreshed, ready and press are built on it, and tap and type
 * add a scroll before acting. launch records the scenario so that the @After close shuts it down.
 */
package `in`.norrabex.shardul.nativeapp

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.school.SchoolServer

/**
 * Job tests start where a user or Android starts a job and run against the school server's
 * stand-in. Each test is a fresh process: a new ParentRepository, a validated network, test WorkManager.
 */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    /**
     * An empty rule: it starts no activity itself, so each test chooses its launch intent through
     * launch or open after school() has run.
     */
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set by launch; it stays null if a test never launches, which close allows for.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun school() {
        // The stub is started and reset to its seed data before anything signs in.
        SchoolServer.start()
        SchoolServer.reset()
        // A phone has one Application per process: forget the singletons that hold an earlier test's.
        ParentRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Test WorkManager runs constrained work only after the test driver marks its constraints
        // as met, as PushJobTest.run does.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Notification permission starts out granted, and tests that need the prompt deny it
        // themselves.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Every test starts online; offline tests call online(false) afterwards.
        online(true)
    }

    @After fun close() { scenario?.close() }

    /**
     * Replaces the capabilities of the active network in the shadow ConnectivityManager. When
     * connected, INTERNET and VALIDATED are added; otherwise the set is left empty. No network
     * callback is fired here.
     */
    fun online(connected: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (connected) listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .forEach { shadowOf(caps).addCapability(it) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
    }

    /** The seeded father signs in through the repository, as a stored session from earlier. */
    fun signIn() = runBlocking { ParentRepository.get(app).login("9876543210", "FATHER", "Udaharan-Pass-2025") }

    /**
     * Any intent passed in gets MainActivity as its component, so a notification's saved intent
     * can be launched too. The scenario is kept for close().
     */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java)).also { scenario = it }

    /** Launches past the intro. */
    fun open(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
        launch(intent)
        // Only the launcher intent gets the intro tap; other actions, such as a notification's
        // intent, are launched without it.
        if (intent.action == Intent.ACTION_MAIN) tap("આગળ વધો")
    }

    /**
     * Waits in real time: compose's waitUntil counts the test clock, which races ahead of the
     * stand-in's answers.
     */
    fun until(timeout: Long = 20_000, check: () -> Boolean) {
        // The deadline is wall-clock time. Each round lets Compose settle before checking and then
        // sleeps 25 ms, so the default 20 000 ms allows roughly 800 checks at most before the
        // AssertionError.
        val end = System.currentTimeMillis() + timeout
        while (true) {
            compose.waitForIdle()
            if (check()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Still not so after $timeout ms")
            Thread.sleep(25)
        }
    }

    fun waitFor(text: String, substring: Boolean = true): SemanticsNodeInteraction {
        // useUnmergedTree also finds text inside nodes whose parent merges its children's
        // semantics; the first match is returned.
        until { compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring, useUnmergedTree = true)[0]
    }

    /** Waits until the start-up refresh has replaced the cached snapshot (the offline banner and the busy bar go). */
    fun refreshed() = until {
        // All three conditions must hold at once: the first label is shown, no node contains the
        // offline text, and no node carries ProgressBarRangeInfo.
        compose.onAllNodesWithText("હોમ").fetchSemanticsNodes().isNotEmpty() &&
            compose.onAllNodesWithText("ઓફલાઇન છો", substring = true).fetchSemanticsNodes().isEmpty() &&
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()
    }

    /** The node once it is there and enabled (the start-up refresh keeps forms and buttons off). */
    fun ready(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Waits on the matcher together with isEnabled, but returns onNode(matcher) without the
        // enabled filter. That interaction fails when used if the matcher fits more than one node.
        until { compose.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(matcher)
    }

    /** Clicks the [index]th enabled node of [matcher] through semantics: a touch could land on the snackbar. */
    fun press(matcher: SemanticsMatcher, index: Int = 0) {
        // Waits until more than index enabled matches exist, so index 3 needs four; disabled
        // copies are not counted.
        until { compose.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().size > index }
        val node = compose.onAllNodes(matcher and isEnabled())[index]
        // Scrolling throws outside a scrollable parent, so a failure there is ignored.
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.OnClick)
        // Lets the click's recomposition finish before the next step.
        compose.waitForIdle()
    }

    /** Presses the clickable node whose text is [label] (tap() needs a unique substring). */
    fun press(label: String, index: Int = 0) = press(hasText(label) and hasClickAction(), index)

    /** Types into the enabled text field labelled [label]. */
    fun type(label: String, value: String) {
        // The field must accept text and contain the label. performTextReplacement replaces the
        // whole value rather than appending.
        val field = ready(hasSetTextAction() and hasText(label))
        runCatching { field.performScrollTo() }
        field.performTextReplacement(value)
        compose.waitForIdle()
    }

    fun tap(text: String) {
        // Unlike press, tap waits only for the text to exist, not for it to be enabled. It clicks
        // with a touch on the merged-tree node, which must be the only match for the substring.
        waitFor(text)
        val node = compose.onNodeWithText(text, substring = true)
        runCatching { node.performScrollTo() } // only inside a scrolling parent
        node.performClick()
        compose.waitForIdle()
    }
}
