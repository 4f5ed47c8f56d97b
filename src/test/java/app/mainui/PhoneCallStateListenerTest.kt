package app.mainui

import android.os.Looper
import android.telephony.TelephonyManager
import app.audio.AudioPlayer
import app.audio.MediaPlayerSpeedShadow
import app.audio.recordTwoItems
import app.cache.LazyCacheHolder
import com.belvirix.flexcilnote.BelvirixNoteApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A ringing phone pauses the recording that is playing (11.4). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaPlayerSpeedShadow::class])
class PhoneCallStateListenerTest {

    @Test
    fun ringingPausesPlayback() {
        // The application's onCreate keeps this holder; the test's application may not be that class.
        if (BelvirixNoteApplication.stateManager == null) {
            BelvirixNoteApplication.stateManager = LazyCacheHolder(RuntimeEnvironment.getApplication())
        }
        val (first, _) = recordTwoItems()
        AudioPlayer.load("DOC1")
        AudioPlayer.play(0, first, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AudioPlayer.getController().isPlaying())

        PhoneCallStateListener().onCallStateChanged(TelephonyManager.CALL_STATE_RINGING)

        assertFalse(AudioPlayer.getController().isPlaying())
    }
}
