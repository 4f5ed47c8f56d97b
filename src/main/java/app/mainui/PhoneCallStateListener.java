/*
 * Pauses the audio controller held by the app's state manager when a phone call rings or goes
 * off-hook; other states are ignored, and nothing here resumes playback afterwards.
 */
package app.mainui;

import android.telephony.TelephonyCallback;

import com.belvirix.flexcilnote.BelvirixNoteApplication;

import app.cache.LazyCacheHolder;

import app.player.AudioController;

public final class PhoneCallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    public final void onCallStateChanged(int state) {
        // 1 = ringing, 2 = off-hook
        if (state == 1 || state == 2) {
            // If the holder or its cached controller is null, the call state is ignored.
            LazyCacheHolder lazyCacheHolder = BelvirixNoteApplication.stateManager;
            AudioController audioController = null;
            if (lazyCacheHolder != null) {
                audioController = lazyCacheHolder.getCache();
            }
            if (audioController != null) {
                audioController.pause();
            }
        }
    }
}
