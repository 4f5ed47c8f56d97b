/*
 * Coroutine body that shows a long toast saying the network connection failed, using the Context
 * captured at construction. create builds a new instance with the same context for each
 * continuation. invoke runs create and then invokeSuspend with Unit, so the toast shows on
 * whichever dispatcher the coroutine is launched on. The body has no suspension point.
 */
package app.writing.listeners;

import android.content.Context;
import android.widget.Toast;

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

@DebugMetadata(c = "com.belvirix.flexcilnote.writingView.WritingFragment$updateSyncStatusViewUI$1$1$1", f = "WritingFragment.kt", l = {}, m = "invokeSuspend")
public final class NetworkErrorToastCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;

    public NetworkErrorToastCoroutine(Context context, Continuation<? super NetworkErrorToastCoroutine> continuation) {
        super(2, (Continuation) continuation);
        // The context stays referenced for as long as this coroutine instance is alive.
        this.context = context;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new NetworkErrorToastCoroutine(this.context, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((NetworkErrorToastCoroutine) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        // No try block surrounds this call, unlike the other toast bodies, so an exception from
        // makeText or show propagates out of the coroutine.
        Toast.makeText(this.context, R.string.err_failed_connect_network, Toast.LENGTH_LONG).show();
        return Unit.INSTANCE;
    }
}
