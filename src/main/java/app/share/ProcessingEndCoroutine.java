/*
 * Ends the activity's processing overlay. With animation, it fades the overlay toward the
 * activity's overlayAlpha over overlayAnimDuration using an accelerate interpolator. It runs
 * HideProcessingRunnable, wrapped in a RunnableDispatcher, as the end action. Without animation,
 * it runs that runnable at once. The body never suspends and returns Unit.
 */
package app.share;

import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.activity.ActivityUtils;
import app.mainui.RunnableDispatcher;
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

@DebugMetadata(c = "com.belvirix.flexcilnote.activities.WritingViewActivity$processingEnd$1", f = "WritingViewActivity.kt", l = {}, m = "invokeSuspend")
public final class ProcessingEndCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final boolean animate;
    public final WritingViewActivity activity;

    // The constructor takes the continuation before the flag; create passes its arguments in this
    // same order.
    public ProcessingEndCoroutine(WritingViewActivity activity, Continuation continuation, boolean animate) {
        super(2, continuation);
        this.animate = animate;
        this.activity = activity;
    }

    @Override
    @NotNull
    public Continuation create(Object obj, @NotNull Continuation continuation) {
        return (Continuation) new ProcessingEndCoroutine(this.activity, continuation, this.animate);
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return ((ProcessingEndCoroutine) (Object)create((CoroutineScope)scope, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(@NotNull Object $result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows a failed resumption result before the overlay is touched.
        ResultKt.throwOnFailure($result);
        WritingViewActivity activity = this.activity;
        // Built before the branch so the animated and immediate paths perform the same hide, reset
        // and alpha restore.
        Runnable hideProcessingRunnable = new HideProcessingRunnable(activity);
        if (this.animate) {
            View view = activity.processingLayout;
            // Each step of the animator chain is null-checked. A null overlay or any null step
            // skips both the animation and the hide, so the overlay stays as it is.
            if (view != null) {
                ViewPropertyAnimator animate = view.animate();
                if (animate != null) {
                    ViewPropertyAnimator alpha = animate.alpha(activity.overlayAlpha);
                    if (alpha != null) {
                        ViewPropertyAnimator duration = alpha.setDuration(activity.overlayAnimDuration);
                        if (duration != null) {
                            ViewPropertyAnimator withAccelerateInterpolator = ActivityUtils.withAccelerateInterpolator(duration);
                            if (withAccelerateInterpolator != null) {
                                ViewPropertyAnimator withEndAction = withAccelerateInterpolator.withEndAction(new RunnableDispatcher(1, hideProcessingRunnable));
                                if (withEndAction != null) {
                                    withEndAction.start();
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Hides synchronously, with no fade.
            hideProcessingRunnable.run();
        }
        return Unit.INSTANCE;
    }
}
