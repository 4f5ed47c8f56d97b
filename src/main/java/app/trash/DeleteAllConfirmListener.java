/*
 * Confirmation callback that empties the trash shown by a fragment's adapter once confirmation
 * completes. Each pass takes the adapter's last item, asks the shared DocumentManager to remove it
 * from trash by key, refreshes the adapter and launches a logging coroutine. onStart and onDismiss
 * do nothing. The fragment leaves selection mode at the end whether or not it has an adapter.
 */
package app.trash;

import app.callbacks2.ProcessingResultListener;
import app.document.core.DocumentManager;
import app.fileitem.ItemWithParents;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;


public final class DeleteAllConfirmListener implements ProcessingResultListener {

    /**
     * Fragment whose adapter supplies the items and whose selection mode is closed when the work
     * ends.
     */
    public final TrashFragment fragment;

    public DeleteAllConfirmListener(TrashFragment trashFragment) {
        this.fragment = trashFragment;
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onDismiss() {
    }

    /**
     * Repeats until getItemCount reaches zero or the list yields no new last item. Selection mode
     * is exited afterwards, even when there is no adapter.
     */
    @Override
    public final void onComplete() {
        TrashFragment trashFragment = this.fragment;
        TrashAdapter trashAdapter = trashFragment.adapter;
        ItemWithParents lastOrNull;
        // Holds the item removed in the previous pass. If the same item is still last afterwards,
        // removeTrashItem did not shrink the list, and the loop stops rather than repeating
        // forever.
        ItemWithParents previousItem = null;
        if (trashAdapter != null) {
            while (true) {
                if (trashAdapter.getItemCount() <= 0) {
                    break;
                } else {
                    List<ItemWithParents> list = trashAdapter.items;
                    if (list != null) {
                        lastOrNull = CollectionsKt.lastOrNull(list);
                    } else {
                        lastOrNull = null;
                    }
                    // When no item is found, or the last item is the one just handled, nothing more
                    // can be removed and the loop ends.
                    if (lastOrNull == null || lastOrNull == previousItem) {
                        break;
                    }
                    previousItem = lastOrNull;
                    if (lastOrNull != null) {
                        DocumentManager documentManager = DocumentManager.INSTANCE;
                        String key = lastOrNull.getItem().getKey();
                        documentManager.getClass();
                        documentManager.removeTrashItem(key);
                    }
                    // The adapter is notified after each single removal, before the next pass
                    // reads getItemCount and the items list again.
                    trashAdapter.notifyDataSetChanged();
                    CoroutineDispatcher dispatcher = Dispatchers.getDefault();
                    // One logging coroutine is started per removed item, each on a new scope bound
                    // to the main dispatcher; for example, clearing three items launches three.
                    // The loop does not wait for them to run.
                    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TrashDeleteAllCoroutine(trashAdapter, null));
                }
            }
        }
        trashFragment.exitSelectionMode();
    }
}
