/*
 * Coroutine body for ending the processing display on a DefaultProcessingProgressLayout. It builds
 * one task over the layout and either runs it at once or attaches it to a fade of the layout's
 * alpha down to its dimAlpha. The fade target and length both come from the layout's getters, not
 * from this class. create copies the captured animate flag and layout into a fresh instance for
 * each completion. invoke builds that instance and runs invokeSuspend with Unit, so every start
 * goes through the same body.
 */
package app.callbacks2;

import android.view.ViewPropertyAnimator;

import app.share.EndActionRunnable;

import com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;


@DebugMetadata(c = "com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout$processingEnd$1", f = "DefaultProcessingProgressLayout.kt", l = {}, m = "invokeSuspend")
public final class ProcessingEndCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    // Fixed at construction: true means fade first and attach the task to the animation, false
    // means run the task straight away.
    public final boolean animate;
    public final DefaultProcessingProgressLayout layout;

    // The arity of 2 matches Function2, which takes the scope and the continuation.
    public ProcessingEndCoroutine(boolean animate, DefaultProcessingProgressLayout layout, Continuation<? super ProcessingEndCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.animate = animate;
        this.layout = layout;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> completion) {
        // The value argument is ignored; only animate and layout carry over into the new instance.
        return (Continuation<Unit>) (Continuation) new ProcessingEndCoroutine(animate, layout, (Continuation) completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ProcessingEndCoroutine) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        // Rethrows a failure carried in the resume result before any view is touched.
        ResultKt.throwOnFailure(result);
        // Built once so that both branches use the same task over the layout.
        androidx.activity.ScreenTaskRunnable runnable = new androidx.activity.ScreenTaskRunnable(22, this.layout);
        // When animated, the layout fades to dimAlpha over hideDuration before the runnable runs.
        if (this.animate) {
            ViewPropertyAnimator animate = this.layout.animate();
            // Every step of the animator chain is null-checked; if any returns null, nothing
            // starts and the task is not run.
            if (animate != null) {
                ViewPropertyAnimator alpha = animate.alpha(this.layout.getDimAlpha());
                if (alpha != null) {
                    ViewPropertyAnimator duration = alpha.setDuration(this.layout.getHideDuration());
                    if (duration != null) {
                        ViewPropertyAnimator withInterpolator = androidx.activity.ActivityUtils.withAccelerateInterpolator(duration);
                        if (withInterpolator != null) {
                            // The task is wrapped and registered as the end action, so it is tied
                            // to the end of the fade instead of running now.
                            ViewPropertyAnimator withEndAction = withInterpolator.withEndAction(new EndActionRunnable(1, runnable));
                            if (withEndAction != null) {
                                withEndAction.start();
                            }
                        }
                    }
                }
            }
        } else {
            runnable.run();
        }
        // Returns without suspending, so the fade keeps running on the view after this coroutine
        // has completed.
        return Unit.INSTANCE;
    }
}
