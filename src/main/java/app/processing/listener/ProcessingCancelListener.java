/*
 * Result listener that, on completion, reloads DocumentManager and refreshes the controller's
 * content before passing the event on. Start and dismiss are only forwarded. Each forward goes to
 * an optional delegate and is skipped when the delegate is null. The controller is used on
 * completion without a null check.
 */
package app.processing.listener;

import app.callbacks2.ProcessingResultListener;
import app.document.core.DocumentManager;

import com.belvirix.flexcilnote.MainActivity;

public final class ProcessingCancelListener implements ProcessingResultListener {
    public final RecentFavoriteFragment controller;
    public final ProcessingResultListener delegate;

    /**
     * The first argument becomes the delegate and may be null; the controller is required for
     * onComplete.
     */
    public ProcessingCancelListener(com.belvirix.flexcilnote.SideMenuRefreshListener SideMenuRefreshListener, RecentFavoriteFragment controller) {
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
        // The reload comes first, so refreshContent runs afterwards, and the delegate hears of
        // completion last.
        DocumentManager.INSTANCE.reload();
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
