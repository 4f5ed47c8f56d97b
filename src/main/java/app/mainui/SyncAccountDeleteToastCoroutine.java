/*
 * Shows a caller-supplied message in a long toast, wrapped as a coroutine body so it can be
 * launched onto a dispatcher. It keeps the activity and message from construction. create clones
 * both into a new instance bound to the given continuation, and invoke builds that instance and
 * feeds Unit to invokeSuspend. invokeSuspend rethrows a failure carried in its argument; otherwise
 * it shows the toast and returns Unit without suspending.
 */
package app.mainui;

import android.widget.Toast;

import com.belvirix.flexcilnote.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$showSettingLayout$1$onSconnAccountDelete$1$1$3$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class SyncAccountDeleteToastCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final String message;

    public SyncAccountDeleteToastCoroutine(MainActivity mainActivity, String message, Continuation<? super SyncAccountDeleteToastCoroutine> continuation) {
        super(2, (Continuation) continuation);
        activity = mainActivity;
        this.message = message;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new SyncAccountDeleteToastCoroutine(activity, message, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SyncAccountDeleteToastCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // No text is added; the message goes to the toast exactly as it was captured.
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        return Unit.INSTANCE;
    }
}
