/*
 * Shows the writing view's outlines as an indented tree list in a side panel, with swipe menus, a
 * long-press popup, add buttons and an empty-state layout, and keeps the list in step with outline
 * sync events. onViewCreated builds the adapter and wires every listener. It then registers
 * OutlineEventListener on the activity's outlineDataManager so sync callbacks can rebuild, rebind,
 * scroll or expand rows. Rename and delete both map a row position to a tree node's Outline and
 * hand the work to dialogs on WritingViewActivity. The popup listener and isTouchInside share one
 * rectangle taken from the most recent long press.
 */
package com.belvirix.flexcilnote.writingView.belradex.outline

import analytics.AnalyticsTracker
import android.annotation.SuppressLint
import android.graphics.PointF
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import bookmark.Outline
import app.ui.callbacks.ClickDispatcher
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.CustomRecyclerViewVerticalScrollbar
import app.control.ViewMetrics
import dispatch.SwipeMenuDispatcher
import app.dispatch.TaskRunnable
import drag.DragTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.writing.listeners.SyncStateListener
import app.writing.bookmark.MenuClickDispatcher
import app.share.OutlineListener
import app.belradex.BallonPopupMenuHandler
import app.belradex.DragListener
import app.belradex.SideFragmentBase
import app.template.ViewClickDispatcher
import tree.TreeNodes

class SideOutlineFragment : SideFragmentBase() {

    companion object {
        const val ANCHOR_INDEX: Int = 0
        const val INITIAL_INDEX: Int = 0
    }

    var noOutlinesLayout: ViewGroup? = null
    var outlineRecyclerView: OutlineRecyclerView? = null
    var layoutManager: GridLayoutManager? = null
    var outlineAdapter: OutlineAdapter? = null
    var scrollbar: CustomRecyclerViewVerticalScrollbar? = null
    var popupController: BallonPopupMenuHandler? = null
    /**
     * Read only by openOutlineEditor: its position becomes the sibling index for a new outline, or
     * null when nothing is selected.
     */
    var selectedOutline: DragTarget? = null

    /**
     * Created once with the fragment and handed to the recycler in onViewCreated, so every rebuild
     * of the list reuses the same creator.
     */
    val swipeMenuCreator: SwipeMenuDispatcher = SwipeMenuDispatcher(6, this)

