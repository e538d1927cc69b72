package `in`.norrabex.shardul.nativeapp

import android.content.Intent
import org.junit.Test

class StartJobTest : JobTest() {
    @Test fun launcherStartShowsTheIntroThenTheSignedOutPortal() {
        launch()
        waitFor("આગળ વધો / Skip")
        tap("આગળ વધો")
        waitFor("વર્ઝન 0.13.16")
    }

    @Test fun signedInStartShowsTheFamilyHome() {
        signIn()
        open()
        waitFor("રાજેશ")
    }
}
