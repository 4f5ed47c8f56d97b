/*
 * Result listener that, on completion, invalidates DocumentManager's cache rather than reloading,
 * then refreshes the controller's content and passes the event on. Start and dismiss are only
 * forwarded. Each forward goes to an optional delegate and is skipped when the delegate is null.
 * The controller is used on completion without a null check.
 */
package app.processing.listener;

import app.callbacks2.ProcessingResultListener;
import app.document.core.DocumentManager;

import com.belvirix.flexcilnote.MainActivity;

public final class ProcessingCompleteListener implements ProcessingResultListener {
    public final RecentFavoriteFragment controller;
    public final ProcessingResultListener delegate;

    /**
     * The first argument becomes the delegate and may be null; the controller is required for
     * onComplete.
     */
    public ProcessingCompleteListener(com.belvirix.flexcilnote.SideMenuRefreshListener SideMenuRefreshListener, RecentFavoriteFragment controller) {
        this.delegate = SideMenuRefreshListener;
        this.controller = controller;
    }

    @Override
    public final void onStart() {
        ProcessingResultListener processingResultListener = this.delegate;
        if (processingResultListener != null) {
            processingResultListener.onStart();
        }
    }

    @Override
    public final void onComplete() {
        // Invalidation comes first, so refreshContent runs after the cache is cleared, and the
        // delegate is told last.
        DocumentManager.cache.invalidate();
        this.controller.refreshContent();
        ProcessingResultListener processingResultListener = this.delegate;
        if (processingResultListener != null) {
            processingResultListener.onComplete();
        }
    }

    @Override
    public final void onDismiss() {
        ProcessingResultListener processingResultListener = this.delegate;
        if (processingResultListener != null) {
            processingResultListener.onDismiss();
        }
    }
}
