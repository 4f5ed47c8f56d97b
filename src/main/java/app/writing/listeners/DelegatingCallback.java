/*
 * Turns the ActionCallback finish signal into a release() call on the PageAnnotationManager given
 * at construction.
 */
package app.writing.listeners;

import common.ActionCallback;

public final class DelegatingCallback implements ActionCallback {
    public final PageAnnotationManager owner;

    public DelegatingCallback(PageAnnotationManager pageAnnotationManager) {
        this.owner = pageAnnotationManager;
    }

    @Override
    public void onFinished() {
        this.owner.release();
    }
}
