/*
 * Coroutine body used when the signed-in domain requires the user to log in again. In order, it
 * clears the stored education auth info for the activity, shows the relogin string in a short
 * toast, and posts MainTask with code 1 to the window's decor view. It captures only the activity;
 * create copies it and invoke runs the copy with Unit. There is no suspension point, so the body
 * completes in one pass.
 */
package app.mainui;

import android.widget.Toast;

import com.belvirix.flexcilnote.MainActivity;
import com.belvirix.flexcilnote.edu.R;

import app.education2.EduClient;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$checkSupportedDomain$4", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class SupportedDomainReloginCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public SupportedDomainReloginCoroutine(MainActivity mainActivity, Continuation<? super SupportedDomainReloginCoroutine> continuation) {
        super(2, (Continuation) continuation);
        activity = mainActivity;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new SupportedDomainReloginCoroutine(activity, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SupportedDomainReloginCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        EduClient.INSTANCE.getClass();
        MainActivity mainActivity = activity;
        // The auth info is cleared before the follow-up task is posted, so by the time that task
        // runs the auth info is already gone.
        EduClient.clearAuthInfo(mainActivity);
        Toast.makeText(mainActivity, R.string.belvirix_edu_needrelogin, Toast.LENGTH_SHORT).show();
        // Posting to the decor view queues the task on the UI thread to run after the current
        // message, rather than inside this coroutine.
        mainActivity.getWindow().getDecorView().post(new MainTask(mainActivity, 1));
        return Unit.INSTANCE;
    }
}
