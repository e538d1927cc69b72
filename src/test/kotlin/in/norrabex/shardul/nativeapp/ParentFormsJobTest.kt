/*
 * Base for the form job tests. openPortal marks the nudge answered, signs in, launches, keeps the
 * activity and passes the intro. gone waits in real time for a text to vanish.
 */
package `in`.norrabex.shardul.nativeapp

import android.app.Activity
import androidx.compose.ui.test.onAllNodesWithText

/** The signed-in portal past the intro, for the jobs behind its forms and links. */
abstract class ParentFormsJobTest : JobTest() {
    /**
     * Set inside onActivity during openPortal; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: Activity

    fun openPortal() {
        NotificationNudge.shown(app) // the home's once-a-day dialog was answered earlier today
        signIn()
        // signIn runs before launch, so the activity starts with a stored session.
        launch().onActivity { activity = it }
        tap("આગળ વધો")
    }

    /**
     * Substring match on the merged tree; returns as soon as no node contains the text.
     */
    fun gone(text: String) = until {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }
}
