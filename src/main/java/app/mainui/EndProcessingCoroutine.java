/*
 * Coroutine body that ends the activity's processing state, either at once or after fading the
 * processing view. The closing work itself lives in MainActivityTaskRunnable built with code 1;
 * this class only decides when that work runs. With animate set, the view's alpha moves to the
 * activity's hidden-alpha value over animationDuration, and the task is attached as the
 * animation's end action through RunnableDispatcher. Without animate, the task runs straight away
 * on the calling thread. create keeps the animate flag and the activity in the copy.
 */
package app.mainui;

import android.view.View;
import android.view.ViewPropertyAnimator;

import com.belvirix.flexcilnote.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$endProcessing$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class EndProcessingCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final boolean animate;

    public EndProcessingCoroutine(MainActivity mainActivity, Continuation continuation, boolean animate) {
        super(2, continuation);
        this.animate = animate;
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        MainActivity mainActivity = this.activity;
        MainActivityTaskRunnable mainActivityTaskRunnable = new MainActivityTaskRunnable(mainActivity, 1);
        // In the animated path each builder step is null-checked, and a missing processing view
        // skips everything, so in that case the closing task does not run at all.
        if (this.animate) {
            View view = mainActivity.getProcessingView();
            if (view != null) {
                ViewPropertyAnimator animate = view.animate();
                if (animate != null) {
                    ViewPropertyAnimator alpha = animate.alpha(mainActivity.getProcessingHiddenAlpha());
                    if (alpha != null) {
                        ViewPropertyAnimator duration = alpha.setDuration(mainActivity.animationDuration);
                        if (duration != null) {
                            ViewPropertyAnimator interpolated = androidx.activity.ActivityUtils.withAccelerateInterpolator(duration);
                            if (interpolated != null) {
                                // withEndAction runs the wrapped task only when the fade ends
                                // normally; if the animation is cancelled, the task is not run.
                                ViewPropertyAnimator withEndAction = interpolated.withEndAction(new RunnableDispatcher(0, mainActivityTaskRunnable));
                                if (withEndAction != null) {
                                    withEndAction.start();
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // In the non-animated path the same task runs synchronously before invokeSuspend
            // returns Unit.
            mainActivityTaskRunnable.run();
        }
        return Unit.INSTANCE;
    }

    @Override
    @NotNull
    public final Continuation create(Object obj, @NotNull Continuation continuation) {
        return new EndProcessingCoroutine(this.activity, continuation, this.animate);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((EndProcessingCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }
}
