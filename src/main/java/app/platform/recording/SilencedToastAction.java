package app.platform.recording;

import android.content.Context;
import android.widget.Toast;

import com.belvirix.flexcilnote.edu.R;

import fl.i_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

import zk.q_2;

@fl.e_2(c = "com.belvirix.flexcilnote.recording.recorder.AudioRecorder$startRecording$1$onRecordingConfigChanged$1", f = "AudioRecorder.kt", l = {}, m = "invokeSuspend")
public final class SilencedToastAction extends i_2 implements Function2 {
    public final Context context;

    public SilencedToastAction(Context context, dl.a_2<? super SilencedToastAction> continuation) {
        // Arity 2 matches the scope and continuation arguments of invoke.
        super(2, (dl.a_2) continuation);
        this.context = context;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Builds a fresh copy for every call, so this instance carries no state between runs.
        return ((SilencedToastAction) (Object) create(scope, (dl.a_2) continuation)).invokeSuspend(Unit.a);
    }

    @Override
    @NotNull
    public final dl.a_2<Unit> create(Object obj, @NotNull dl.a_2<?> continuation) {
        return (dl.a_2<Unit>) (dl.a_2) new SilencedToastAction(this.context, (dl.a_2) continuation);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        // A failed result is rethrown here instead of being shown as a toast.
        q_2.b(obj);
        // Duration flag 0 is Toast.LENGTH_SHORT; posted after the OS silences this app's
        // microphone for privacy.
        Toast.makeText(this.context, R.string.slient_recording_dueto_os_privacy_policy, 0).show();
        return Unit.a;
    }
}
