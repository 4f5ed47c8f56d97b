/*
 * Shows the user's recently used or favourite documents and folders in one grid or list, choosing
 * the source by currentTab (0 for recent, 1 for favourites). onViewCreated builds the adapter and
 * recycler view and wires the tab and view-mode buttons, and loadItems then fills the adapter from
 * DocumentManager; refreshContent repeats that later once the adapter exists. A tap toggles
 * selection while isSelectionMode is on, opens a folder in DocumentsFragment, or tries to open a
 * document through MainActivity. Removing entries goes through cacheManager on the recent tab and
 * favoriteStore on the favourites tab.
 */
package app.processing.listener

import android.graphics.Rect
import android.os.Bundle
import android.util.SizeF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.ScreenTaskRunnable
import androidx.recyclerview.widget.GridLayoutManager
import app.callback.BaseFileFragment
import app.click.ClickDispatcher
import app.control.ViewMetrics
import app.document.core.DocumentManager
import app.document.popup.PopupActionListener
import app.dispatch2.OffsetRunnable
import app.documents.DocsGridListItemAdapter
import app.documents.DocumentsFragment
import app.documents.FileListActions
import app.fileitem.FileItem
import app.mainui.FragmentType
import app.pdf.settings.AppSettings
import com.amplifyframework.devmenu.SharedClickListener
import com.amplifyframework.devmenu.TargetClickListener
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.documents.DocsPageThumbnailImageView
import com.belvirix.flexcilnote.ui.GridListRecyclerView
import com.belvirix.flexcilnote.ui.ballonpopup.documentfragment.DocumentGridFileItemPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.documentfragment.DocumentGridFolderItemPopupLayout

