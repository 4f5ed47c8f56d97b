/*
 * Watches the system's recording-configuration changes for one AudioRecorder and mirrors whether
 * the capture is silenced into the recorder's silenced flag. AudioRecorder registers it at start
 * and unregisters it in release.
 */
package app.platform.recording;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;


public final class RecordingConfigListener extends AudioManager.AudioRecordingCallback {
    public final AudioRecorder recorder;
    public final Context context;

    public RecordingConfigListener(AudioRecorder audioRecorder, Context context) {
        this.recorder = audioRecorder;
        this.context = context;
    }

    @Override
    public void onRecordingConfigChanged(List<AudioRecordingConfiguration> list) {
        super.onRecordingConfigChanged(list);
        if (list != null) {
            // Only the first configuration is examined; a null or empty list leaves silenced
            // unchanged.
            AudioRecordingConfiguration configuration = CollectionsKt.firstOrNull(list);
            if (configuration != null) {
                if (configuration.isClientSilenced()) {
                    this.recorder.silenced = true;
                    // The toast runs as a coroutine on the main dispatcher, with the stored
                    // context and no parent continuation.
                    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SilencedToastAction(this.context, null));
                    return;
                }
                // A report that the first entry is not silenced clears the flag again.
                this.recorder.silenced = false;
            }
        }
    }
}
