/*
 * Runs the document library screen. It lists one folder's items, opens documents, enters folders,
 * and turns the item and selection popups into delete, move, duplicate, export, rename and
 * favourite actions on DocumentManager. The folder on screen is held in the companion's
 * currentFileKey and lastFileKey, which every instance shares. updateItemView reloads the adapter
 * from DocumentManager, so most actions end by calling it with a folder key. Moves go through
 * pendingMoveInfo: onRefreshStarted, onDelete or onCreateFolderConfirmed store the keys, and
 * onQueryChanged moves the stored keys (or the current selection) into the folder key it receives,
 * then clears the request.
 */
package app.documents

import android.content.ClipData
import android.graphics.Rect
import android.os.Bundle
import android.util.SizeF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.documents.DocsPageThumbnailImageView
import com.belvirix.flexcilnote.ui.GridListRecyclerView
import com.belvirix.flexcilnote.ui.ballonpopup.documentfragment.DocumentGridFileItemPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.documentfragment.DocumentGridFolderItemPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.menu.DefaultBallonPopupCheckableMenuContainerLayout
import com.belvirix.flexcilnote.ui.slideup.MoveFileItemLayout as FileMoveLayout
import com.belvirix.flexcilnote.ui.slideup.FolderExportPopupLayout
import com.belvirix.flexcilnote.ui.slideup.PDFExportOptionLayout
import analytics.AnalyticsTracker
import app.callbacks2.ProcessingResultListener
import app.callbacks2.ViewType
import app.control.DrawingResources
import app.control.ViewMetrics
import app.click.ClickActionListener
import app.document.core.DocumentManager
import com.belvirix.flexcilnote.filemanager.documents.SortFilterBallonLayout
import app.document.popup.PopupActionListener
import app.drawing.model.CopyrightPolicy
import app.fileitem.FileItem
import app.filemanager.option.AnnotationScope as DocumentFilter
import app.listener.SearchState
import app.listener.SearchViewCallback
import app.mainui.FolderExportCallback
import app.mainui.FolderExportSlideUpHandler
import app.mainui.FragmentType
import app.mainui.PdfExportCallback
import app.mainui.SlideUpEventHandler
import app.pdf.settings.AppSettings
import app.cloudsync.FeatureFlags
import app.sync.SyncEventListener
import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements the popup, search and item callbacks itself, so the popups, the move layout and the
 * adapter all report back into this one object.
 */
class DocumentsFragment() : BaseDocumentsFragment(), PopupActionListener, SearchViewCallback, DocumentItemListener {
    /**
     * Set to true by onItemDragStarted. While true, taps toggle selection instead of opening, the
     * star button is ignored, and finished actions call exitSelectionMode.
     */
    var isSelectionMode: Boolean = false
    /**
     * Pending move request. onRefreshStarted, onDelete and onCreateFolderConfirmed set it,
     * onQueryChanged reads it, and onQueryChanged and onSearchEnd reset it to null.
     */
    var pendingMoveInfo: SearchState? = null
    var filterPopupRef: WeakReference<DefaultBallonPopupCheckableMenuContainerLayout>? = null

    /**
     * Grid or list mode is read from the saved document settings, so the choice made by
     * toggleGridListMode persists.
     */
    override fun getDocumentProvider(): ViewType {
        return AppSettings.documentSettings.documentViewMode
    }

    override fun getStyleProvider(): FragmentType {
        return FragmentType.FRAGMENT_DOCS
    }

    /**
     * Despite the name, exports the current selection. If any selected item is a folder, the
     * folder export sheet opens; otherwise the PDF export sheet opens. Either way, a completed
     * export leaves selection mode.
     */
    override fun onClearSelection() {
        val fileItemAdapter = this.adapter ?: return

        val selectedFileItems = fileItemAdapter.getSelectedItems()

        // Only folder names are gathered here; they decide which export path runs and which name
        // the folder export suggests.
        val selectedFolderNames = ArrayList<String?>()
        for (fileItem in selectedFileItems) {
            if (fileItem.isDirectory()) {
                selectedFolderNames.add(fileItem.getName())
            }
        }

        if (selectedFolderNames.size > 0) {
            // A suggested name is passed only when exactly one folder is selected. Example:
            // folders A and B selected gives null, while folder A plus two documents gives A.
            var singleFolderName: String? = null
            if (selectedFolderNames.size == 1) {
                singleFolderName = selectedFolderNames.get(0)
            }

            val collectedKeys = ArrayList<String>()
            // collectFileKeys also adds each folder's descendants, so the export receives every
            // nested key, not only the top-level selection.
            collectFileKeys(collectedKeys, selectedFileItems)
            this.exportFolder(collectedKeys, singleFolderName, object : ProcessingResultListener {
                override fun onStart() {}

                override fun onComplete() {
                    if (this@DocumentsFragment.isSelectionMode) {
                        this@DocumentsFragment.exitSelectionMode()
                    }
                }

                override fun onDismiss() {}
            })
        } else {
            // No selected item is a folder here, so collectFileKeys adds only the selected items'
            // own keys.
            val allKeys = ArrayList<String>()
            collectFileKeys(allKeys, selectedFileItems)
            this.exportFilesAsPdf(allKeys, object : ProcessingResultListener {
                override fun onStart() {}

                override fun onComplete() {
                    if (this@DocumentsFragment.isSelectionMode) {
                        this@DocumentsFragment.exitSelectionMode()
                    }
                }

                override fun onDismiss() {}
            })
        }
    }

