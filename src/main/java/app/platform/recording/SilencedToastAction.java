/*
 * Coroutine body that RecordingConfigListener launches to show a short toast when the capture is
 * silenced. invoke builds a fresh instance through create, bound to the given continuation, and
 * runs its invokeSuspend with Unit. invokeSuspend rethrows a failed result, shows the toast and
 * returns Unit without ever suspending.
 */
package app.platform.recording;

import android.content.Context;
import android.widget.Toast;

import com.belvirix.flexcilnote.edu.R;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;


@DebugMetadata(c = "com.belvirix.flexcilnote.recording.recorder.AudioRecorder$startRecording$1$onRecordingConfigChanged$1", f = "AudioRecorder.kt", l = {}, m = "invokeSuspend")
public final class SilencedToastAction extends SuspendLambda implements Function2<Object, Object, Object> {
    // Used for the toast; create copies it into each new instance.
    public final Context context;

    public SilencedToastAction(Context context, Continuation<? super SilencedToastAction> continuation) {
        // Arity 2 matches the two-argument invoke from Function2.
        super(2, (Continuation) continuation);
        this.context = context;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((SilencedToastAction) (Object) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // The new instance keeps this context but uses the continuation passed in, so each run is
        // independent of this object.
        return (Continuation<Unit>) (Continuation) new SilencedToastAction(this.context, (Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        ResultKt.throwOnFailure(obj);
        // Posted after the OS silences this app's
        // microphone for privacy.
        Toast.makeText(this.context, R.string.slient_recording_dueto_os_privacy_policy, Toast.LENGTH_SHORT).show();
        return Unit.INSTANCE;
    }
}
