/*
 * Coroutine body that shows a short toast with the shared sync-completed message in the fragment's
 * context. SyncCompletionCallback.onEnd launches it on the main dispatcher. create copies the
 * fragment into a new instance for each continuation, and invoke runs create and then
 * invokeSuspend with Unit. The body finishes without suspending and returns Unit.
 */
package app.writing.listeners;

import android.content.Context;
import android.widget.Toast;

import app.control.DrawingResources;

import com.belvirix.flexcilnote.writingView.WritingFragment;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.writingView.WritingFragment$updateSyncStatusViewUI$1$1$syncRunnable$1$1$onSynchronizeCompletion$1", f = "WritingFragment.kt", l = {}, m = "invokeSuspend")
public final class SyncCompletionToastCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WritingFragment fragment;

    public SyncCompletionToastCoroutine(WritingFragment writingFragment, Continuation<? super SyncCompletionToastCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.fragment = writingFragment;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new SyncCompletionToastCoroutine(this.fragment, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((SyncCompletionToastCoroutine) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        // Any exception while building or showing the toast is dropped without logging. The
        // coroutine then ends normally with no toast.
        try {
            // The context is fetched when the body runs rather than at launch, so it reflects the
            // fragment's state at that moment.
            Context context = this.fragment.getContext();
            // The message is read from DrawingResources at run time, so the toast uses whatever
            // value is stored there then.
            Toast.makeText(context, DrawingResources.syncCompletedMessage, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
        return Unit.INSTANCE;
    }
}