    /**
     * Leaves selection by switching MainActivity's edit mode off; nothing happens if the fragment
     * isn't attached to a MainActivity.
     */
    fun exitSelectionMode() {
        val activity = getActivity() as? MainActivity
        if (activity != null) {
            activity.setEditMode(false)
        }
    }

    /**
     * Deletes every selected item through DocumentManager. When isEditing is true, each item is
     * also removed from the trash and a sync event is sent, so true means a permanent delete.
     */
    override fun onEditModeChanged(isEditing: Boolean) {
        val fileItemAdapter = this.adapter ?: return

        var parentKey: String? = null

        for (fileItem in fileItemAdapter.getSelectedItems()) {
            val fileKey = fileItem.getKey()
            DocumentManager.removeFileItem(fileKey, true)

            if (isEditing) {
                DocumentManager.removeTrashItem(fileKey)
            }

            // The folder shown afterwards is the parent of the first selected item that has one;
            // later items don't change it.
            if (parentKey == null) {
                parentKey = fileItem.getParentRef()?.get()?.getKey()
            }
        }

        if (isEditing) {
            // The sync notice is launched on the main dispatcher and reaches the context only if
            // it implements SyncEventListener.
            CoroutineScope(Dispatchers.Main).launch {
                val syncListener = this@DocumentsFragment.context as? SyncEventListener
                syncListener?.onSyncEvent("doc fragment_popup_delDoc", false, null)
            }
        }

        // Both branches reload the same folder; only selection mode also leaves edit mode.
        if (this.isSelectionMode) {
            this.updateItemView(parentKey, false)
            this.exitSelectionMode()
        } else {
            this.updateItemView(parentKey, false)
        }
    }

    /**
     * A drag on a thumbnail first switches the screen into selection mode. It then starts a system
     * drag-and-drop of the grid's pages with a custom shadow and drag listener.
     */
    override fun onItemDragStarted(view: DocsPageThumbnailImageView?, key: String) {
        if (!this.isSelectionMode) {
            this.isSelectionMode = true
            val fileItemAdapter = this.adapter
            if (fileItemAdapter != null) {
                // Besides the immediate refresh, a second full refresh is posted 1000 ms later on
                // the adapter's attached view.
                fileItemAdapter.attachedView?.postDelayed({ fileItemAdapter.notifyDataSetChanged() }, 1000L)
                fileItemAdapter.isEditMode = true
                fileItemAdapter.notifyDataSetChanged()
            }
        }

        if (this.adapter?.indexOfKey(key) != null) {
            val gridListView = this.recyclerView
            if (gridListView != null && view != null) {
                val helper = this.dragHelper
                if (helper != null) {
                    val pageKeys = this.adapter?.itemKeys!!
                    // Index of the last key, clamped to zero: 5 keys give 4, and an empty list
                    // gives 0 rather than -1.
                    val lastIndex = max(0, pageKeys.size - 1)
                    helper.parentView = gridListView
                    val clipData = ClipData.newPlainText("docs_pages_drag", "")
                    helper.shadowBuilder = DocumentDragShadowBuilder(view, lastIndex, helper.adapter!!)
                    // DRAG_FLAG_GLOBAL lets the drag cross window boundaries; the listener set
                    // just after handles the drop events on this grid.
                    helper.parentView!!.startDragAndDrop(clipData, helper.shadowBuilder, null, View.DRAG_FLAG_GLOBAL)
                    helper.adapter?.isDragging = true
                    helper.parentView?.setOnDragListener(DocumentDragListener(helper))
                }
            }
        }

        // The selection listener is reset whether or not a drag started.
        this.listener?.reset()
    }

