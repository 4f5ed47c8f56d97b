package app.share;

import com.belvirix.flexcilnote.activities.WritingViewActivity;
import com.belvirix.flexcilnote.ui.sync.SyncAnimatingView;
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

/**
 * Coroutine body that puts the sync indicator into its wait animation and starts it playing.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.activities.WritingViewActivity$onAutoSyncCheckCloudStatus$1", f = "WritingViewActivity.kt", l = {}, m = "invokeSuspend")
public final class AutoSyncStatusTask extends SuspendLambda implements Function2 {
    public final WritingViewActivity activity;

    public AutoSyncStatusTask(WritingViewActivity activity, Continuation<? super AutoSyncStatusTask> continuation) {
        super(2, (Continuation) continuation);
        this.activity = activity;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new AutoSyncStatusTask(this.activity, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((AutoSyncStatusTask) (Object) create((CoroutineScope) obj, (Continuation<?>) (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    @NotNull
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        WritingFragment fragment = this.activity.writingFragment;
        SyncAnimatingView view;
        // Either the fragment or its sync view may be absent; then nothing happens.
        if (fragment != null) {
            view = fragment.syncAnimatingView;
        } else {
            view = null;
        }

        if (view != null) {
            SyncAnimatingView syncView = view;
            SyncAnimatingView.AnimationState currentState = syncView.state;
            SyncAnimatingView.AnimationState waitState = SyncAnimatingView.AnimationState.WAIT;
            // Loads the wait animation only on a state change, so a running wait animation is not
            // reset.
            if (currentState != waitState) {
                syncView.setAnimation(com.belvirix.flexcilnote.edu.R.raw.sync_status_wait);
                syncView.state = waitState;
            }

            // Starts playback only when the animation is not already running.
            if (!syncView.isAnimating()) {
                syncView.playAnimation();
            }
        }

        return Unit.INSTANCE;
    }
}