    override fun hideContent() {
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun updateEmptyState() {
        // A null adapter counts as not empty, so before onViewCreated runs the list stays visible
        // and the empty layout hidden; itemCount 0 flips them.
        val isEmpty = outlineAdapter?.let { it.itemCount <= 0 } ?: false
        if (isEmpty) {
            noOutlinesLayout?.visibility = View.VISIBLE
            outlineRecyclerView?.visibility = View.GONE
        } else {
            noOutlinesLayout?.visibility = View.GONE
            outlineRecyclerView?.visibility = View.VISIBLE
        }
    }

    fun executeDeleteItem(position: Int, fromSwipe: Boolean) {
        // The launched block is queued on the main dispatcher, so the analytics logging below runs
        // first and runs even if the block later finds no node for the position.
        CoroutineScope(Dispatchers.Main).launch {
            val adapter = outlineAdapter ?: return@launch
            val node = adapter.tree.nodeAt(position) ?: return@launch
            val outline = node.data as? Outline ?: return@launch
            // requireContext throws if the fragment has been detached by the time the queued block
            // runs.
            val activity = requireContext() as? WritingViewActivity ?: return@launch
            // Only asks for confirmation; the removal is left to OutlineListener, which receives
            // the activity and the outline.
            activity.showConfirmDialog(
                titleRes = R.string.outline_remove_caustion_title,
                messageRes = R.string.outline_remove_caustion_msg,
                confirmRes = R.string.delete,
                confirmColor = activity.resources.getColor(R.color.colorTextDeleteRed, null),
                cancelRes = R.string.cancel,
                size = null,
                listener = OutlineListener(activity, outline)
            )
        }

        // Rename and delete log the same two event names, so the event records how the menu was
        // opened, not which action was chosen.
        val eventName = if (fromSwipe) "dev_SideBookOut_Slide" else "dev_SideBookOut_LongPress"
        // Analytics failures are caught and printed so they cannot interrupt the menu action.
        try {
            val bundle = Bundle()
            bundle.putString("stringValue", eventName)
            bundle.putString("osValue", "android")
            AnalyticsTracker.getAnalytics().logEvent("belvirix_dev_event", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun executeRenameMenu(position: Int, fromSwipe: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            val adapter = outlineAdapter ?: return@launch
            val node = adapter.tree.nodeAt(position) ?: return@launch
            val outline = node.data as? Outline ?: return@launch
            val activity = requireContext() as? WritingViewActivity ?: return@launch
            // Passes the existing outline with no parent key, sibling index or child flag, so the
            // dialog edits that entry in place.
            activity.showOutlineEditDialog(
                outline = outline,
                parentKey = null,
                siblingIndex = null,
                asChild = false,
                returnToTextReflow = false,
                returnToSearchPage = null
            )
        }

        val eventName = if (fromSwipe) "dev_SideBookOut_Slide" else "dev_SideBookOut_LongPress"
        try {
            val bundle = Bundle()
            bundle.putString("stringValue", eventName)
            bundle.putString("osValue", "android")
            AnalyticsTracker.getAnalytics().logEvent("belvirix_dev_event", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun openOutlineEditor() {
        // Uses the nullable context rather than requireContext, so a detached fragment returns
        // quietly instead of throwing.
        val activity = context as? WritingViewActivity ?: return
        val targetIndex = selectedOutline?.position
        // A null outline asks the dialog to create an entry rather than edit one.
        activity.showOutlineEditDialog(
            outline = null,
            parentKey = null,
            siblingIndex = targetIndex,
            asChild = false,
            returnToTextReflow = false,
            returnToSearchPage = null
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sidemenu_outline_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        noOutlinesLayout = view.findViewById<View>(R.id.id_none_outlines_layout) as? ViewGroup
        outlineRecyclerView = view.findViewById<View>(R.id.id_outlines_recyclerview) as? OutlineRecyclerView
        scrollbar = view.findViewById(R.id.id_outlines_recyclerview_scrollbar)

        // A one-column grid, so rows stack as a plain vertical list.
        layoutManager = GridLayoutManager(requireContext(), 1)

        outlineAdapter = OutlineAdapter(requireContext())
        outlineAdapter?.let { adapter ->
            adapter.indentWidth = (ViewMetrics.density * 14).toInt()
            // The tree is built before the adapter is attached, so the first layout already binds
            // real rows.
            adapter.rebuildTree()
        }

        outlineRecyclerView?.setLayoutManager(layoutManager)
        outlineRecyclerView?.setSwipeMenuCreator(swipeMenuCreator)
        outlineRecyclerView?.setOnItemMenuClickListener(MenuClickDispatcher(view, 1, this))
        outlineRecyclerView?.setAdapter(outlineAdapter)
        outlineAdapter?.recyclerView = outlineRecyclerView

        val popupListener: DragListener = object : DragListener {
            private var isPopupShowing = false
            private val tempRect = Rect()

            override fun onPopupHide() {
                popupController?.hide()
            }

            override fun isPopupShown(): Boolean = isPopupShowing

            override fun onPopupClosed() {
                popupController?.dismiss()
                isPopupShowing = false
            }

            override fun onLongPress(position: Int, itemView: View) {
                val recyclerViewRect = Rect()
                outlineRecyclerView?.getGlobalVisibleRect(recyclerViewRect)
                itemView.getGlobalVisibleRect(tempRect)
                // Converts the item's screen bounds into recycler-relative coordinates. With the
                // recycler at global (0,200) and the item at (0,260)-(300,320), the result is
                // (0,60)-(300,120).
                tempRect.offset(-recyclerViewRect.left, -recyclerViewRect.top)

                // A negative inset enlarges the rectangle by 6 dp on each side. At density 2.0 the
                // earlier example becomes (-12,48)-(312,132).
                val inset = -(6 * ViewMetrics.density).toInt()
                tempRect.inset(inset, inset)
                isPopupShowing = true

                val recyclerView = outlineRecyclerView ?: return
                val layoutManagerObj = recyclerView.layoutManager as? GridLayoutManager
                // findViewByPosition returns null for a row that is not laid out, and then no
                // popup is shown.
                val targetView = layoutManagerObj?.findViewByPosition(position) ?: return

                popupController?.show(
                    targetView = targetView,
                    onMenuSelected = { menuIndex ->
                        if (position >= 0) {
                            // Menu index 0 renames and 1 deletes, each after dismissing the popup;
                            // any other index, or a negative position, does nothing.
                            if (menuIndex == 0) {
                                popupController?.dismiss()
                                executeRenameMenu(position, false)
                                Unit
                            } else if (menuIndex == 1) {
                                popupController?.dismiss()
                                executeDeleteItem(position, false)
                            } else {
                                Unit
                            }
                        } else {
                            Unit
                        }
                    },
                    onDismiss = {
                        itemView.setBackgroundResource(0)
                        isPopupShowing = false
                    }
                )
            }

            // Tests against the enlarged rectangle from the last long press, so the point must be
            // relative to the recycler. Coordinates are truncated to whole pixels, and a null
            // point counts as outside.
            override fun isTouchInside(touchPoint: PointF?): Boolean {
                if (touchPoint == null) return false
                return if (tempRect.contains(touchPoint.x.toInt(), touchPoint.y.toInt())) {
                    true
                } else {
                    false
                }
            }
        }

        outlineRecyclerView?.setLongClickPopupListener(popupListener)
        scrollbar?.setRecyclerView(outlineRecyclerView)

        // The !! throws if the layout has no scrollbar view, so that view is required by this
        // layout.
        outlineRecyclerView?.addOnScrollListener(
            CustomRecyclerViewVerticalScrollbar.ScrollListener(scrollbar!!)
        )

        val addOutlineIcon = view.findViewById<View>(R.id.id_add_outline_icon)
        addOutlineIcon?.setOnClickListener(ViewClickDispatcher(7, this))

        val addOutlineButton = view.findViewById<View>(R.id.id_add_outline_btn)
        addOutlineButton?.setOnClickListener(ClickDispatcher(29, this))

        val activity = requireContext() as? WritingViewActivity
        // Assigning here replaces any listener registered earlier, so sync events reach this
        // fragment's current views.
        activity?.outlineDataManager?.pageRenderer = OutlineEventListener()

        // Run after the tree is built so the first frame shows the right layout.
        updateEmptyState()
    }

    inner class OutlineEventListener : SyncStateListener {
        override fun onSyncStart() {
        }

        override fun onSyncItem(outlineKey: String) {
            // Moves the list to the row for that key without rebuilding the tree.
            outlineRecyclerView?.scrollToOutline(outlineKey)
        }

        override fun onSyncError(addedOutlineKey: String) {
            outlineAdapter?.rebuildTree()
            outlineAdapter?.notifyDataSetChanged()
            updateEmptyState()
            // Posted to the view's queue, so it runs after the rebuild and data-set notification
            // above have been processed.
            view?.post(TaskRunnable(this@SideOutlineFragment, 11, addedOutlineKey))
        }

        override fun onSyncDone() {
            // A full rebuild and refresh, followed by the empty-state check in case the last
            // outline was removed or the first one added.
            outlineAdapter?.rebuildTree()
            outlineAdapter?.notifyDataSetChanged()
            updateEmptyState()
        }

        override fun onSyncConflict(outlineKey: String) {
            // Resolves key to Outline in the page list, then to a tree node, then to a row index.
            // Any missing step returns without change, and an index of -1 is dropped, so only a
            // visible row is rebound.
            val adapter = outlineRecyclerView?.originAdapter as? OutlineAdapter ?: return
            val activity = outlineRecyclerView?.context as? WritingViewActivity ?: return
            val pageList = activity.outlineDataManager?.getPageList() ?: return
            val outline = Outline.OutlineUtil.findByKey(outlineKey, pageList) ?: return
            val node = TreeNodes.findNode(outline, adapter.tree.nodes)
            val nodeIndex = node?.let { adapter.tree.indexOfNode(it).takeIf { idx -> idx >= 0 } }
            if (nodeIndex != null) {
                outlineRecyclerView?.adapter?.notifyItemChanged(nodeIndex)
            }
        }

        override fun onSyncSkip(parentExpandKey: String) {
            val adapter = outlineRecyclerView?.originAdapter as? OutlineAdapter ?: return
            val activity = outlineRecyclerView?.context as? WritingViewActivity ?: return
            val pageList = activity.outlineDataManager?.getPageList() ?: return
            val outline = Outline.OutlineUtil.findByKey(parentExpandKey, pageList) ?: return
            val node = TreeNodes.findNode(outline, adapter.tree.nodes) ?: return
            // An already expanded node returns at once, without checking whether its ancestors are
            // expanded.
            if (node.expanded) return

            // Collect the node and its ancestors (at most 64 levels), then expand from the root down
            val pathToRoot = mutableListOf<TreeNodes.TreeNode>()
            pathToRoot.add(node)
            var parent = node.parent
            var depth = 0
            // The cap stops the walk after 64 ancestors, so the path holds at most 65 nodes even
            // if a parent chain loops.
            while (parent != null && depth < 64) {
                pathToRoot.add(parent)
                depth++
                parent = parent.parent
            }

            // Reversed so the outermost ancestor opens first. For a path [C, B, A], A is expanded,
            // then B, then C, so each parent is open before its child is expanded.
            for (pathNode in pathToRoot.reversed()) {
                if (!pathNode.expanded) {
                    adapter.tree.expandNode(pathNode)
                }
            }
        }
    }
}