    /**
     * Tap handling runs in this order: toggle selection in selection mode, enter a folder, check
     * that the document may be opened, check the local file, then open it.
     */
    override fun onFileItemClicked(fileItemKey: String) {
        if (this.isSelectionMode) {
            var itemIndex: Int? = null
            val fileItemAdapter = this.adapter
            if (fileItemAdapter != null) {
                itemIndex = fileItemAdapter.indexOf(fileItemKey)
            }

            if (itemIndex != null) {
                // A missing selection state counts as unchecked, so the tap selects the item.
                val isChecked = this.adapter?.isSelected(itemIndex) ?: false
                this.adapter?.setSelected(itemIndex, !isChecked)
            }

            val selectionListener = this.listener
            if (selectionListener != null) {
                selectionListener.reset()
            }
            return
        }

        val document = DocumentManager.findFileItem(fileItemKey, true)
        if (document != null && document.isDirectory()) {
            // Remembers the folder being left before updateItemView replaces currentFileKey with
            // the tapped folder.
            lastFileKey = currentFileKey
            this.updateItemView(document.key, false)
            return
        }

        // tryOpen returns a pair: first says whether opening is allowed, and second is an optional
        // message shown instead of the generic error.
        val canOpen = DocumentManager.tryOpen(fileItemKey)
        if (!canOpen.first) {
            val errorMsg = canOpen.second
            if (errorMsg != null) {
                Toast.makeText(this.getContext(), errorMsg, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this.getContext(), R.string.error_cant_open_file_key, Toast.LENGTH_SHORT).show()
            }
            return
        }

        // With on-demand download, an item with a remote source counts as present even without a
        // local file. A purely local item must exist as a regular file at filePath, or the open is
        // dropped with a toast.
        if (FeatureFlags.isOnDemandDownloadEnabled()) {
            val fileItem = DocumentManager.findFileItem(fileItemKey, true)
            if (fileItem != null) {
                var isFileMissing = true
                if (fileItem.remoteSource == null) {
                    val f = File(fileItem.filePath)
                    if (f.isFile() && f.exists()) {
                        isFileMissing = false
                    }
                } else {
                    isFileMissing = false
                }

                if (isFileMissing) {
                    Toast.makeText(this.getContext(), DrawingResources.fileNotFoundMessage, Toast.LENGTH_SHORT).show()
                    return
                }
            }
        }

        val activity = this.getActivity() as? MainActivity
        if (activity != null) {
            // The callback refreshes the whole list when the activity finishes opening the
            // document.
            activity.openDocument(fileItemKey, null) {
                this@DocumentsFragment.adapter?.notifyDataSetChanged()
                Unit
            }
        }
    }

    /**
     * Outside selection mode, the star button flips the favourite flag, redraws that one row and
     * saves the document list. In selection mode the tap is ignored.
     */
    override fun onFileItemChecked(fileItemKey: String) {
        if (!this.isSelectionMode) {
            val item = DocumentManager.findFileItem(fileItemKey, true)
            if (item != null) {
                item.setFavorite(!item.isFavorite())
            }

            // If the key isn't in the adapter, position 0 is redrawn instead.
            val position = this.adapter?.indexOfKey(fileItemKey) ?: 0

            val fileItemAdapter = this.adapter
            if (fileItemAdapter != null) {
                fileItemAdapter.notifyItemRangeChanged(position, 1)
            }

            DocumentManager.saveDocumentList(false)
            if (item != null) {
                // Adds a starred item to the side menu's favourites, drops an unstarred one.
                DocumentManager.documentStore.update(item.getKey())
            }
        }
    }

    override fun onPageScrolled(pages: Int, initial: Int, animated: Boolean) {}

    /**
     * Picks the balloon by item type: documents get the file menu, folders get the folder menu,
     * and anything else shows nothing.
     */
    override fun showItemPopupMenu(view: View?, key: String) {
        val rect = Rect()
        view?.getGlobalVisibleRect(rect)

        // Global screen coordinates are shifted up by ViewMetrics.topInset before being passed to
        // showBallonPopup. With a null view the rectangle stays empty and ends at (0, -topInset).
        rect.offset(0, -ViewMetrics.topInset)

        val file = DocumentManager.findFileItem(key, true)
        if (file != null && file.isDocument()) {
            // Both dimensions fall back to 0 when the fragment has no context.
            val w = this.getContext()?.getResources()?.getDimension(R.dimen.docitem_popupmenu_ballon_width) ?: 0F
            val h = this.getContext()?.getResources()?.getDimension(R.dimen.docitem_popupmenu_ballon_height) ?: 0F
            val sizeF = SizeF(w, h)

            val mainActivity = this.requireActivity() as? MainActivity
            val popupLayout = mainActivity?.getBallonPopupView(R.layout.ballon_filem_docitem_more_layout)
                    as? DocumentGridFileItemPopupLayout

            popupLayout?.setListener(this)
            // The menu items depend on the document's content id, and notes and popup notes get
            // their own variant.
            popupLayout?.updateMenuItems(file.documentInfo?.getContentId())
            popupLayout?.setIsPopupNote(file.isNote() || file.isPopupNote())

            if (popupLayout != null) {
                popupLayout.setFileKey(key)
                val activity = this.requireActivity() as? MainActivity
                activity?.showBallonPopup(rect, sizeF, popupLayout)
            }
        } else if (file != null && file.isDirectory()) {
            val w = this.getContext()?.getResources()?.getDimension(R.dimen.docitem_popupmenu_ballon_width) ?: 0F
            val h = this.getContext()?.getResources()?.getDimension(R.dimen.docfolderitem_popupmenu_ballon_height) ?: 0F
            val sizeF = SizeF(w, h)

            val mainActivity = this.requireActivity() as? MainActivity
            val popupLayout = mainActivity?.getBallonPopupView(R.layout.ballon_filem_docfolderitem_more_layout)
                    as? DocumentGridFolderItemPopupLayout

            popupLayout?.setListener(this)
            popupLayout?.updateMenuItems()

            if (popupLayout != null) {
                popupLayout.setFileKey(key)
                val activity = this.requireActivity() as? MainActivity
                activity?.showBallonPopup(rect, sizeF, popupLayout)
            }
        }
    }

    /**
     * Selection rules live in DocumentManager; this only forwards the item to it.
     */
    override fun canSelectItem(item: FileItem): Boolean {
        return DocumentManager.canSelect(item)
    }

