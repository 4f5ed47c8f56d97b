/*
 * Shows the trashed documents in a grid or list, with an empty state, per-item menus and a
 * selection mode. onViewCreated builds the adapter with this fragment as its item-menu listener.
 * It then posts the first load and the listener start so they run after the view is attached.
 * Every load copies DocumentManager's trash list into the adapter. Selection mode is stored both
 * here and in the adapter, and setSelectionMode keeps the two in step. An item's menu balloon
 * routes delete confirmation through TrashDeleteListener.
 */
package app.trash

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Bundle
import android.util.SizeF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import app.callback.BaseFileFragment
import app.click.ClickDispatcher
import com.amplifyframework.devmenu.SharedClickListener
import app.pdf.settings.AppSettings
import app.control.ViewMetrics
import app.document.core.DocumentManager
import app.documents.FileListActions
import app.mainui.FragmentType
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.GridListRecyclerView
import com.belvirix.flexcilnote.ui.ballonpopup.trashfragment.TrashGridItemPopupLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TrashFragment : BaseFileFragment(), TrashAdapter.ItemMenuListener, FileListActions {
    override fun getStyleProvider(): FragmentType =
        FragmentType.FRAGMENT_TRASH

    var emptyView: View? = null
    var filterToolbar: RelativeLayout? = null
    var recyclerView: GridListRecyclerView? = null
    var layoutManager: GridLayoutManager? = null
    @JvmField
    var adapter: TrashAdapter? = null
    @JvmField
    var selectionMode = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.filem_fragment_trash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        emptyView = view.findViewById(R.id.id_empty_layout)
        filterToolbar = view.findViewById(R.id.files_filter_toolbar)

        // The grid starts with one span. updateData later recomputes the span count from the
        // recycler's width.
        layoutManager = GridLayoutManager(context, 1)

        adapter = TrashAdapter(requireContext())
        adapter?.listener = this

        recyclerView = view.findViewById<View>(R.id.recyclerview_trashfilelist) as? GridListRecyclerView
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = layoutManager
        recyclerView?.setGridViewType(AppSettings.documentSettings.trashViewMode, false)

        // The post defers the load until the view is attached. The toolbar listener starts only
        // after the adapter holds the items it depends on.
        requireView().post {
            loadItems()
            // The toolbar follows the loaded list (restore all and delete all need items).
            listener?.start()
        }

        val gridListToggleBtn: ImageButton? = view.findViewById<ImageButton>(R.id.id_btn_gridlist_toggle)
        gridListToggleBtn?.setOnClickListener { v -> onClickBtnGridList(v) }

        val sortBtn: ImageButton? = view.findViewById<ImageButton>(R.id.id_btn_sort)
        sortBtn?.setOnClickListener { v -> onClickBtnSort(v) }

        // Visibility is decided from DocumentManager.trashItems as it stands now, and the call
        // also loads items at once, ahead of the posted load.
        updateEmptyState()
    }

    fun loadItems() {
        val trashItems = DocumentManager.getTrashItemList()
        // The adapter is asserted non-null, so this must not run before onViewCreated has created
        // it.
        adapter!!.setTrashedItems(trashItems)
    }

    fun setSelectionMode(mode: Boolean) {
        // Returning early stops a repeated call from forcing a full rebind of every row.
        if (mode == selectionMode) {
            return
        }

        this.selectionMode = mode
        adapter?.let {
            it.selectionMode = mode
            it.notifyDataSetChanged()
        }
    }

    override fun toggleItemSelection(fileItemKey: String) {
        // Outside selection mode, the first toggle switches the mode on and then calls itself
        // once. The second pass sees selectionMode true and applies the toggle.
        if (!selectionMode) {
            setSelectionMode(true)
            toggleItemSelection(fileItemKey)
            return
        }

        adapter?.let {
            val index = it.items?.indexOfFirst { it.getItem().key == fileItemKey } ?: -1
            // getOrNull treats an index outside the range as unselected.
            val select = it.checkedStates.getOrNull(index) ?: false
            it.checkedStates[index] = !select
            it.notifyItemChanged(index)
        }

        listener?.reset()
    }

    companion object {
        const val DEFAULT_POSITION = 0
    }

    /** Switches between grid and list and saves the mode (the shared dispatcher's trash case). */
    fun onClickBtnGridList(v: View) = SharedClickListener(8, this).onClick(v)

    /** Opens the trash sort balloon at the sort button (the shared dispatcher's trash case). */
    fun onClickBtnSort(v: View) = ClickDispatcher(10, this).onClick(v)

    fun updateEmptyState() {
        // Visibility follows the manager's trash list, not the adapter's items. An empty trash
        // shows the empty view and hides the toolbar and the list.
        if (DocumentManager.trashItems.isNotEmpty()) {
            emptyView?.visibility = View.GONE
            filterToolbar?.visibility = View.VISIBLE
            recyclerView?.visibility = View.VISIBLE
        } else {
            emptyView?.visibility = View.VISIBLE
            filterToolbar?.visibility = View.GONE
            recyclerView?.visibility = View.GONE
        }

        loadItems()
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun updateData() {
        loadItems()
        adapter?.let { trashAdapter ->
            trashAdapter.containerView?.postDelayed({ trashAdapter.notifyDataSetChanged() }, 1000L)
        }
        adapter?.notifyDataSetChanged()

        // Re-layout the grid for the current width on the main thread
        CoroutineScope(Dispatchers.Main).launch {
            // Runs on the main thread to recompute the span count from the recycler's current
            // width.
            recyclerView?.let { it.updateSpanCount(it.width, false) }
        }
    }

    /** A new sort order (the sort balloon's refresh) reloads the trash in that order. */
    override fun onFabStateRefreshed() = updateData()

    /**
     * Selection is turned off first, then the listener is reset, then the empty state is
     * refreshed, which also reloads the items.
     */
    fun exitSelectionMode() {
        setSelectionMode(false)
        listener?.reset()
        updateEmptyState()
    }

    override fun showItemMenu(button: ImageButton?, key: String) {
        val anchorRect = Rect()
        button?.getGlobalVisibleRect(anchorRect)
        // The global rect is in screen coordinates. It is moved up by the status bar height before
        // it becomes the balloon anchor. With a null button it stays an empty rect at the origin.
        anchorRect.offset(0, -ViewMetrics.statusBarHeight)

        // A detached fragment has no context, so width and height fall back to 0.
        val width = context?.resources?.getDimension(R.dimen.docitem_popupmenu_ballon_width) ?: 0.0f
        val height = context?.resources?.getDimension(R.dimen.docitem_popupmenu_ballon_height) ?: 0.0f

        val size = SizeF(width, height)

        val activity = requireActivity() as? MainActivity
        activity?.let {
            val popuplayout = it.getBallonPopupView(R.layout.ballon_filem_trashitem_more_layout)
            // Only a TrashGridItemPopupLayout gets a listener and a key and is shown. Any other
            // view inflated from that layout is ignored.
            when (popuplayout) {
                is TrashGridItemPopupLayout -> {
                    popuplayout.listener = TrashDeleteListener(this)
                    popuplayout.fileKey = key
                    val activity = requireActivity() as? MainActivity
                    activity?.showBallonPopup(anchorRect, size, popuplayout)
                }
            }
        }
    }

    override fun onSelectAll() {
        val count = adapter?.selectedCount() ?: 0
        // Acts as a toggle. With nothing selected, or no adapter (count 0), every item is
        // selected. With, say, 3 selected, select is false and all are cleared.
        val select = count <= 0
        adapter?.setAllSelected(select)
    }

}
