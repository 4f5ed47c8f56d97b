/*
 * Checks, under Robolectric with the app's own Application class, what process start-up leaves in
 * place and how the running-session counters behave. The first test reads global state that
 * start-up sets: sign-in configuration, the state manager, the document handler, an audio-noisy
 * receiver and analytics consent. The second shows a screen, ticks the session task by hand, then
 * passes a crash to the reset handler.
 */
package com.belvirix.flexcilnote

import android.app.Activity
import app.control.SessionHelper
import app.document.core.DocumentManager
import app.mainui.CrashSessionResetHandler
import auth.SocialAuthHelper
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The process set-up and the running-session count that a crash resets. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class BelvirixNoteApplicationTest {

    @Test
    fun onCreateConfiguresSignInAudioPauseAndDocumentHandler() {
        val app = RuntimeEnvironment.getApplication() as BelvirixNoteApplication

        assertTrue(SocialAuthHelper.isConfigured)
        assertNotNull(BelvirixNoteApplication.stateManager)
        assertNotNull(DocumentManager.handler)
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(app.audioNoisyAction) })
        assertEquals(FirebaseAnalytics.ConsentStatus.GRANTED,
            FirebaseAnalytics.getInstance(app).consent[FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE])
    }

    @Test
    fun sessionTicksAreCountedAndACrashResetsOnlyTheAfterCrashCount() {
        val app = RuntimeEnvironment.getApplication() as BelvirixNoteApplication
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(screen.get(), SessionHelper.activity)
        assertNotNull(app.sessionTimer)

        // Runs the task directly rather than waiting on the timer, so exactly two ticks land and
        // both counters read 2.
        repeat(2) { BelvirixNoteApplication.RunningSessionTimerTask().run() }
        // Mode 0 is private mode, the same file the task writes.
        val prefs = app.getSharedPreferences("belvirix_user_session", 0)
        assertEquals(2, prefs.getInt("runningSession", 0))
        assertEquals(2, prefs.getInt("runningSessionAfterCrash", 0))

        var forwarded: Throwable? = null
        val crash = IllegalStateException("crash")
        // The lambda stands in for the next handler and records what it is given.
        CrashSessionResetHandler { _, e -> forwarded = e }.uncaughtException(Thread.currentThread(), crash)
        // Default -1 makes a removed key fail here instead of passing as 0.
        assertEquals(0, prefs.getInt("runningSessionAfterCrash", -1))
        assertEquals(2, prefs.getInt("runningSession", 0))
        assertSame(crash, forwarded)

        // Leaving the last screen stops the count until a screen is shown again.
        screen.pause().stop()
        assertNull(SessionHelper.activity)
        assertNull(app.sessionTimer)
    }
}
