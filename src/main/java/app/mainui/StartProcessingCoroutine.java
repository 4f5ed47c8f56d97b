package app.mainui;

import android.view.View;
import android.view.ViewPropertyAnimator;

import com.belvirix.flexcilnote.MainActivity;
import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout;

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
 * Coroutine body that shows the activity's processing overlay, optionally fading it in, and fills
 * in its title and message.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$startProcessing$2", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class StartProcessingCoroutine extends SuspendLambda implements Function2 {
    public final Integer messageId;
    public final MainActivity activity;
    public final Integer titleId;
    public final boolean animated;

    public StartProcessingCoroutine(Integer messageId, MainActivity activity, Integer titleId, boolean animated, Continuation<? super StartProcessingCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.messageId = messageId;
        this.activity = activity;
        this.titleId = titleId;
        this.animated = animated;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new StartProcessingCoroutine(messageId, activity, titleId, animated, (Continuation) completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((StartProcessingCoroutine) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        // Nothing here suspends, so the body runs to the end in one pass and always returns Unit.
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        Integer message = this.messageId;
        // A null messageId falls back to the default progress message, so the overlay never shows
        // an empty message.
        int messageRes = message != null ? message.intValue() : R.string.default_progress_msg;
        MainActivity mainActivity = this.activity;
        // Title and message are only written once the overlay has been initialised; before that,
        // only visibility and alpha change.
        if (mainActivity.processingViewInitialized) {
            Integer title = this.titleId;
            // A null titleId keeps whatever title the view already shows.
            if (title != null) {
                DefaultProcessingProgressLayout processingView = mainActivity.processingView;
                if (processingView != null) {
                    processingView.setTitle(title.intValue());
                }
            }
            DefaultProcessingProgressLayout processingView2 = this.activity.processingView;
            if (processingView2 != null) {
                processingView2.setMessage(messageRes);
            }
        }
        if (this.animated) {
            // Alpha drops to the hidden value before the view turns visible, so it does not flash
            // at full opacity before the fade starts.
            View processingView3 = this.activity.processingView;
            if (processingView3 != null) {
                processingView3.setAlpha(this.activity.processingHiddenAlpha);
            }
            View processingView4 = this.activity.processingView;
            if (processingView4 != null) {
                processingView4.setVisibility(0);
            }
            View processingView5 = this.activity.processingView;
            ViewPropertyAnimator animate = processingView5 != null ? processingView5.animate() : null;
            if (animate != null) {
                ViewPropertyAnimator alpha = animate.alpha(1.0f);
                if (alpha != null) {
                    ViewPropertyAnimator duration = alpha.setDuration(this.activity.processingFadeInDuration);
                    if (duration != null) {
                        ViewPropertyAnimator withInterpolator = androidx.activity.i_2.c(duration);
                        if (withInterpolator != null) {
                            // The end action runs only after the fade to alpha 1 finishes.
                            ViewPropertyAnimator withEndAction = withInterpolator.withEndAction(new MainActivityTaskRunnable(this.activity, 4));
                            if (withEndAction != null) {
                                withEndAction.start();
                            }
                        }
                    }
                }
            }
        } else {
            // Without animation the view is made visible at full opacity right away.
            View processingView6 = mainActivity.processingView;
            if (processingView6 != null) {
                processingView6.setVisibility(0);
            }
            View processingView7 = this.activity.processingView;
            if (processingView7 != null) {
                processingView7.setAlpha(1.0f);
            }
        }
        return Unit.INSTANCE;
    }
}
