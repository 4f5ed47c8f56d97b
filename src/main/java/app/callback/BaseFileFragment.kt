/*
 * Base fragment whose event hooks are all empty open methods, so subclasses override only the ones
 * they need; refreshFabState just calls onFabStateRefreshed, giving callers one entry point to
 * that hook.
 */
package app.callback

import androidx.collection.ArraySet
import androidx.fragment.app.Fragment

open class BaseFileFragment: Fragment() {

    var listener: Lifecycle? = null

    open fun onEditModeChanged(isEditMode: Boolean) {}

    open fun onDocumentsLoaded() {}
    open fun onRefreshStarted() {}
    open fun onSelectAll() {}
    open fun onClearSelection() {}
    open fun onSyncingDocKeysChanged(syncingDocKeys: ArraySet<String>) {}
    open fun onProgressUpdated(progress: Int, max: Int) {}

    open fun onFabStateRefreshed() {}

    open fun refreshFabState() {
        onFabStateRefreshed()
    }

}
