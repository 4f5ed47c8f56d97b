/*
 * Confirmation callback that deletes the checked items in a trash adapter. It first collects every
 * item whose checkedStates flag is set, then removes each one from trash through DocumentManager
 * by key, refreshing the adapter and launching a logging coroutine after each. All checked indexes
 * are read before any removal happens. The fragment leaves selection mode afterwards, with or
 * without an adapter.
 */
package app.trash;

import app.callbacks2.ProcessingResultListener;
import app.document.core.DocumentManager;
import app.fileitem.ItemHolder;
import app.fileitem.ItemWithParents;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;


public final class DeleteConfirmListener implements ProcessingResultListener {

    public final TrashFragment fragment;

    public DeleteConfirmListener(TrashFragment trashFragment) {
        this.fragment = trashFragment;
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onDismiss() {
    }

    @Override
    public final void onComplete() {
        TrashFragment trashFragment = this.fragment;
        TrashAdapter trashAdapter = trashFragment.adapter;
        if (trashAdapter != null) {
            ArrayList arrayList = new ArrayList();
            // Each index of checkedStates is read against the same index of items. A null items
            // list yields no item, so nothing is collected for that index.
            int length = trashAdapter.checkedStates.length;
            for (int i = 0; i < length; i++) {
                if (trashAdapter.checkedStates[i]) {
                    List<ItemWithParents> list = trashAdapter.items;
                    ItemWithParents itemWithParents = list != null ? list.get(i) : null;
                    if (itemWithParents != null) {
                        arrayList.add(itemWithParents);
                    }
                }
            }
            int size = arrayList.size();
            // Every collected item gets one removal, one adapter refresh and one logging
            // coroutine; for example, two checked items give two of each. With nothing checked the
            // loop never runs, and no log is launched.
            for (int i2 = 0; i2 < size; i2++) {
                ItemHolder itemHolder2 = (ItemHolder) CollectionsKt.getOrNull(arrayList, i2);
                if (itemHolder2 != null) {
                    DocumentManager documentManager = DocumentManager.INSTANCE;
                    String key = itemHolder2.getItem().getKey();
                    documentManager.getClass();
                    documentManager.removeTrashItem(key);
                }
                trashAdapter.notifyDataSetChanged();
                CoroutineDispatcher dispatcher = Dispatchers.getDefault();
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TrashDeleteSelectedCoroutine(trashAdapter, null));
            }
        }
        trashFragment.exitSelectionMode();
    }
}
