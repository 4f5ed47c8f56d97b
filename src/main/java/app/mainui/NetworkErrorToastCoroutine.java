/*
 * Coroutine body that shows the err_failed_connect_network string in a long toast. It captures
 * only the activity. create makes a fresh copy for a new continuation, and invoke builds that copy
 * and runs invokeSuspend with Unit. invokeSuspend first rethrows any failure passed in as the
 * resume result. Nothing suspends, so one call shows the toast and returns Unit.
 */
package app.mainui;

import android.widget.Toast;

import com.belvirix.flexcilnote.MainActivity;
import com.belvirix.flexcilnote.edu.R;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$checkCopyrightSupported$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class NetworkErrorToastCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public NetworkErrorToastCoroutine(MainActivity mainActivity, Continuation<? super NetworkErrorToastCoroutine> continuation) {
        super(2, (Continuation) continuation);
        activity = mainActivity;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new NetworkErrorToastCoroutine(activity, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((NetworkErrorToastCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // The resource id is resolved through the activity as context, so the text comes from the
        // activity's resources.
        Toast.makeText(activity, R.string.err_failed_connect_network, Toast.LENGTH_LONG).show();
        return Unit.INSTANCE;
    }
}
