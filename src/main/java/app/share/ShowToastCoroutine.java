/*
 * Shows the stored message as a short toast on the activity and returns Unit without suspending.
 */
package app.share;

import android.widget.Toast;

import com.belvirix.flexcilnote.activities.WritingViewActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.activities.WritingViewActivity$trySynchronizeData$2$1", f = "WritingViewActivity.kt", l = {}, m = "invokeSuspend")
public final class ShowToastCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WritingViewActivity activity;
    public final String message;

    // The activity serves as the toast's context and the message is its text; both stay fixed for
    // the life of the instance.
    public ShowToastCoroutine(WritingViewActivity activity, String message, Continuation<? super ShowToastCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.activity = activity;
        this.message = message;
    }

    @Override
    @NotNull
    public Continuation create(Object obj, @NotNull Continuation continuation) {
        // Copies the activity and message into a fresh instance for the new continuation; the
        // first argument is not used.
        return (Continuation) new ShowToastCoroutine(this.activity, this.message, continuation);
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        // Creates an instance for the continuation and runs its body straight away with Unit as
        // the resumed result.
        return ((ShowToastCoroutine) (Object)create((CoroutineScope)scope, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(@NotNull Object $result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows a failed resumption result, so no toast is shown in that case.
        ResultKt.throwOnFailure($result);
        // Toasts must be shown from a thread with a Looper,
        // normally the main thread.
        Toast.makeText(
            this.activity,
            (CharSequence)this.message,
            Toast.LENGTH_SHORT
        ).show();
        return Unit.INSTANCE;
    }
}
