package app.writing.listeners;

import cloudsync.CloudSyncObserver;

import com.belvirix.flexcilnote.writingView.WritingFragment;

/**
 * Reacts only to sync completion; start and failure events do nothing.
 */
public final class SyncCompletionCallback implements CloudSyncObserver {
    public final WritingFragment fragment;

    public SyncCompletionCallback(WritingFragment writingFragment) {
        this.fragment = writingFragment;
    }

    @Override
    public void onSynchronizeStart() {
    }

    @Override
    public void onSynchronizeCompletion() {
        // Launches SyncCompletionToastCoroutine to show the completion toast.
        vl.g_2.e(vl.i0_2.a(zl.q_2.a), null, null, new SyncCompletionToastCoroutine(this.fragment, null), 3);
    }

    @Override
    public void onSynchronizeFailure() {
    }
}
