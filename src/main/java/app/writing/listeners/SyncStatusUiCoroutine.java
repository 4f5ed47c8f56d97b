/*
 * Coroutine body that shows or hides the fragment's sync-status view. When the feature flag is
 * enabled and the configured view mode is FULL, the view is made visible and its clicks go to a
 * WritingToolClickListener built with this fragment and 3. In every other case the view is set to
 * GONE and given a SimpleHighlighterClickListener built with 6. create and invoke follow the same
 * SuspendLambda pattern as the other bodies, so each launch gets its own instance holding the
 * fragment.
 */
package app.writing.listeners;

import android.view.View;

import app.settings.ConfigManager;

import app.cloudsync.FeatureFlags;

import com.belvirix.flexcilnote.writingView.WritingFragment;

import app.filemanager.option.ViewMode;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.writingView.WritingFragment$updateSyncStatusViewUI$1", f = "WritingFragment.kt", l = {}, m = "invokeSuspend")
public final class SyncStatusUiCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WritingFragment fragment;

    public SyncStatusUiCoroutine(WritingFragment writingFragment, Continuation<? super SyncStatusUiCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.fragment = writingFragment;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object value, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new SyncStatusUiCoroutine(this.fragment, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((SyncStatusUiCoroutine) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        // Both conditions must hold. For example, an enabled flag with any mode other than FULL
        // takes the hiding branch.
        if (FeatureFlags.INSTANCE.isEnabled() && ConfigManager.INSTANCE.getViewMode() == ViewMode.FULL) {
            View syncView = this.fragment.syncAnimatingView;
            if (syncView != null) {
                syncView.setVisibility(View.VISIBLE);
            }
            // The field is read again and null-checked on its own, so a null view skips both the
            // visibility change and the listener without error.
            View clickableView = this.fragment.syncAnimatingView;
            if (clickableView != null) {
                clickableView.setOnClickListener(new WritingToolClickListener(this.fragment, 3));
            }
        } else {
            View syncView = this.fragment.syncAnimatingView;
            if (syncView != null) {
                // GONE, so the view takes no layout space.
                syncView.setVisibility(View.GONE);
            }
            View clickableView = this.fragment.syncAnimatingView;
            if (clickableView != null) {
                // Setting this listener replaces any WritingToolClickListener that an earlier run
                // of the visible branch installed.
                clickableView.setOnClickListener(new com.amplifyframework.devmenu.SimpleHighlighterClickListener(6));
            }
        }
        return Unit.INSTANCE;
    }
}
