/*
 * Cloud-sync observer that shows the sync-completed toast for its fragment. When a sync ends, it
 * launches SyncCompletionToastCoroutine on the main dispatcher.
 */
package app.writing.listeners;

import app.cloudsync.CloudSyncObserver;

import com.belvirix.flexcilnote.writingView.WritingFragment;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * Reacts only to sync completion; the start and document-writing events do nothing.
 */
public final class SyncCompletionCallback implements CloudSyncObserver {
    public final WritingFragment fragment;

    public SyncCompletionCallback(WritingFragment writingFragment) {
        this.fragment = writingFragment;
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onEnd() {
        // The main dispatcher runs the toast on the UI thread no matter which thread calls onEnd.
        // A new scope is built on each call and is not kept.
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SyncCompletionToastCoroutine(this.fragment, null));
    }

    @Override
    public void onWriteDocs() {
    }
}
