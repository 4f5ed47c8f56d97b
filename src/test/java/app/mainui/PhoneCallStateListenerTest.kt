package app.mainui

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import app.audio.AudioPlayer
import app.audio.MediaPlayerSpeedShadow
import app.audio.recordTwoItems
import com.belvirix.flexcilnote.BelvirixNoteApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A ringing phone or unplugged headphones pause the recording that is playing, through what the application registers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class, shadows = [MediaPlayerSpeedShadow::class])
class PhoneCallStateListenerTest {

    @Test
    fun ringingAndUnpluggedHeadphonesPausePlayback() {
        val app = RuntimeEnvironment.getApplication() as BelvirixNoteApplication
        // The phone permission, granted in the system settings, takes effect at the next start of
        // the process: the application's set-up runs again with it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        app.onCreate()
        val (first, second) = recordTwoItems()
        fun play(audioKey: String) {
            AudioPlayer.load("DOC1")
            AudioPlayer.play(0, audioKey, false)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(AudioPlayer.getController().isPlaying())
        }

        play(first)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING, "0123")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AudioPlayer.getController().isPlaying())

        play(second)
        app.sendBroadcast(Intent(app.audioNoisyAction))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AudioPlayer.getController().isPlaying())
    }
}
