package app.share;

import com.airbnb.lottie.LottieAnimationView;
import com.belvirix.flexcilnote.activities.WritingViewActivity;
import com.belvirix.flexcilnote.ui.sync.SyncAnimatingView;
import com.belvirix.flexcilnote.writingView.WritingFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

/**
 * Coroutine body that puts the sync indicator into its wait animation and starts it playing.
 */
@fl.e_2(c = "com.belvirix.flexcilnote.activities.WritingViewActivity$onAutoSyncCheckCloudStatus$1", f = "WritingViewActivity.kt", l = {}, m = "invokeSuspend")
public final class AutoSyncStatusTask extends fl.i_2 implements Function2 {
    public final WritingViewActivity activity;

    public AutoSyncStatusTask(WritingViewActivity activity, dl.a_2<? super AutoSyncStatusTask> continuation) {
        super(2, (dl.a_2) continuation);
        this.activity = activity;
    }

    @Override
    @NotNull
    public final dl.a_2<Unit> create(Object obj, @NotNull dl.a_2<?> continuation) {
        return (dl.a_2<Unit>) (dl.a_2) new AutoSyncStatusTask(this.activity, (dl.a_2) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((AutoSyncStatusTask) (Object) create((vl.h0_2) obj, (dl.a_2<?>) (dl.a_2) obj2)).invokeSuspend(Unit.a);
    }

    @Override
    @NotNull
    public final Object invokeSuspend(@NotNull Object obj) {
        el.a_2 suspended = el.a_2.COROUTINE_SUSPENDED;
        zk.q_2.b(obj);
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

            // Starts playback only when the animator is not already running.
            com.airbnb.lottie.e0_2 drawable = syncView.C;
            z6.e_2 animator = drawable.b;
            if (animator == null ? true : !animator.H) {
                // Records the play request on the view before starting the drawable.
                syncView.I.add(LottieAnimationView.a_2.PLAY_OPTION);
                drawable.j();
            }
        }

        return Unit.a;
    }
}
