/*
 * Base fragment for a document grid. Once the view exists, it binds the RecyclerView and then
 * builds an adapter, a selection manager and a touch handler that all share that adapter. The
 * selection manager reports drag ranges through a callback that writes selection flags into the
 * adapter, and the touch handler sends drag scrolling back to this fragment. Select-all and
 * sync-key updates act on the adapter built here and do nothing while it is null.
 */
package app.documents

import androidx.collection.ArraySet
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import app.callback.BaseFileFragment
import app.callbacks2.ProcessingResultListener
import app.callbacks2.ViewType
import app.dispatch2.OffsetRunnable
import app.drawing.model.DropAction
import app.drawing.model.DropOutcome
import app.fileitem.FileItem
import app.pdf.settings.AppSettings
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.GridListRecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseDocumentsFragment : BaseFileFragment(), DocsGridListItemAdapter.Listener,
    DocsDragHandler.DragSelectListener {

    /**
     * Bound in bindViews; it stays null if the view has no such id, and setupRecyclerView then
     * builds nothing.
     */
    var recyclerView: GridListRecyclerView? = null
    var layoutManager: GridLayoutManager? = null
    @JvmField
    var adapter: DocsGridListItemAdapter? = null

    /**
     * Set in setupRecyclerView together with selectionHelper, which this handler holds for drag
     * selection.
     */
    var touchListener: DocsDragHandler? = null
    var selectionHelper: SelectionManager? = null

    /** The grid's touch handler, which also carries a drag and drop of the selected items. */
    val dragHelper: DocsDragHandler? get() = touchListener

    final override fun onSelectAll() {
        // Acts as a toggle: with one or more items selected it clears every selection, otherwise
        // it selects all.
        adapter?.selectAll(if (adapter?.countSelected() ?: 0 > 0) false else true)
    }

    final override fun onSyncingDocKeysChanged(syncingDocKeys: ArraySet<String>) {
        CoroutineScope(Dispatchers.Main).launch {
            val firstVisibleItemPosition = layoutManager?.findFirstVisibleItemPosition()
            val lastVisibleItemPosition = layoutManager?.findLastVisibleItemPosition()
            if (firstVisibleItemPosition != null && lastVisibleItemPosition != null) {
                // The new keys are stored first, then only holders in the visible range are
                // refreshed; rows off screen are not touched here.
                adapter?.markedKeys = syncingDocKeys
                for (i in firstVisibleItemPosition..lastVisibleItemPosition) {
                    val holder = recyclerView?.findViewHolderForLayoutPosition(i)
                    if (holder != null) {
                        adapter?.setThumbnailSelected(holder as? DocsGridListItemAdapter.DocumentViewHolder, true)
                    }
                }
            } else {
                // Without a layout manager there are no positions to refresh, so the marked keys
                // are just cleared.
                adapter?.markedKeys = emptySet()
            }
        }
    }

    final override fun onProgressUpdated(firstValue: Int, secondValue: Int) {
        // For example, 10 and 4 give an offset of 6, which is handed to OffsetRunnable on the
        // view's queue; with no view, nothing is posted.
        val delta = firstValue - secondValue
        view?.post(OffsetRunnable(delta, 1, this))
    }


    /**
     * Get the type of layout
     */
    open fun getDocumentProvider(): ViewType {
        return AppSettings.documentSettings.documentViewMode

    }

    fun setupRecyclerView() {
        // Needs bindViews to have run first; with no list view, it returns without building
        // anything.
        recyclerView ?: return

        try {

            layoutManager = GridLayoutManager(context, 1)
            // The adapter must exist before the callbacks below, which reach it with !! and would
            // throw if it were null.
            adapter = DocsGridListItemAdapter(
                requireContext(),
                false,
                false
            )

            adapter?.listener = this
            //  레이아웃 설정
            recyclerView?.setGridItemWidth(resources.getDimension(R.dimen.grid_item_width) + resources.getDimension(R.dimen.grid_item_margin))
            recyclerView?.layoutManager = layoutManager


            /**
             *   Selection Helper 선택 매니저 이벤트 리스너 생성 시작
             */
            // 드래그시, Custom Selection 매니저가 드래그시 선택 아이템 변경시 어댑터에 선택/해제 여부 알림하는 콜백
            val defaultCallBack = object : SelectionManager.SelectionCallback {
                override fun setSelectionRange(start: Int, end: Int, selected: Boolean) {
                    val adapterEx = adapter!!
                    // Both ends are inclusive: start 3 and end 6 mark four items, and a single
                    // range change of 6 - 3 + 1 = 4 is sent.
                    for (i in start..end) {
                        adapterEx.setSelected(i, selected)
                    }
                    // 모든 시작~끝 범위 아이템들 선택상태 변경 적용
                    adapterEx.notifyItemRangeChanged(start, end - start + 1)
                    listener?.reset()
                }

                // 드래그시, 선택된 현재 선택 아이템 리스트 리턴
                override fun getSelection(): ArrayList<FileItem> {
                    return adapter!!.selection
                }
            }
            // Custom 드래그시 영역선택 매니저. 콜백 정의 이벤트 리스너만.
            selectionHelper = SelectionManager(defaultCallBack).apply {
                mode = SelectionManager.SelectionMode.FirstItemDependent
            }

            // RecyclerView 에 OnTouchListener 연결함
            touchListener = DocsDragHandler().apply {
                selectionManager = selectionHelper
                // Inside apply, the bare name adapter is the handler's own property, so the
                // fragment's adapter is named explicitly.
                adapter = this@BaseDocumentsFragment.adapter
                listener = this@BaseDocumentsFragment
                // The handler is added as an item touch listener only after its selection manager,
                // adapter and listener are set.
                this@BaseDocumentsFragment.recyclerView?.addOnItemTouchListener(this)
            }

            /**
             *   Selection Helper 선택 매니저 이벤트 리스너 생성 끝
             */
            recyclerView?.adapter = adapter
            recyclerView?.setGridViewType(getDocumentProvider(), false)
            requireView().post { setupFastScrollerThumb() }
            onFabStateRefreshed()


        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure is logged and the whole setup is retried after 300 ms; if the view is
            // gone, nothing is posted and no retry happens.
            view?.postDelayed({ setupRecyclerView() }, 300)
        }
    }

    /** A drag held near the grid's edge scrolls the grid. */
    override fun onDragScroll(dy: Int) {
        recyclerView?.scrollBy(0, dy)
    }

    /** Shows the list's scrollbar thumb once it is laid out, so a long library can be dragged through. */
    fun setupFastScrollerThumb() {
        val list = recyclerView ?: return
        list.isVerticalScrollBarEnabled = true
        list.isScrollbarFadingEnabled = true
    }

    // Returns false as soon as one selected item is a directory
    fun areSelectedItemsValid(): Boolean {
        // With no adapter the result is false; with nothing selected, the loop finds no directory
        // and the result is true.
        val adapter = adapter ?: return false
        for (i in adapter.selectedFlags.indices) {
            if (adapter.selectedFlags.getOrNull(i) ?: false) {
                val item = adapter.getItem(i, !adapter.editEnabled)
                if (item != null && item.isDirectory()) {
                    return false
                }
            }
        }
        return true
    }

    open fun bindViews() {
        recyclerView = view?.findViewById(R.id.recyclerview_filelist)
    }

    fun handleCopyrightCaution(
        copyrightCaustionLevel: DropOutcome,
        actionType: DropAction,
        u_: ProcessingResultListener?
    ) {
        // TOAST and TOAST_ONCE both show the same short toast and then complete; any other level
        // returns without calling u_.
        when (copyrightCaustionLevel) {
            DropOutcome.NONE -> {
                u_?.onComplete()
            }

            DropOutcome.TOAST -> {
                Toast.makeText(context, R.string.caustion_msg_copyright_toast, Toast.LENGTH_SHORT)
                    .show();
                u_?.onComplete()
            }

            DropOutcome.TOAST_ONCE -> {
                Toast.makeText(context, R.string.caustion_msg_copyright_toast, Toast.LENGTH_SHORT)
                    .show();
                u_?.onComplete()
            }

            else -> {}
        }
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binding comes before setup because setupRecyclerView returns early while recyclerView is
        // null.
        bindViews()
        setupRecyclerView()
    }
}
