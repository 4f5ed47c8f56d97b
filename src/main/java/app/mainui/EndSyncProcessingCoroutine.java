/*
 * Coroutine body that ends the sync overlay, with or without a fade. The work that follows the
 * fade is StartupIntentTask built with code 3, wrapped for the animator in a ScreenTaskRunnable
 * with code 9. With animate set, the sync progress layout fades to alpha 0.1 over the activity's
 * animationDuration and the task runs as the end action. Otherwise the task runs at once.
 * AutoSyncCompletionCoroutine launches this class with animate true.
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

@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$endSyncProcessing$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class EndSyncProcessingCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final boolean animate;

    public EndSyncProcessingCoroutine(MainActivity mainActivity, Continuation continuation, boolean animate) {
        super(2, continuation);
        this.animate = animate;
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        MainActivity mainActivity = this.activity;
        StartupIntentTask startupIntentTask = new StartupIntentTask(mainActivity, 3);
        if (this.animate) {
            View view = mainActivity.getSyncProgressLayout();
            if (view != null) {
                ViewPropertyAnimator animate = view.animate();
                if (animate != null) {
                    // The fade stops at alpha 0.1, not 0, so a visible layout is still faintly
                    // drawn until the end task runs.
                    ViewPropertyAnimator alpha = animate.alpha(0.1f);
                    if (alpha != null) {
                        ViewPropertyAnimator duration = alpha.setDuration(mainActivity.animationDuration);
                        if (duration != null) {
                            ViewPropertyAnimator interpolated = androidx.activity.ActivityUtils.withAccelerateInterpolator(duration);
                            if (interpolated != null) {
                                // The end action fires only when the fade ends normally. If the
                                // layout is null or the animation is cancelled, the task never
                                // runs.
                                ViewPropertyAnimator withEndAction = interpolated.withEndAction(new androidx.activity.ScreenTaskRunnable(9, startupIntentTask));
                                if (withEndAction != null) {
                                    withEndAction.start();
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Without animation the task runs synchronously and the layout's alpha is left
            // unchanged.
            startupIntentTask.run();
        }
        return Unit.INSTANCE;
    }

    @Override
    @NotNull
    public final Continuation create(Object obj, @NotNull Continuation continuation) {
        return new EndSyncProcessingCoroutine(this.activity, continuation, this.animate);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((EndSyncProcessingCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }
}
