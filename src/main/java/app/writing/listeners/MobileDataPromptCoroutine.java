/*
 * Coroutine body that asks the user whether to sync over mobile data. If the fragment's context is
 * a WritingViewActivity, it opens a confirm popup with the mobile-data title and message, a
 * continue label and the selected colour, and passes an AlwaysAllowCallback wrapping the captured
 * runnable. Confirming the popup stores the ALWAYS auto-sync setting and then runs the runnable.
 * Dismissing it does neither. create copies the fragment and runnable into a new instance for each
 * continuation, and invoke runs create and then invokeSuspend with Unit.
 */
package app.writing.listeners;

import android.content.Context;

import com.belvirix.flexcilnote.activities.WritingViewActivity;
import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.writingView.WritingFragment;

import app.control.DrawingResources;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.writingView.WritingFragment$updateSyncStatusViewUI$1$1$2", f = "WritingFragment.kt", l = {}, m = "invokeSuspend")
public final class MobileDataPromptCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WritingFragment fragment;
    public final Runnable runnable;

    public MobileDataPromptCoroutine(WritingFragment writingFragment, Runnable runnable, Continuation<? super MobileDataPromptCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.fragment = writingFragment;
        this.runnable = runnable;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new MobileDataPromptCoroutine(this.fragment, this.runnable, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((MobileDataPromptCoroutine) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        Context context = this.fragment.getContext();
        // Without a WritingViewActivity context, including a null one, no popup appears and the
        // runnable is never run from here.
        WritingViewActivity writingViewActivity = context instanceof WritingViewActivity ? (WritingViewActivity) context : null;
        if (writingViewActivity != null) {
            // DrawingResources.selectedColorArgb is read and boxed when the popup opens, so later
            // colour changes do not reach this popup.
            writingViewActivity.showConfirmPopup(R.string.cloudsync_popupprocess_use_mobile_data_title, R.string.cloudsync_popupprocess_use_mobile_data_msg, null, R.string.cloudsync_popup_confirm_continue_action_text, new Integer(DrawingResources.selectedColorArgb), null, new AlwaysAllowCallback(this.runnable));
        }
        return Unit.INSTANCE;
    }
}
