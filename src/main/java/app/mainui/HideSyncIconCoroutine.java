/*
 * Coroutine body that puts the sync icon back into its idle state. It reads the activity's
 * syncAnimatingView and switches it to the wait animation if it is not already in WAIT. It then
 * marks the view as not syncing and pauses its animation view. AutoSyncCompletionCoroutine
 * launches it on the main dispatcher. With no icon view the body does nothing and returns Unit.
 */
package app.mainui;

import com.belvirix.flexcilnote.MainActivity;
import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.ui.sync.SyncAnimatingView;
import com.belvirix.flexcilnote.ui.sync.SyncAnimatingView.AnimationState;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$hideSyncIcon$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class HideSyncIconCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public HideSyncIconCoroutine(MainActivity mainActivity, Continuation<? super HideSyncIconCoroutine> continuation) {
        super(2, (Continuation) continuation);
        activity = mainActivity;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new HideSyncIconCoroutine(activity, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((HideSyncIconCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        SyncAnimatingView syncAnimatingView = activity.syncAnimatingView;
        if (syncAnimatingView != null) {
            AnimationState currentState = syncAnimatingView.getState();
            AnimationState animationState = AnimationState.WAIT;
            // Checking the state first means the wait animation resource is loaded only on a
            // change, not on every call. Resource and state are set together so they stay matched.
            if (currentState != animationState) {
                syncAnimatingView.setAnimation(R.raw.sync_status_wait);
                syncAnimatingView.setState(animationState);
            }
            syncAnimatingView.setSyncing(false);
            // The animation is paused right after the syncing mark is cleared, so the idle icon
            // does not keep playing.
            syncAnimatingView.getAnimationView().pauseAnimation();
        }
        return Unit.INSTANCE;
    }
}
