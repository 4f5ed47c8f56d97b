package app.writing.listeners;

import app.settings.ViewStateCache;

/**
 * The action depends on kind, which is fixed at construction.
 */
public final class CacheClearRunnable implements Runnable {

    public final int kind;

    public CacheClearRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kind 0 empties the shared primary view-state cache.
                ViewStateCache.primaryStates.clear();
                return;
            default:
                // Other kinds only touched a datatransport library internal; nothing to do here.
                return;
        }
    }
}
