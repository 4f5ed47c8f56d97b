/*
 * Kotlin suspend lambda that sets the title and message of the activity's processing progress
 * layout from string resource ids. create copies the captured values into a fresh instance and
 * invoke runs that instance at once; invokeSuspend never suspends, so it finishes in one step.
 */
package app.mainui;

import com.belvirix.flexcilnote.MainActivity;
import com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout;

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

@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$setProcessingMessage$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class SetProcessingMessageCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    // Nullable; when null the current title is left unchanged.
    public final Integer titleResId;
    public final MainActivity activity;
    public final int messageResId;

    public SetProcessingMessageCoroutine(Integer num, MainActivity mainActivity, int messageResId, Continuation<? super SetProcessingMessageCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.titleResId = num;
        this.activity = mainActivity;
        this.messageResId = messageResId;
    }

    @NotNull
    @Override
    public final Continuation<Unit> create(@Nullable Object obj, @NotNull Continuation<?> continuation) {
        // Each launch runs on its own instance holding the same resource ids.
        return (Continuation<Unit>) (Continuation) new SetProcessingMessageCoroutine(this.titleResId, this.activity, this.messageResId, (Continuation) continuation);
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // The receiver argument is cast to CoroutineScope but not otherwise used.
        return ((SetProcessingMessageCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Nullable
    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows if the coroutine was resumed with a failure, before any view is touched.
        ResultKt.throwOnFailure(obj);
        Integer num = this.titleResId;
        if (num != null) {
            DefaultProcessingProgressLayout titleLayout = this.activity.processingProgressLayout;
            if (titleLayout != null) {
                titleLayout.setTitle(num.intValue());
            }
        }
        // The message is set whether or not a title was given; a null layout skips both.
        DefaultProcessingProgressLayout messageLayout = this.activity.processingProgressLayout;
        if (messageLayout != null) {
            messageLayout.setMessage(this.messageResId);
        }
        return Unit.INSTANCE;
    }
}
