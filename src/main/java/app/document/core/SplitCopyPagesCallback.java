/*
 * Adapts document progress callbacks to a ScrollListener. Begin is forwarded as onComplete, each
 * page's progress value as onScrolled, and end as onDismiss.
 */
package app.document.core;

import app.callbacks2.ScrollListener;

public final class SplitCopyPagesCallback implements DocumentManager.ProgressCallback {
    /**
     * May be null, in which case every callback does nothing.
     */
    public final ScrollListener progressCallback;

    public SplitCopyPagesCallback(ScrollListener scrollListener) {
        this.progressCallback = scrollListener;
    }

    @Override
    public final void onBegin() {
        ScrollListener scrollListener = this.progressCallback;
        if (scrollListener != null) {
            scrollListener.onComplete();
        }
    }

    @Override
    public final void onPage(int progress) {
        ScrollListener scrollListener = this.progressCallback;
        if (scrollListener != null) {
            scrollListener.onScrolled(progress);
        }
    }

    @Override
    public final void onEnd() {
        ScrollListener scrollListener = this.progressCallback;
        if (scrollListener != null) {
            scrollListener.onDismiss();
        }
    }
}
