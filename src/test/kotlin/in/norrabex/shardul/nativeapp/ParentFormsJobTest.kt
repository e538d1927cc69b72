package `in`.norrabex.shardul.nativeapp

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement

/** The signed-in portal past the intro, for the jobs behind its forms and links. */
abstract class ParentFormsJobTest : JobTest() {
    lateinit var activity: Activity

    fun openPortal() {
        NotificationNudge.shown(app) // the home's once-a-day dialog was answered earlier today
        signIn()
        launch().onActivity { activity = it }
        tap("આગળ વધો")
    }

    /** Fields and buttons are off while the portal is busy, as during the refresh on resume. */
    fun ready(text: String) = until {
        compose.onAllNodes(hasText(text, substring = true) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks through semantics, as the success snackbar may lie over the foot of the screen. */
    fun press(text: String, index: Int = 0) {
        ready(text)
        val node = compose.onAllNodesWithText(text, substring = true)[index]
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    fun fill(label: String, value: String) {
        ready(label)
        compose.onNodeWithText(label).performTextReplacement(value)
    }

    fun gone(text: String) = until {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }
}
