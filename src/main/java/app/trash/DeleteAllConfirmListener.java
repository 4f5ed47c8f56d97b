package app.trash;

import al.a0_2;

import app.callbacks2.ProcessingResultListener;
import app.document.core.DocumentManager;
import app.fileitem.ItemWithParents;

import java.util.List;

import vl.i0_2;
import vl.x0_2;

import zl.q_2;

public final class DeleteAllConfirmListener implements ProcessingResultListener {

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
     * Repeats until getItemCount reaches zero, so the loop ends only once removeFileItem shrinks
     * what the adapter counts. Selection mode is exited afterwards, even when there is no adapter.
     */
    @Override
    public final void onComplete() {
        TrashFragment trashFragment = this.fragment;
        TrashAdapter trashAdapter = trashFragment.adapter;
        ItemWithParents lastOrNull;
        if (trashAdapter != null) {
            while (true) {
                if (trashAdapter.getItemCount() <= 0) {
                    break;
                } else {
                    List<ItemWithParents> list = trashAdapter.items;
                    if (list != null) {
                        // A null items list, or a null result here, skips the removal for this
                        // pass.
                        lastOrNull = (ItemWithParents) a0_2.y(list);
                    } else {
                        lastOrNull = null;
                    }
                    if (lastOrNull != null) {
                        DocumentManager documentManager = DocumentManager.INSTANCE;
                        String key = lastOrNull.getItem().getKey();
                        documentManager.getClass();
                        DocumentManager.removeFileItem(key);
                    }
                    trashAdapter.notifyDataSetChanged();
                    bm.c_2 dispatcher = x0_2.a;
                    // Each pass launches a TrashDeleteAllCoroutine, which only logs an event.
                    vl.g_2.e(i0_2.a(q_2.a), null, null, new TrashDeleteAllCoroutine(trashAdapter, null), 3);
                }
            }
        }
        trashFragment.exitSelectionMode();
    }
}
