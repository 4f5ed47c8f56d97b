/*
 * Shows a document's outline as an expandable tree list in the side menu. rebuildTree reads the
 * page list from the hosting activity's documentState and turns it into a TreeNodes tree through
 * the recursive buildTree. bindContent then fills each row with the outline's name and a one-based
 * page number resolved from its link. viewMap, selectedPair and selectedPosition together hold the
 * row highlight: the tree listener paints and records rows, highlightSelected unpaints the old
 * one, and bindContent repaints a rebound row. Each row reports its taps and long presses through
 * listeners built from the adapter and its holder.
 */
package com.belvirix.flexcilnote.writingView.belradex.outline

import android.annotation.SuppressLint
import android.content.Context
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import bookmark.Outline
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import app.ui.drag.OutlineDefaultLongClickListener
import app.ui.drag.OutlineItemLongClickListener
import graphics.BitmapUtils
import app.listeners2.ItemClickListener
import app.drawing.model.GotoItemType
import app.popup.listener.DispatchTouchListener
import tree.TreeNodes
import androidx.recyclerview.widget.RecyclerView
import tree.TreeRecyclerAdapter

class OutlineAdapter(val context : Context) : TreeRecyclerAdapter<OutlineAdapter.OutlineViewHolder>(false) {
    companion object{
        const val ZERO_INDEX = 0
        /**
         * Adds the outline under parent, where null makes it a root, then recurses depth-first
         * into each child, so a subtree keeps the order of getChildren().
         */
        fun buildTree(tree: TreeNodes, parent: TreeNodes.TreeNode?, outline: Outline) {

            val node = tree.addNode(parent, outline)
            for (child in outline.getChildren()) {
                buildTree(tree, node, child)
            }
        }

        /**
         * Puts each collapsed, matched node that has children into nodesToExpand and descends only
         * through such nodes; a node that is not an Outline, is unmatched, already expanded or
         * childless ends the descent there.
         */
        fun collectMatching(
            node: TreeNodes.TreeNode,
            currentMatches: ArrayList<Any?>,
            nodesToExpand: ArrayList<TreeNodes.TreeNode>
        ) {
            val outline = node.data as? Outline ?: return

            if (currentMatches.contains(outline.getKey())) {
                val childCount = node.countChildren()

                if (!node.expanded && childCount > 0) {
                    nodesToExpand.add(node)

                    for (i in 0 until childCount) {
                        node.childAt(i)?.let {
                            collectMatching(it, currentMatches, nodesToExpand)
                        }
                    }
                }
            }
        }

    }
    init {
        // The expand and collapse icons are turned into bitmaps once per adapter and handed to the
        // base class.
        val customExpandToBitmap =
            BitmapUtils.toBitmap(context.resources.getDrawable(R.drawable.ic_treeadapter_expand, null))
        val customCollapseToBitmap =
            BitmapUtils.toBitmap(context.resources.getDrawable(R.drawable.ic_treeadapter_collapse, null))
        expandBitmap = customExpandToBitmap
        collapseBitmap = customCollapseToBitmap

        // onExpand first unpaints the previously highlighted row, then paints the row last bound
        // at that position and records it; if no view was bound there, selectedPair keeps its old
        // value. onCollapse only records the position, which bindContent compares against
        // selectedPair.
        listener = object : TreeListener {
            override fun onExpand(integer: Int) {
                val view = viewMap[integer]
                highlightSelected(integer)
                view?.let {
                    it.setBackgroundResource(R.color.color_sidemenu_item_select_bg)
                    selectedPair = Pair(it, integer)
                }
            }

            override fun onCollapse(integer: Int) {
                selectedPosition = integer
            }
        }
        notifyWholeDataSet = true
    }

    var listener3: OnOutlineItemListener? = null

    /** The list showing this adapter; its rows report taps and long presses to it. */
    var recyclerView: OutlineRecyclerView? = null
        set(value) {
            field = value
            listener3 = value
        }
    var selectedPosition: Int? = null
    /**
     * Maps a position to the last row view bound at it. Entries are overwritten on rebind and
     * never removed, so one recycled view can sit under several positions.
     */
    val viewMap = ArrayMap<Int, View>()
    var selectedPair : Pair<View,Int>? = null