class RecentFavoriteFragment : BaseFileFragment(), DocsGridListItemAdapter.Listener,
    PopupActionListener, FileListActions {

    /**
     * Only the recent tab has a constant; the favourites tab is compared against the literal 1
     * throughout this class.
     */
    companion object {
        const val TAB_RECENT = 0
    }

    /**
     * Selects the source loadItems reads: 0 for recent items, 1 for favourites; any other value
     * leaves the adapter's items unchanged.
     */
    var currentTab = TAB_RECENT
    /**
     * While true, item taps toggle selection instead of opening; it is set by onThumbnailClick and
     * not cleared anywhere in this class.
     */
    var isSelectionMode = false
    /**
     * Null until onViewCreated runs, so every use goes through a safe call.
     */
    private var recyclerView: GridListRecyclerView? = null
    /** The list view, for the relayout posted once the fragment's view is up. */
    val gridListView: GridListRecyclerView? get() = recyclerView
    var adapter: DocsGridListItemAdapter? = null
    /**
     * Created with one span; the real column count comes later from updateSpanCount and
     * updateColumns.
     */
    private var layoutManager: GridLayoutManager? = null

    override fun getStyleProvider(): FragmentType
        = FragmentType.FRAGMENT_RECENT_FAVORITE

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.filem_fragment_recentfavorite, container, false)
    }

    /**
     * The adapter and layout manager must be attached before setGridViewType and loadItems, which
     * work on the recycler view's adapter and width.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        layoutManager = GridLayoutManager(context, 1)
        adapter = DocsGridListItemAdapter(requireContext(), true)
        adapter?.listener = this
        recyclerView = view.findViewById<GridListRecyclerView>(R.id.recyclerview_recentFavoritefilelist)
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = layoutManager

        // Restores the grid-or-list mode saved in the app's document settings without animating
        // (false).
        recyclerView?.setGridViewType(AppSettings.documentSettings.recentFavoriteViewMode, false)

        this.view?.findViewById<ImageButton>(R.id.id_btn_gridlist_toggle)?.setOnClickListener(
            SharedClickListener(7, this)
        )
        this.view?.findViewById<Button>(R.id.id_recent_tabbtn)?.setOnClickListener(
            ClickDispatcher(9, this)
        )
        this.view?.findViewById<Button>(R.id.id_favorite_tabbtn)?.setOnClickListener(
            TargetClickListener(8, this)
        )

        // Tab highlighting is set before the first load so the selected button matches the items
        // shown.
        updateTabButtons()
        loadItems()

        // Posting runs the task only after the view has been laid out, when its width is known.
        requireView().post(ScreenTaskRunnable(15, this))

        loadItems()
    }

    /**
     * Does nothing before onViewCreated has created the adapter, so it is harmless to call early.
     */
    fun refreshContent() {
        if (adapter == null) return

        updateTabButtons()
        loadItems()

        listener?.start()
    }

    /**
     * Each call replaces the whole item list and redraws every row, then recomputes columns from
     * the current width, or from 0 if the list view is missing.
     */
    fun loadItems() {
        when (currentTab) {
            // The not-null assertion holds only after onViewCreated; refreshContent checks this
            // before calling.
            TAB_RECENT -> adapter!!.setItems(DocumentManager.getRecentItems())
            1 -> adapter!!.setItems(DocumentManager.getFavorites())
        }
        adapter?.notifyDataSetChanged()

        recyclerView?.updateSpanCount(recyclerView?.width ?: 0, false)
    }

    /**
     * Sets isSelected on exactly one of the two tab buttons when currentTab is 0 or 1.
     */
    fun updateTabButtons() {
        val recentButton = view?.findViewById<Button>(R.id.id_recent_tabbtn)
        val favoriteButton = view?.findViewById<Button>(R.id.id_favorite_tabbtn)
        recentButton?.isSelected = (currentTab == TAB_RECENT)
        favoriteButton?.isSelected = (currentTab == 1)
    }

    override fun onItemClick(fileItemKey: String) {
        // In selection mode a tap flips that row's selected state; an unknown key (null position)
        // changes nothing.
        if (isSelectionMode) {
            val position = adapter?.findPosition(fileItemKey)
            if (position != null) {
                val isSelected = adapter?.isSelected(position) ?: false
                adapter?.setSelected(position, !isSelected)
            }
            listener?.reset()
            return
        }

        val fileItem = DocumentManager.getFileItem(fileItemKey, true)

        // Folders cannot open here, so the activity switches to the documents screen and the tap
        // is replayed there; it stops if the new current fragment is not a DocumentsFragment.
        if (fileItem?.isDirectory() == true) {
            val activity = getActivity() as? MainActivity ?: return
            activity.showDocumentsFragment(true)

            val currentFragment = activity.currentFragment
            val recentFavoriteFragment = currentFragment as? DocumentsFragment ?: return

            recentFavoriteFragment.onFileItemClicked(fileItemKey)
            return
        }

        // tryOpen gives a success flag and an optional message; on failure the message is shown,
        // or a generic string when it is null.
        val openFileResult = DocumentManager.tryOpen(fileItemKey)
        if (!openFileResult.first) {
            openFileResult.second?.let { message: String ->
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            } ?: run {

                Toast.makeText(context, R.string.error_cant_open_file_key, Toast.LENGTH_SHORT).show()

            }
            return
        }

        val activity = getActivity() as? MainActivity ?: return

        // The callback redraws the list after opening, for example so the item's recent state
        // shows.
        activity.openDocument(fileItemKey, null) {
            this.adapter?.notifyDataSetChanged()
        }
    }

    override fun onThumbnailClick(view: DocsPageThumbnailImageView?, fileItemKey: String) {
        // Only the first such click switches modes; the delayed task on the adapter's anchor view
        // runs 1000 ms later while isAnimating is on.
        if (!isSelectionMode) {
            isSelectionMode = true
            adapter?.apply {
                anchorView?.postDelayed(ScreenTaskRunnable(13, this), 1000L)
                this.isAnimating = true
                notifyDataSetChanged()
            }
        }

        listener?.reset()
    }

    /**
     * Acts as a toggle: with 0 selected it selects all; with, say, 3 selected it passes false and
     * clears them.
     */
    override fun onSelectAll() {
        val selectedCount = adapter?.selectedCount ?: 0
        adapter?.selectAll(selectedCount <= 0)
    }

    /**
     * Removes each selected item from the list of the current tab: recent entries are marked and
     * flushed in the cache manager, favourites are unflagged and written to the favourite store.
     */
    override fun onEditModeChanged(isSelectionMode: Boolean) {
        val tab = currentTab

        if (tab == TAB_RECENT) {
            // With no adapter the method returns without changes.
            val selected = adapter?.selectedItems ?: return
            for (item in selected) {
                DocumentManager.cacheManager.markKey(item.fileKey)
                DocumentManager.cacheManager.flush()
                DocumentManager.cacheManager.listener?.onChanged()
            }
        } else if (tab == 1) {
            val selected2 = adapter?.selectedItems ?: return
            for (item2 in selected2) {
                item2.setFavorite(false)
                DocumentManager.favoriteStore.update(item2.fileKey)
            }
        }
    }

    override fun onProgressUpdated(current: Int, max: Int) {
        // For current 3 and max 10 the posted value is -7.
        val delta = current - max
        view?.post(OffsetRunnable(delta, 2, this))
    }

    override fun showItemPopup(view: View?, fileItemKey: String) {
        // The view's on-screen bounds are shifted up by the status bar height, e.g. a top of 300
        // with a 60-pixel bar becomes 240, placing the rect in the space below the bar.
        val visibleRect = Rect()
        view?.getGlobalVisibleRect(visibleRect)
        val statusBarHeight = ViewMetrics.statusBarHeight
        visibleRect.offset(0, -statusBarHeight)

        val fileItem = DocumentManager.getFileItem(fileItemKey, true)


        if (fileItem != null) {
            if (fileItem.isDocument()) {
                // Without a context both sides fall back to 0f; the first dimension is the balloon
                // width, the second its height.
                val cornerRadius = context?.resources?.getDimension(R.dimen.docitem_popupmenu_ballon_width) ?: 0f
                val overlapWidth = context?.resources?.getDimension(R.dimen.docitem_popupmenu_ballon_height) ?: 0f
                val balloonSize = SizeF(cornerRadius, overlapWidth)

                val popupLayoutGroup = (requireActivity() as? MainActivity)?.
                getBallonPopupView(R.layout.ballon_filem_docitem_more_layout)

                // If the activity returns no popup of the expected type, nothing is shown.
                val popupLayout = (popupLayoutGroup) as? DocumentGridFileItemPopupLayout ?: return
                popupLayout.setRecentFavoriate(true)
                val copyright = fileItem.document?.copyright
                popupLayout.updateButtonVisibility(copyright)
                popupLayout.setListener(this)
                popupLayout.setFileKey(fileItemKey)

                (requireActivity() as? MainActivity)?.showBallonPopup(
                    visibleRect,
                    balloonSize,
                    popupLayout
                )

            } else if (fileItem.isDirectory()) {
                // Folders share the width dimension with documents but use their own height.
                val popupWidth = context?.resources?.getDimension(R.dimen.docitem_popupmenu_ballon_width) ?: 0f
                val itemHeight = context?.resources?.getDimension(R.dimen.docfolderitem_popupmenu_ballon_height) ?: 0f

                val balloonSize = SizeF(popupWidth, itemHeight)

                val popupLayoutGroup = (requireActivity() as? MainActivity)?.
                getBallonPopupView(R.layout.ballon_filem_docfolderitem_more_layout)

                val popupLayout = (popupLayoutGroup) as? DocumentGridFolderItemPopupLayout ?: return
                popupLayout.setRecentFavoriate(true)
                popupLayout.updateButtonVisibility()
                popupLayout.setListener(this)
                popupLayout.setFileKey(fileItemKey)

                (requireActivity() as? MainActivity)?.showBallonPopup(
                    visibleRect,
                    balloonSize,
                    popupLayout
                )
            }
        }
    }

    override fun onDelete(fileItemKey: String) {

    }

    override fun onRename(fileItemKey: String) {

    }

    // Removes the item from the recent list or from the favorites, depending on the current tab
    override fun onShare(fileItemKey: String) {
        // The recent branch refreshes through the cache listener; the favourites branch also saves
        // the document state.
        if (currentTab == 0) {
            DocumentManager.cacheManager.markKey(fileItemKey)
            DocumentManager.cacheManager.flush()
            DocumentManager.cacheManager.listener?.onChanged()
        } else if (currentTab == 1) {
            val fileItem: FileItem? = DocumentManager.getFileItem(fileItemKey, true)
            // An unknown key leaves favourites unchanged and skips the reload.
            if (fileItem == null) {
                return
            }
            fileItem.setFavorite(false)
            DocumentManager.favoriteStore.update(fileItemKey)
            DocumentManager.saveState(false)
        }

        loadItems()
    }

    override fun onFavoriteChanged(fileItemKey: String, isFavoriteSelected: Boolean) {

    }


    override fun onOpenInNewTab(fileItemKey: String) {

    }

    override fun onItemFavoriteChanged(fileItemKey: String, isSelected: Boolean) {

    }

    override fun onFabStateRefreshed() {
        // The local copy lets the null check smart-cast for the call below.
        val adapter = this.adapter;
        if (adapter == null) return

        adapter.notifyDataSetChanged()
    }

    override fun onItemOpened(fileItemKey: String) {

    }

    // The grid adapter's events, routed to the handlers above: the more button, a long press on
    // a thumbnail and a tap.
    override fun onItemAction(view: View, action: String) = showItemPopup(view, action)

    override fun onThumbnailAction(thumbnailView: DocsPageThumbnailImageView, action: String) =
        onThumbnailClick(thumbnailView, action)

    override fun onFileOpened(fileUrl: String) = onItemClick(fileUrl)

    override fun onSelectChanged(action: String, selected: Boolean) {}

    /** Recent and favourite rows carry no recording flag, so no marker is shown. */
    override fun shouldShowMarker(item: FileItem): Boolean = false

    override fun onFileDeleted(deletedFileName: String) {}

    /** Lays the list's columns out for [width] (the side menu was opened or closed). */
    fun updateColumns(width: Int) {
        recyclerView?.updateColumns(width, true)
    }

    /**
     * The selection rule is left to DocumentManager so it matches the other file lists.
     */
    override fun canSelectItem(item: FileItem): Boolean {
        return DocumentManager.isSelectable(item)
    }

}
