package app.trash;

import app.callbacks2.ProcessingResultListener;
import app.document.core.DocumentManager;
import app.fileitem.ItemWithParents;

import java.util.List;
import kotlin.collections.CollectionsKt;

public final class RestoreAllConfirmListener implements ProcessingResultListener {

    public final TrashFragment fragment;

    public RestoreAllConfirmListener(TrashFragment trashFragment) {
        this.fragment = trashFragment;
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onDismiss() {
    }

    /**
     * Same loop as delete-all, but it calls removeFileItem (the restore) and launches no logging coroutine. It
     * stops when getItemCount reaches zero or the list yields no new last item.
     */
    @Override
    public final void onComplete() {
        TrashFragment trashFragment = this.fragment;
        TrashAdapter trashAdapter = trashFragment.adapter;
        ItemWithParents lastOrNull;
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
                        documentManager.removeFileItem(key);
                    }
                    trashAdapter.notifyDataSetChanged();
                }
            }
        }
        trashFragment.exitSelectionMode();
    }
}
