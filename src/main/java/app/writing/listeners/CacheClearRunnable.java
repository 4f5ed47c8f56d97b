package app.writing.listeners;

import app.settings.ViewStateCache;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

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
                // Every other kind only reads this static field and discards the value.
                int ignored = AlarmManagerSchedulerBroadcastReceiver.a;
                return;
        }
    }
}
