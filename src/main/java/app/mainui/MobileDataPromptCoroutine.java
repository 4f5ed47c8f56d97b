package app.mainui;

import android.graphics.Bitmap;

import com.belvirix.flexcilnote.MainActivity;
import com.belvirix.flexcilnote.edu.R;

import app.control.DrawingResources;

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

/**
 * Coroutine that asks before syncing over mobile data and runs the pending action only on confirm.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$updateSyncStatusViewUI$1$1$2", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class MobileDataPromptCoroutine extends SuspendLambda implements Function2 {
    public final MainActivity activity;
    public final Runnable runnable;

    public MobileDataPromptCoroutine(MainActivity mainActivity, Runnable runnable2, Continuation<? super MobileDataPromptCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.activity = mainActivity;
        this.runnable = runnable2;
    }

    @NotNull
    @Override
    public final Continuation<Unit> create(@Nullable Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new MobileDataPromptCoroutine(this.activity, this.runnable, (Continuation) continuation);
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return ((MobileDataPromptCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Nullable
    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(obj);
        // Read only so DrawingResources is loaded before selectedColorArgb is used; the bitmap
        // itself is unused.
        Bitmap bitmap = DrawingResources.defaultBitmap;
        // Null icon and null size take the popup defaults; the confirm button uses the selected
        // drawing colour. Dismissing leaves the policy unchanged and skips the runnable.
        this.activity.showConfirmPopup(R.string.cloudsync_popupprocess_use_mobile_data_title, R.string.cloudsync_popupprocess_use_mobile_data_msg, null, R.string.cloudsync_popup_confirm_continue_action_text, new Integer(DrawingResources.selectedColorArgb), null, new MobileDataPromptCallback(this.runnable));
        return Unit.INSTANCE;
    }
}
