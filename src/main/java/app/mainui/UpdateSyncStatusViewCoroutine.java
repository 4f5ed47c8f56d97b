package app.mainui;

import android.view.View;

import com.belvirix.flexcilnote.MainActivity;

import app.config.FeatureFlags;

import app.documents.DocumentsFragment;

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
 * Coroutine that shows or hides the sync status view and sets its click handler to match.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.MainActivity$updateSyncStatusViewUI$1", f = "MainActivity.kt", l = {}, m = "invokeSuspend")
public final class UpdateSyncStatusViewCoroutine extends SuspendLambda implements Function2 {
    public final MainActivity activity;

    public UpdateSyncStatusViewCoroutine(MainActivity mainActivity, Continuation<? super UpdateSyncStatusViewCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.activity = mainActivity;
    }

    @NotNull
    @Override
    public final Continuation<Unit> create(@Nullable Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new UpdateSyncStatusViewCoroutine(this.activity, (Continuation) continuation);
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return ((UpdateSyncStatusViewCoroutine) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Nullable
    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(obj);
        // Read only to touch FeatureFlags before isCloudSyncEnabled is called; the value is
        // unused.
        boolean initialized = FeatureFlags.initialized;
        // All three conditions must hold: cloud sync enabled, documents screen in front, status
        // not hidden by the user.
        if (FeatureFlags.isCloudSyncEnabled() && this.activity.currentFragment instanceof DocumentsFragment && !this.activity.isSyncStatusHidden()) {
            View statusView = this.activity.syncStatusView;
            if (statusView != null) {
                // 0 is VISIBLE.
                statusView.setVisibility(0);
            }
            View clickableStatusView = this.activity.syncStatusView;
            if (clickableStatusView != null) {
                // Action code 5 selects the handler behaviour inside PopupActionClickListener.
                clickableStatusView.setOnClickListener(new PopupActionClickListener(this.activity, 5));
            }
        } else {
            View statusView = this.activity.syncStatusView;
            if (statusView != null) {
                // 8 is GONE, so the view takes no layout space.
                statusView.setVisibility(8);
            }
            View clickableStatusView = this.activity.syncStatusView;
            if (clickableStatusView != null) {
                // Replaces the active listener so a hidden view does not keep the sync action.
                clickableStatusView.setOnClickListener(new com.amplifyframework.devmenu.g_2(1));
            }
        }
        return Unit.INSTANCE;
    }
}
