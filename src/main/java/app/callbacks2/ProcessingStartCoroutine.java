/*
 * Coroutine body for starting the processing display on a DefaultProcessingProgressLayout. It
 * resets the layout, sets a message resource, and makes the layout visible. With animate set, the
 * layout starts at its dimAlpha and fades to full opacity over its showDuration, and a step
 * runnable is then registered as the end action. Without animate, the layout jumps straight to
 * alpha 1. create and invoke hand the layout, message id and flag to a fresh instance for each
 * start.
 */
package app.callbacks2;

import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.appcompat.widget.UiStepRunnable;

import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;


@DebugMetadata(c = "com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout$processingStart$1", f = "DefaultProcessingProgressLayout.kt", l = {}, m = "invokeSuspend")
public final class ProcessingStartCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final boolean animate;
    public final DefaultProcessingProgressLayout layout;
    // Null means the caller chose no message, in which case the default progress string is used.
    public final Integer messageId;

    public ProcessingStartCoroutine(DefaultProcessingProgressLayout layout, Integer messageId, boolean animate, Continuation<? super ProcessingStartCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.layout = layout;
        this.messageId = messageId;
        this.animate = animate;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new ProcessingStartCoroutine(this.layout, this.messageId, this.animate, (Continuation) completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ProcessingStartCoroutine) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        // Rethrows a failure carried in the resume result before the layout is reset.
        ResultKt.throwOnFailure(result);
        // reset runs before the message is set, so it cannot overwrite the new message.
        this.layout.reset();
        Integer message = this.messageId;
        // For example, a messageId of null gives R.string.default_progress_msg, while a non-null
        // id is unboxed and used as is.
        int messageRes = message != null ? message.intValue() : R.string.default_progress_msg;
        DefaultProcessingProgressLayout defaultProcessingProgressLayout = this.layout;
        defaultProcessingProgressLayout.setMessage(messageRes);
        if (this.animate) {
            // Alpha is set before visibility, so the view first appears dim and every fade starts
            // from the same value.
            defaultProcessingProgressLayout.setAlpha(defaultProcessingProgressLayout.getDimAlpha());
            defaultProcessingProgressLayout.setVisibility(View.VISIBLE);
            ViewPropertyAnimator animate = defaultProcessingProgressLayout.animate();
            if (animate != null) {
                ViewPropertyAnimator alpha = animate.alpha(1.0f);
                if (alpha != null) {
                    // Fades to full opacity over the layout's showDuration.
                    ViewPropertyAnimator duration = alpha.setDuration(this.layout.getShowDuration());
                    if (duration != null) {
                        ViewPropertyAnimator withInterpolator = androidx.activity.ActivityUtils.withAccelerateInterpolator(duration);
                        if (withInterpolator != null) {
                            // If any animator call above returned null, the chain stops here and
                            // the end action is never registered.
                            ViewPropertyAnimator withEndAction = withInterpolator.withEndAction(new UiStepRunnable(16, defaultProcessingProgressLayout));
                            if (withEndAction != null) {
                                withEndAction.start();
                            }
                        }
                    }
                }
            }
        } else {
            // Forced to 1 because an earlier animated end can leave the layout at dimAlpha.
            defaultProcessingProgressLayout.setAlpha(1.0f);
            defaultProcessingProgressLayout.setVisibility(View.VISIBLE);
        }
        // Returns without suspending; any fade is still running after this point.
        return Unit.INSTANCE;
    }
}
