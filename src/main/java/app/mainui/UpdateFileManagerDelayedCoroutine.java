package app.mainui;

import com.belvirix.flexcilnote.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Coroutine body that schedules the activity's file-manager refresh on the UI thread.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$updateFileManagerDelayed$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class UpdateFileManagerDelayedCoroutine extends SuspendLambda implements Function2 {
    public final MainActivity activity;

    public UpdateFileManagerDelayedCoroutine(MainActivity mainActivity, Continuation<? super UpdateFileManagerDelayedCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.activity = mainActivity;
    }

    @NotNull
    @Override
    public final Continuation<Unit> create(@Nullable Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new UpdateFileManagerDelayedCoroutine(this.activity, (Continuation) continuation);
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return ((UpdateFileManagerDelayedCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Nullable
    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        // Fetched for the coroutine protocol only; this body never suspends.
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows a failed result before touching the activity.
        ResultKt.throwOnFailure(obj);
        MainActivity mainActivity = this.activity;
        // Counts every request; the count is never reset here, so once it passes 4 all later
        // requests use the shorter delay.
        mainActivity.fileManagerUpdateCount++;
        // Re-post the pending update; after several requests use a shorter delay
        mainActivity.getWindow().getDecorView().removeCallbacks(mainActivity.fileManagerUpdateRunnable);
        // Removing first keeps at most one pending refresh, so a burst collapses into one run.
        // Example: five rapid calls make the fifth wait 100 ms instead of 500 ms.
        mainActivity.getWindow().getDecorView().postDelayed(mainActivity.fileManagerUpdateRunnable, mainActivity.fileManagerUpdateCount > 4 ? 100 : 500);
        return Unit.INSTANCE;
    }
}
