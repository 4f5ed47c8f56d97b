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

/**
 * Coroutine body that shows a long toast with the stored message on the activity.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.activities.WritingViewActivity$updateStoreContent$3$1", f = "WritingViewActivity.kt", l = {}, m = "invokeSuspend")
public final class ShowToastTask extends SuspendLambda implements Function2 {
    public final WritingViewActivity activity;
    public final String message;

    public ShowToastTask(WritingViewActivity activity, String message, Continuation<? super ShowToastTask> continuation) {
        super(2, (Continuation) continuation);
        this.activity = activity;
        this.message = message;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // A fresh task copies the activity and message so each run shows the same text.
        return (Continuation<Unit>) (Continuation) new ShowToastTask(this.activity, this.message, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ShowToastTask) (Object) create((CoroutineScope) obj, (Continuation<?>) (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    @NotNull
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows a failure carried in the resume value before the toast is shown.
        ResultKt.throwOnFailure(obj);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, this.message, 1).show();
        return Unit.INSTANCE;
    }
}
