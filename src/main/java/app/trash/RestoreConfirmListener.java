/*
 * Confirmation callback that restores the checked items in a trash adapter. It gathers checked
 * items by index, then passes each item's key to DocumentManager.removeFileItem and refreshes the
 * adapter after each call. The fragment exits selection mode afterwards, whether or not an adapter
 * exists.
 */
package app.trash;

import app.callbacks2.ProcessingResultListener;
import app.document.core.DocumentManager;
import app.fileitem.ItemHolder;
import app.fileitem.ItemWithParents;

import java.util.ArrayList;
import java.util.List;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public final class RestoreConfirmListener implements ProcessingResultListener {

    public final TrashFragment fragment;

    public RestoreConfirmListener(TrashFragment trashFragment) {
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
        ItemWithParents itemWithParents;
        if (trashAdapter != null) {
            // Items are collected before any restore call, so every checked index is read against
            // the list as it stood when confirmation completed.
            ArrayList arrayList = new ArrayList();
            // The loop covers every index of checkedStates and takes the item at the same index in
            // items. For example, flags {false, true} select only items[1].
            int length = trashAdapter.checkedStates.length;
            for (int i = 0; i < length; i++) {
                Boolean checkedState = ArraysKt.getOrNull(trashAdapter.checkedStates, i);
                boolean isChecked = false;
                // A null result from getOrNull counts as unchecked.
                if (checkedState != null) {
                    isChecked = checkedState.booleanValue();
                }
                if (isChecked != false) {
                    List<ItemWithParents> list = trashAdapter.items;
                    if (list != null) {
                        itemWithParents = list.get(i);
                    } else {
                        itemWithParents = null;
                    }
                    if (itemWithParents != null) {
                        arrayList.add(itemWithParents);
                    }
                }
            }
            int size = arrayList.size();
            // Calls removeFileItem (the restore) and notifies the adapter once per collected item. Unlike the
            // delete path, it launches no coroutine.
            for (int i2 = 0; i2 < size; i2++) {
                ItemHolder itemHolder2 = (ItemHolder) CollectionsKt.getOrNull(arrayList, i2);
                if (itemHolder2 != null) {
                    DocumentManager documentManager = DocumentManager.INSTANCE;
                    String key = itemHolder2.getItem().getKey();
                    documentManager.getClass();
                    documentManager.removeFileItem(key);
                }
                trashAdapter.notifyDataSetChanged();
            }
        }
        trashFragment.exitSelectionMode();
    }
}