    inner class OutlineItemViewHolder @SuppressLint("ClickableViewAccessibility", "NotifyDataSetChanged") constructor(
        itemView: View
    ) : OutlineViewHolder(itemView) {

        var itemListener: OnOutlineItemListener? = null
        var itemTitle: String? = null
        val titleView = itemView.findViewById<View>(R.id.id_outline_title_textview) as? TextView
        val pageView = itemView.findViewById<View>(R.id.id_outline_title_pageview) as? TextView

        init {
            // Tap and long press go to the inner container; when it is a separate view, the whole
            // row also gets a long-press handler and a touch listener built from this holder.
            itemView.findViewById<View>(R.id.id_sidemenu_outline_grap_container)?.let { container ->
                container.setOnLongClickListener(OutlineItemLongClickListener(container, itemView, this, this@OutlineAdapter))
                container.setOnClickListener(ItemClickListener(1, this@OutlineAdapter, this, container))

                if (container != itemView) {
                    itemView.setOnLongClickListener(OutlineDefaultLongClickListener(this))
                    itemView.setOnTouchListener(DispatchTouchListener(1, this))
                }
            }
        }

        override fun recycle() {
            // Drops the listener so an unbound holder stops referring to the list until it is
            // bound again.
            itemListener = null
        }
    }

    open inner class OutlineViewHolder(itemView: View) : TreeViewHolder(itemView) {
        open fun recycle() {}
    }

    override fun getItemCount(): Int {
        return tree.nodes.size
    }

    override fun createContentHolder(group: ViewGroup?) : OutlineViewHolder {
        val view =
            LayoutInflater.from(group!!.context).inflate(R.layout.sidemenu_outline_listitem, group, true)

        return OutlineItemViewHolder(view)
    }

    /**
     * The background is reset first so a recycled row loses any old highlight. A page index of 4
     * shows "5"; a null or negative index leaves the page text empty. itemTitle holds the link
     * only for goto-type items and is null otherwise. An exception ends the filling of the row at
     * the step where it was thrown.
     */
    override fun bindContent(holder: OutlineViewHolder, index: Int) {
        val node = tree.nodeAt(index)
        if (holder is OutlineItemViewHolder) {
            val data = node.data as? Outline
            holder.itemView.setBackgroundResource(0)
            var itemTitle = ""
            val titleView = holder.titleView
            val pageView = holder.pageView
            if (data == null) {
                titleView?.text = "none"
                pageView?.text = ""
                holder.itemTitle = null
            } else {
                val fitGotoNote = data.actionType == GotoItemType.goto_.value

                try {
                    val link = data.getLink()
                    val documentState = (context as? WritingViewActivity)?.documentState
                    val oIndex = documentState?.getPageIndex(link)

                    titleView?.text = data.getName()
                    if (oIndex != null && oIndex >= ZERO_INDEX) {
                        pageView?.text = String.format("%d", oIndex + 1)
                    } else
                        pageView?.text = itemTitle
                    if (fitGotoNote) {
                        holder.itemTitle = data.getLink().toCharArray().let {
                            String(it)
                        }
                    } else{
                        holder.itemTitle = null
                    }
                } catch (e: Exception) {
                }
            }
            // The highlight is restored only when this index is the recorded collapse position and
            // also the position of the highlighted pair.
            if (selectedPosition != null && selectedPosition == index && selectedPosition == selectedPair?.second){
                holder.itemView.setBackgroundResource(R.color.color_sidemenu_item_select_bg)
            }
            viewMap[index] = holder.itemView
            holder.itemListener = listener3
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as? OutlineViewHolder)?.recycle()
    }

    /**
     * Interface for listening to outline item actions.
     */
    interface OnOutlineItemListener {
        fun onItemSelected(name: String?)
        fun onItemLongPress(position: Int, view: View): Boolean
    }

    /**
     * Builds one root per top-level outline in the page list. Without a WritingViewActivity or a
     * page list, the tree becomes empty. The whole tree is replaced.
     */
    fun rebuildTree() {
        val documentState = (context as? WritingViewActivity)?.documentState
        val treeBuild = TreeNodes()
        documentState?.getPageList()?.let { list ->
            for (b in list) {
                buildTree(treeBuild, null, b)
            }
        }
        tree = treeBuild
    }

    /**
     * Unpaints the previously highlighted row unless it was recorded at position i; selectedPair
     * itself is left unchanged.
     */
    fun highlightSelected(i: Int){
        if (selectedPair != null && selectedPair?.second == i) return
        selectedPair?.let {
            it.first.setBackgroundResource(0)
        }
    }
}