    /**
     * Despite the name, starts a move of the selected items. Their keys and the current folder are
     * stored in pendingMoveInfo, and MainActivity shows the move layout; the move itself happens
     * in onQueryChanged.
     */
    override fun onRefreshStarted() {
        val allKeys = ArrayList<String>()

        val fileItemAdapter = this.adapter ?: return

        for (item in fileItemAdapter.getSelectedItems()) {
            // Each key is copied into a new String instance before it is stored.
            allKeys.add(String(item.getKey().toCharArray()))
        }

        val moveInfo = SearchState()
        this.pendingMoveInfo = moveInfo
        moveInfo.isActive = false
        moveInfo.folderKey = currentFileKey?.let { String(it.toCharArray()) }
        this.pendingMoveInfo?.itemKeys = allKeys
        this.pendingMoveInfo?.callback = this

        if (this.pendingMoveInfo != null) {
            val mainActivity = this.requireActivity() as? MainActivity
            mainActivity?.showMoveFileLayout(this.pendingMoveInfo!!)
        }
    }

    /**
     * Reloads the folder currently shown.
     */
    override fun onFabStateRefreshed() {
        this.updateItemView(currentFileKey, false)
    }

    /**
     * Creates a folder, unless registered says key already names one. It then moves the current
     * selection of the activity's visible DocumentsFragment into that folder and returns the view
     * to the folder that was showing.
     */
    override fun onCreateFolderConfirmed(key: String, registered: Boolean) {
        val activity = this.getActivity() as? MainActivity ?: return

        // Selection and the pending move come from the activity's current fragment, which may be a
        // different instance; if that fragment isn't a DocumentsFragment, nothing happens.
        val parentFragment = activity.currentFragment as? DocumentsFragment ?: return

        var success = true
        var targetFolderKey = key

        if (!registered) {
            val parentFolderKey = currentFileKey
            val folderName = activity.getResources().getString(R.string.untitled_folder)
            // A folder titled with the untitled-folder string is created inside the current
            // folder, and its key becomes the target.
            targetFolderKey = DocumentManager.createFileItem(parentFolderKey, 6, folderName, null, true)
        }

        // Example: showing folder A and creating B sets lastFileKey to A and currentFileKey to B.
        // restoreLastFolder below then finds the two different and shows A again.
        lastFileKey = currentFileKey
        currentFileKey = targetFolderKey

        val allKeys = ArrayList<String>()
        val fileItemAdapter = parentFragment.adapter
        if (fileItemAdapter != null) {
            for (item in fileItemAdapter.getSelectedItems()) {
                allKeys.add(String(item.getKey().toCharArray()))
            }

            val moveInfo = SearchState()
            parentFragment.pendingMoveInfo = moveInfo
            moveInfo.isActive = false
            moveInfo.folderKey = String(targetFolderKey.toCharArray())
            val pendingInfo = parentFragment.pendingMoveInfo
            pendingInfo?.itemKeys = allKeys
            pendingInfo?.callback = parentFragment

            val moveEntries = ArrayList<FileMoveLayout.MoveItem>()
            val sourceFolderKey = pendingInfo!!.folderKey
            if (sourceFolderKey != null) {
                moveEntries.add(FileMoveLayout.MoveItem(sourceFolderKey, false))
            }
            val itemKeys = pendingInfo.itemKeys
            if (itemKeys != null) {
                for (itemKey in itemKeys) {
                    moveEntries.add(FileMoveLayout.MoveItem(itemKey, true))
                }
            }

            if (allKeys.isNotEmpty()) {
                // Moves the selected keys into the target folder; a nonzero return is treated as
                // items that were not moved.
                val lossCount = DocumentManager.detachFileItems(targetFolderKey, allKeys)

                if (lossCount != 0) {
                    try {
                        val bundle = Bundle()
                        bundle.putString("stringValue", "dev_DocumentlistLossChecker")
                        bundle.putInt("intValue", lossCount)
                        bundle.putString("osValue", "android")
                        // The count is sent as an analytics event. A failure while logging is only
                        // printed, so the toast still appears.
                        AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", bundle)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    Toast.makeText(
                        parentFragment.getContext(),
                        R.string.msg_err_movefile_canceled,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } else {
            // Success is false only when the visible fragment has no adapter; an error toast is
            // shown then and no folder is restored.
            success = false
        }

        if (success) {
            parentFragment.restoreLastFolder()
            activity.refreshDocuments(false)
        } else {
            Toast.makeText(activity, R.string.error_create_folder, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Switching to a different filter first deselects everything and tells the listener the
     * selection was cleared.
     */
    fun onFilterChanged(filter: DocumentFilter) {
        if (AppSettings.documentSettings.getFilter() != filter) {
            val fileItemAdapter = this.adapter
            if (fileItemAdapter != null) {
                fileItemAdapter.selectAll(false)
            }

            val selectionListener = this.listener
            if (selectionListener != null) {
                selectionListener.onSelectionCleared()
            }
        }

        // The rows are rebound and the button label is updated only when setFilter reports a
        // change.
        if (AppSettings.documentSettings.setFilter(filter)) {
            val fileItemAdapter = this.adapter
            if (fileItemAdapter != null) {
                fileItemAdapter.notifyItemRangeChanged(0, fileItemAdapter.itemCount)
            }

            this.updateFilterButtonText()
        }
    }

    /**
     * Discards any move request that was prepared but not carried out.
     */
    override fun onSearchEnd() {
        this.pendingMoveInfo = null
    }

    /**
     * Moves items into the folder whose key is input. It uses the keys stored in pendingMoveInfo
     * if any, otherwise the current selection, then reloads the current folder and drops the
     * pending request.
     */
    override fun onQueryChanged(input: String?) {
        val moveInfo = this.pendingMoveInfo
        val allKeys: List<String>
        if (moveInfo?.itemKeys != null) {
            allKeys = moveInfo.itemKeys!!
        } else {
            val collectedKeys = ArrayList<String>()
            allKeys = collectedKeys
            // Without an adapter, the method returns before pendingMoveInfo is cleared.
            val fileItemAdapter = this.adapter ?: return
            for (item in fileItemAdapter.getSelectedItems()) {
                collectedKeys.add(String(item.getKey().toCharArray()))
            }
        }

        if (allKeys.isNotEmpty()) {
            // Same loss check as onCreateFolderConfirmed: a nonzero count is logged and a
            // move-canceled toast is shown.
            val lossCount = DocumentManager.detachFileItems(input, allKeys)

            if (lossCount != 0) {
                try {
                    val bundle = Bundle()
                    bundle.putString("stringValue", "dev_DocumentlistLossChecker")
                    bundle.putInt("intValue", lossCount)
                    bundle.putString("osValue", "android")
                    AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                Toast.makeText(
                    this.getContext(),
                    R.string.msg_err_movefile_canceled,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        val gridListView: View? = this.recyclerView
        if (gridListView != null) {
            // The reload is posted to the grid, so it runs after the current message; with no grid
            // the folder isn't reloaded.
            gridListView.post {
                this@DocumentsFragment.updateItemView(currentFileKey, false)
            }
        }

        this.pendingMoveInfo = null
    }

    /**
     * Despite the name, duplicates every selected document beside its original. It shows a
     * progress dialog with a running count, then reloads the folder and hides the progress.
     */
    override fun onDocumentsLoaded() {
        val activity = this.requireActivity() as? MainActivity
        if (activity != null) {
            activity.showProgress(R.string.progressing_msg_duplicate, null)
        }

        val gridListView: View? = this.recyclerView
        if (gridListView != null) {
            gridListView.post {
                // The selection is copied when the posted block runs, so later selection changes
                // don't alter the loop.
                val selectedItems = ArrayList(this@DocumentsFragment.adapter?.getSelectedItems() ?: emptyList())
                val resultListener = object : ProcessingResultListener {
                    override fun onStart() {}

                    override fun onComplete() {
                        // Copies run on the IO dispatcher; every UI update is launched back onto
                        // the main dispatcher.
                        CoroutineScope(Dispatchers.IO).launch {
                            var parentKey: String? = null
                            // The total counts all selected items, folders included, but only
                            // documents are copied and counted. With 2 documents and 1 folder,
                            // progress reads 1 of 3, then 2 of 3.
                            val totalCount = selectedItems.size
                            var duplicatedCount = 0
                            for (fileItem in selectedItems.toList()) {
                                if (fileItem.isDocument()) {
                                    if (parentKey == null) {
                                        parentKey = fileItem.getParentRef()?.get()?.getKey()
                                    }
                                    // Items no longer found in DocumentManager are skipped and not
                                    // counted.
                                    val sourceItem = DocumentManager.findFileItem(fileItem.getKey(), true) ?: continue
                                    DocumentManager.duplicateFileItem(
                                        fileItem.getKey(),
                                        sourceItem.getParentRef()?.get()?.key
                                    )
                                    // The value is copied into doneCount so each progress launch
                                    // reports its own number; reading duplicatedCount inside the
                                    // lambda would pick up later increments.
                                    duplicatedCount++
                                    val doneCount = duplicatedCount
                                    // reports the running count as each copy finishes
                                    CoroutineScope(Dispatchers.Main).launch {
                                        val desc = String.format(
                                            DrawingResources.duplicateProgressFormat,
                                            doneCount,
                                            totalCount
                                        )
                                        val mainActivity = this@DocumentsFragment.getActivity() as? MainActivity
                                        mainActivity?.updateProgress(DrawingResources.duplicateProgressTitle, desc)
                                    }
                                }
                            }

                            // After the loop, the folder of the first copied document is shown
                            // (null if none was copied) and the progress is hidden.
                            CoroutineScope(Dispatchers.Main).launch {
                                if (this@DocumentsFragment.isSelectionMode) {
                                    this@DocumentsFragment.updateItemView(parentKey, false)
                                    this@DocumentsFragment.exitSelectionMode()
                                } else {
                                    this@DocumentsFragment.updateItemView(parentKey, false)
                                }

                                val mainActivity = this@DocumentsFragment.getActivity() as? MainActivity
                                if (mainActivity != null) {
                                    mainActivity.hideProgress()
                                }
                            }
                        }
                    }

                    override fun onDismiss() {}
                }
                resultListener.onComplete()
            }
        }
    }

    /**
     * Inflates without attaching to the container; bindViews later finds the child views through
     * getView.
     */
    override fun onCreateView(
        inflater: LayoutInflater, parentContainer: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.filem_fragment_documents,
            parentContainer,
            false
        )
    }

    /**
     * Wires the toolbar buttons and loads the current folder. recyclerView is assigned first
     * because updateItemView uses it for the column layout.
     */
    override fun bindViews() {
        this.recyclerView = this.getView()?.findViewById<GridListRecyclerView>(R.id.recyclerview_filelist)

        val gridListToggleButton = this.getView()?.findViewById<ImageButton>(R.id.id_btn_gridlist_toggle)
        gridListToggleButton?.setOnClickListener { this.toggleGridListMode() }

        val sortButton = this.getView()?.findViewById<ImageButton>(R.id.id_btn_sort)
        sortButton?.setOnClickListener { this.showSortPopup() }

        val filterButton = this.getView()?.findViewById<Button>(R.id.id_filem_default_filter)
        if (filterButton != null) {
            filterButton.setOnClickListener { this.showFilterPopup(filterButton) }
        }

        this.updateFilterButtonText()

        this.updateItemView(currentFileKey, false)
    }

    /** Switches the library between grid and list and keeps the choice. */
    fun toggleGridListMode() {
        val settings = AppSettings.documentSettings
        // Grid switches to list; any other mode switches to grid.
        val newMode = if (settings.documentViewMode == ViewType.VIEWTYPE_GRID) ViewType.VIEWTYPE_LIST else ViewType.VIEWTYPE_GRID
        settings.setDocumentViewMode(newMode)
        this.recyclerView?.setGridViewType(newMode, true)
        this.adapter?.notifyDataSetChanged()
    }

    /** The sort balloon under the sort button; a chosen order is saved and the list refreshed. */
    fun showSortPopup() {
        val sortButton = this.getView()?.findViewById<View>(R.id.id_btn_sort) ?: return
        val rect = Rect()
        sortButton.getGlobalVisibleRect(rect)
        rect.offset(0, -ViewMetrics.topInset)
        val activity = this.getActivity() as? MainActivity ?: return
        val sortLayout = activity.getBallonPopupView(R.layout.ballon_filem_docs_sort_layout) as? SortFilterBallonLayout ?: return
        // The popup holds the fragment through a weak reference, so the popup doesn't keep the
        // fragment reachable.
        sortLayout.setSortFilterListener(WeakReference(this))
        val size = SizeF(resources.getDimension(R.dimen.docs_sort_ballon_width), resources.getDimension(R.dimen.docs_sort_ballon_height))
        activity.showBallonPopup(rect, size, sortLayout)
    }

    /** The content-type filter balloon under [filterButton] (all, PDFs, notes). */
    fun showFilterPopup(filterButton: Button) {
        ClickActionListener(filterButton, 2, this).onClick(filterButton)
    }

    /**
     * Removes an item from the list; with purge it is also removed from the trash and a sync event
     * is sent. The item is looked up first so its parent is still known after removal.
     */
    fun deleteFileItem(fileItemKey: String, purge: Boolean) {
        val item = DocumentManager.findFileItem(fileItemKey, true) ?: return

        val deleted = DocumentManager.removeFileItem(fileItemKey, true)
        if (purge) {
            DocumentManager.removeTrashItem(fileItemKey)
        }

        // The folder is reloaded only if removeFileItem reports success.
        if (deleted) {
            this.updateItemView(item.getParentRef()?.get()?.key, false)
            if (purge) {
                CoroutineScope(Dispatchers.Main).launch {
                    val syncListener = this@DocumentsFragment.getContext() as? SyncEventListener
                    syncListener?.onSyncEvent("doc fragment_popup_delDoc", false, null)
                }
            }
        }
    }

    /**
     * Returns to lastFileKey. If that equals the folder still shown, it goes to that folder's
     * parent instead, or to null if the folder or its parent isn't found. Does nothing when no
     * folder is current.
     */
    fun restoreLastFolder() {
        val folderKey = currentFileKey ?: return

        val folder = DocumentManager.findFileItem(folderKey, true)
        if (currentFileKey == lastFileKey) {
            var parentKey: String? = null
            if (folder?.getParentRef()?.get()?.key != null) {
                parentKey = folder.parentRef?.get()?.key
            }
            lastFileKey = parentKey
        }

        this.updateItemView(lastFileKey, false)
    }

    fun exportFilesAsPdf(fileItemKeys: List<String>, resultListener: ProcessingResultListener?) {
        val activity = this.getActivity() as? MainActivity ?: return

        for (fileKey in fileItemKeys) {
            val documentInfo = DocumentManager.findFileItem(fileKey, true)?.getDocumentInfo()
            if (documentInfo != null) {
                val policy = CopyrightPolicy.getPolicy(documentInfo.contentId)
                if (policy != null && policy.isProtected) {
                    return
                }
            }
        }

        // An empty list completes at once without showing the sheet.
        if (fileItemKeys.size == 0) {
            resultListener?.onComplete()
            return
        }

        val exportLayout = activity.getSlideUpView(R.layout.pdf_export_opt) as? PDFExportOptionLayout
        if (exportLayout != null) {
            exportLayout.setSlideActionController(activity.slideUpContainer)
            exportLayout.setCompletionListener(PdfExportCallback(resultListener, activity, fileItemKeys))
            activity.slideUpContainer?.setContentContainerBackgroundResource(R.color.colorTransparent)
            activity.slideUpContainer?.setSlideUpUIStatusListener(SlideUpEventHandler(activity))
            activity.showSlideUpView(exportLayout, false)
        }
    }

    /**
     * Opens the folder export sheet with an optional suggested name, for keys such as those built
     * by collectFileKeys.
     */
    fun exportFolder(fileItemKeys: ArrayList<String>, folderName: String?, resultListener: ProcessingResultListener?) {
        val activity = this.getActivity() as? MainActivity ?: return

        val exportLayout = activity.getSlideUpView(R.layout.modal_popup_folder_export)
                as? FolderExportPopupLayout ?: return

        activity.slideUpContainer?.setContentContainerBackgroundResource(R.color.colorTransparent)
        activity.slideUpContainer?.setSlideUpUIStatusListener(FolderExportSlideUpHandler(activity))
        exportLayout.setFileName(folderName)

        // export is only possible when the selection holds at least one document
        var descriptionRes = R.string.folder_export_desc_dont_export
        // The first document found enables the export button and switches the description; a
        // selection of folders only keeps the don't-export text.
        for (fileKey in fileItemKeys) {
            val item = DocumentManager.findFileItem(fileKey, true)
            if (item != null && item.isDocument()) {
                exportLayout.exportButton?.setEnabled(true)
                descriptionRes = R.string.folder_export_desc
                break
            }
        }
        exportLayout.descriptionView?.setText(exportLayout.getContext().getString(descriptionRes))

        exportLayout.setSlideActionController(activity.slideUpContainer)
        exportLayout.setFolderExportLayoutListener(FolderExportCallback(resultListener, activity, fileItemKeys))
        activity.showSlideUpView(exportLayout, false)
    }

    /**
     * Any filter other than PDFs or notes shows the all-items label.
     */
    fun updateFilterButtonText() {
        val filterButton = this.getView()?.findViewById<Button>(R.id.id_filem_default_filter)

        val textRes = when (AppSettings.documentSettings.getFilter()) {
            DocumentFilter.PDFS -> R.string.files_filter_pdfs
            DocumentFilter.NOTES -> R.string.files_filter_notes
            else -> R.string.files_filter_all
        }

        filterButton?.setText(textRes)
    }

    /**
     * Loads a folder into the adapter. It sets the shared currentFileKey, asks DocumentManager for
     * that folder's items (a null key passes a null folder) and refreshes. Unless
     * skipDelayedUpdate is true, a second full refresh is posted 1000 ms later.
     */
    fun updateItemView(folderKey: String?, skipDelayedUpdate: Boolean) {
        currentFileKey = folderKey

        if (this.adapter != null) {
            // A key that no longer resolves also passes null to getFragmentDocuments.
            val folder = if (folderKey == null) null else DocumentManager.findFileItem(folderKey, true)
            val items = DocumentManager.getFragmentDocuments(folder)
            this.adapter!!.setItems(items)
        }

        if (!skipDelayedUpdate) {
            val fileItemAdapter = this.adapter
            if (fileItemAdapter != null) {
                fileItemAdapter.attachedView?.postDelayed({ fileItemAdapter.notifyDataSetChanged() }, 1000L)
            }
        }

        this.adapter?.notifyDataSetChanged()

        // Column layout is recomputed from the current width after the data changes, and the
        // toolbar is refreshed along with it, with the folder's title and parent-folder button.
        CoroutineScope(Dispatchers.Main).launch {
            val gridListView = this@DocumentsFragment.recyclerView
            if (gridListView != null) {
                gridListView.updateColumns(gridListView.getWidth(), false)
            }

            this@DocumentsFragment.listener?.start()
        }
    }

    /**
     * Deletes without purging, so the item is not removed from the trash.
     */
    override fun popupDelete(fileItemKey: String) {
        this.deleteFileItem(fileItemKey, false)
    }

    /**
     * Despite the name, starts a move of this single item. It is stored with the current folder in
     * pendingMoveInfo, and the move layout opens.
     */
    override fun onDelete(fileItemKey: String) {
        val allKeys = ArrayList<String>()
        allKeys.add(String(fileItemKey.toCharArray()))

        val moveInfo = SearchState()
        this.pendingMoveInfo = moveInfo
        moveInfo.isActive = false
        moveInfo.folderKey = currentFileKey?.let { String(it.toCharArray()) }
        this.pendingMoveInfo?.itemKeys = allKeys
        this.pendingMoveInfo?.callback = this

        if (this.pendingMoveInfo != null) {
            val mainActivity = this.requireActivity() as? MainActivity
            mainActivity?.showMoveFileLayout(this.pendingMoveInfo!!)
        }
    }

    /** The item popup's delete button reports here: the item goes to the trash. */
    override fun onShare(fileItemKey: String) {
        popupDelete(fileItemKey)
    }

    /**
     * Despite the name, exports. True opens the folder export for the item and all its descendants
     * under its name; false opens the PDF export for this key alone. Neither path passes a result
     * listener.
     */
    override fun onFavoriteChanged(fileItemKey: String, isEnabled: Boolean) {
        if (isEnabled) {
            val file = DocumentManager.findFileItem(fileItemKey, true)

            val collectedKeys: ArrayList<String>
            if (file == null) {
                // An unknown key is still exported, as a lone key with no suggested name.
                collectedKeys = arrayListOf(fileItemKey)
            } else {
                val folderItems: MutableList<FileItem> = mutableListOf(file)
                collectedKeys = ArrayList()
                collectFileKeys(collectedKeys, folderItems)
            }

            this.exportFolder(collectedKeys, file?.getName(), null)
        } else {
            this.exportFilesAsPdf(listOf(fileItemKey), null)
        }
    }

    /**
     * Despite the name, duplicates the item into its own folder behind a progress dialog, then
     * reloads that folder.
     */
    override fun onOpenInNewTab(fileItemKey: String) {
        val activity = this.requireActivity() as? MainActivity
        if (activity != null) {
            activity.showProgress(R.string.progressing_msg_duplicate, null)
        }

        val gridListView: View? = this.recyclerView
        if (gridListView != null) {
            gridListView.post {
                // If the item has disappeared by the time the posted block runs, nothing further
                // happens.
                val sourceItem = DocumentManager.findFileItem(fileItemKey, true) ?: return@post
                val resultListener = object : ProcessingResultListener {
                    override fun onStart() {}

                    override fun onComplete() {
                        val parentKey = sourceItem.getParentRef()?.get()?.key
                        if (DocumentManager.duplicateFileItem(fileItemKey, parentKey)) {
                            // The lookup uses the original key, so the folder reloaded is the
                            // original's parent.
                            val duplicatedItem = DocumentManager.findFileItem(fileItemKey, true)
                            if (duplicatedItem != null) {
                                this@DocumentsFragment.updateItemView(
                                    duplicatedItem.parentRef?.get()?.key,
                                    false
                                )
                            }

                            val mainActivity = this@DocumentsFragment.requireActivity() as? MainActivity
                            if (mainActivity != null) {
                                mainActivity.hideProgress()
                            }
                        }
                    }

                    override fun onDismiss() {}
                }
                resultListener.onComplete()
            }
        }
    }

    /**
     * Notes and popup notes open the note editor, folders open the folder editor, and other files
     * open the file edit layout. The activity is taken from the context.
     */
    override fun onRename(fileItemKey: String) {
        val file = DocumentManager.findFileItem(fileItemKey, true) ?: return

        if (!file.isNote() && !file.isPopupNote()) {
            if (file.isDirectory()) {
                val activity = this.getContext() as? MainActivity
                if (activity != null) {
                    activity.showFolderEditor(fileItemKey)
                }
            } else {
                val activity = this.getContext() as? MainActivity
                if (activity != null) {
                    activity.showEditFileLayout(fileItemKey)
                }
            }
        } else {
            val activity = this.getContext() as? MainActivity
            if (activity != null) {
                activity.showNoteEditLayout(fileItemKey, false)
            }
        }
    }

    override fun onSearchStart() {
        val activity = this.requireActivity() as? MainActivity
        if (activity != null) {
            val resultListener = PendingResultListener()
            resultListener.onCancel()
        }
    }

    /**
     * Duplicates the selected [items] beside their originals once the copyright caution was
     * answered (CopyrightActionTask), then shows the folder of the first one and leaves selection.
     */
    class DuplicateSelectedCallback(
        private val items: ArrayList<FileItem>,
        private val fragment: DocumentsFragment
    ) : ProcessingResultListener {
        override fun onStart() {}

        /**
         * Folders and items no longer in DocumentManager are skipped, so with no documents
         * selected updateItemView receives null.
         */
        override fun onComplete() {
            var parentKey: String? = null
            for (item in items) {
                if (!item.isDocument()) continue
                val source = DocumentManager.findFileItem(item.getKey(), true) ?: continue
                val folderKey = source.getParentRef()?.get()?.key
                if (parentKey == null) parentKey = folderKey
                DocumentManager.duplicateFileItem(item.getKey(), folderKey)
            }
            fragment.updateItemView(parentKey, false)
            if (fragment.isSelectionMode) fragment.exitSelectionMode()
        }

        override fun onDismiss() {}
    }

    companion object {
        /**
         * Folder shown on screen. It is static, so every instance and the static helpers share it;
         * updateItemView writes it.
         */
        @JvmField
        var currentFileKey: String? = null

        /**
         * Folder that restoreLastFolder returns to; it starts at the default folder key from
         * DrawingResources.
         */
        @JvmField
        var lastFileKey: String? = DrawingResources.defaultFolderKey

        /**
         * Depth-first: each item's key is added before its children's keys. Example: folder F
         * holding d1 and subfolder S with d2 gives F, d1, S, d2. An item listed alongside its own
         * folder is added twice.
         */
        @JvmStatic
        fun collectFileKeys(fileKeys: ArrayList<String>, items: List<FileItem>) {
            for (item in items) {
                fileKeys.add(item.getKey())
                if (item.isDirectory()) {
                    val children = item.getChildren()
                    if (!children.isNullOrEmpty()) {
                        collectFileKeys(fileKeys, children)
                    }
                }
            }
        }
    }
}
