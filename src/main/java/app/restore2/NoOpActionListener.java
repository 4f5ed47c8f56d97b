package app.restore2;

import app.document.core.DocumentManager;

/**
 * Empty listener using only the interface's default behaviour.
 */
public final class NoOpActionListener implements DocumentManager.ProcessingListener {
    // Kotlin interfaces give Java classes no default bodies, so the no-op ones are spelled out.
    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(int current, int max) {
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void onComplete(String documentName) {
    }

    @Override
    public void onEnd() {
    }
}
