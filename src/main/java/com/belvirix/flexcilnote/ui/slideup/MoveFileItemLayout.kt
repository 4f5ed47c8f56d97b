/*
 * Presents a folder tree for picking where items are moved to, and enables the move button only
 * when the picked entry is an allowed target. setMoveFileItemSrcInfo stores the SearchState and
 * builds a new TreeNodes from DocumentManager.fileItems under a root with no node. It disables the
 * query key and every result key, hands the tree to the FileTreeAdapter and selects the query key.
 * The adapter reports selection changes back through onSelectionChanged, which reads srcInfo, so
 * onFinishInflate must have created the adapter before a source is set. FolderEditCallback adds a
 * folder under the selected directory and rebuilds the tree the same way.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R
import app.control.DrawingResources
import app.control.ViewMetrics
import app.document.core.DocumentManager
import app.listener.SearchState
import app.listener.SelectionCallback
import app.documents.DocumentsFragment as FileManager
import tree.TreeNodes
import util.ListUtils
import kotlin.math.min

class MoveFileItemLayout : FrameLayout, SelectionCallback {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Created in onFinishInflate; until then every call that goes through it does nothing.
     */
    var adapter: FileTreeAdapter? = null
    /**
     * Read by onSelectionChanged and hasSelection; reloadItems and FolderEditCallback rebuild the
     * tree from it.
     */
    var srcInfo: SearchState? = null
    @JvmField var slideActionController: SlideActionController? = null

    private var contentsLayout: ViewGroup? = null
    private var srcTitleView: TextView? = null
    private var targetTitleView: TextView? = null
    private var moveButton: Button? = null
    private var addFolderButton: ImageButton? = null
    private var itemListRecyclerView: RecyclerView? = null
    private lateinit var layoutManager: GridLayoutManager

    /**
     * When srcInfo is active, only a collapsed document that is not the query key can be a target.
     * Otherwise a collapsed directory qualifies if it is not the query key and none of its
     * children is selected, and an expanded entry qualifies only if a query key exists. With
     * nothing selected the button is disabled and the title is left as it was.
     */
    override fun onSelectionChanged() {
        val selected = adapter?.getSelectedData()
        var enabled = false
        if (selected != null) {
            val srcInfo = this.srcInfo
            if (srcInfo != null && srcInfo.isActive) {
                enabled = !selected.expanded && selected.node != null && selected.node.isDocument() && srcInfo.query != selected.node.key
            } else {
                if (!selected.expanded) {
                    if (selected.node != null && selected.node.isDirectory()) {
                        enabled = srcInfo?.query != selected.node.key && !selected.isChildSelected
                    }
                } else {
                    enabled = srcInfo?.query != null
                }
            }
            // The root entry has no node, so choosing it shows the documents string.
            targetTitleView?.text = selected.node?.name ?: context.resources.getString(R.string.documents)
        }
        moveButton?.isEnabled = enabled
    }

    /**
     * True only for a source that is set and not active; setMoveFileItemSrcInfo asks the adapter's
     * listener2 this to decide whether documents go straight under the root.
     */
    override fun hasSelection(): Boolean {
        val srcInfo = this.srcInfo
        return srcInfo != null && !srcInfo.isActive
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        contentsLayout = findViewById<View>(R.id.id_contents_layout) as? ViewGroup?
        srcTitleView = findViewById<View>(R.id.id_move_item_srctitle) as? TextView?
        targetTitleView = findViewById<View>(R.id.id_move_item_target_title) as? TextView?
        // Cancel ends the pending move, move hands the chosen folder to it, add folder opens the
        // folder editor (the buttons' dispatcher cases).
        (findViewById<View>(R.id.id_move_item_cancelbtn) as? Button)?.setOnClickListener(app.editor.keyboard.ClickDispatcher(10, this))
        moveButton = findViewById<View>(R.id.id_move_item_movebtn) as? Button?
        moveButton?.setOnClickListener(app.click2.DelayedClickAction(7, this))
        addFolderButton = findViewById<View>(R.id.id_add_folder) as? ImageButton
        addFolderButton?.setOnClickListener(app.popup2.DeleteClickListener(this, 15))
        itemListRecyclerView = findViewById<View>(R.id.id_itemlist_recyclerview) as? RecyclerView?
        layoutManager = GridLayoutManager(context, 1)
        adapter = FileTreeAdapter(context, layoutManager, this)
        // 40 scaled by screen density, e.g. density 2.0 gives 80 pixels per level.
        adapter?.indentWidth = (40 * ViewMetrics.density).toInt()
        itemListRecyclerView?.apply {
            this.adapter = this@MoveFileItemLayout.adapter
            this.layoutManager = this@MoveFileItemLayout.layoutManager
        }
    }

    fun setMoveFileItemSrcInfo(srcInfo: SearchState) {
        this.srcInfo = srcInfo
        // Hidden in active mode, where onSelectionChanged accepts only documents as targets.
        if (srcInfo.isActive) {
            addFolderButton?.visibility = View.GONE
        } else {
            addFolderButton?.visibility = View.VISIBLE
        }
        // Formats the result count, 0 when there are no results.
        srcTitleView?.text = String.format(DrawingResources.moveItemSourceFormat, srcInfo.results?.size ?: 0)
        val disableStore = FileTreeAdapter.DisableInfoStore()
        var disableCurrentNode = false
        // The query key is disabled without its subfolders; with no query, the root itself is
        // disabled.
        srcInfo.query?.apply {
            disableStore.infos.add(FileTreeAdapter.DisableInfo(this, false))
        } ?: kotlin.run {
            disableCurrentNode = true
        }
        // Each result key is disabled together with its subfolders.
        srcInfo.results?.apply {
            this.forEach {
                disableStore.infos.add(FileTreeAdapter.DisableInfo(it, true))
            }
        }
        adapter?.apply {
            val hasMultiSelection = this.listener2?.hasSelection() ?: false
            val newTree = TreeNodes()
            val rootNode = newTree.addNode(null,
                FileTreeAdapter.TreeItemData(true, null, disableCurrentNode))
            val currentDir = ListUtils.toList(DocumentManager.fileItems)
            currentDir.forEach {
                val disableInfo = disableStore.findByKey(it.key)
                val disableNode = disableInfo != null
                // Without a selection, documents are listed directly under the root; otherwise
                // only directories are added, through addNodesRecursive.
                if (!hasMultiSelection && it.isDocument()) {
                    newTree.addNode(rootNode, FileTreeAdapter.TreeItemData(false, it, disableNode))
                } else {
                    if (it.isDirectory()) {
                        // The subtree flag is passed only for a matched entry whose info disables
                        // subfolders; a query-key match disables just that folder.
                        FileTreeAdapter.addNodesRecursive(newTree, rootNode, it, hasMultiSelection, disableNode && disableInfo?.disableSubDir ?: false, disableStore)
                    }
                }
            }
            // The root starts expanded so top-level entries show at once; the adapter's tree is
            // replaced whole on every call.
            newTree.expandNode(rootNode)
            tree = newTree
        }
        adapter?.selectByKey(srcInfo.query)
        adapter?.notifyDataSetChanged()
    }

    /** Rebuilds the tree from the current file list for the source already set; none set, nothing. */
    fun reloadItems() {
        srcInfo?.let { setMoveFileItemSrcInfo(it) }
    }

    fun setSlideActionController(controller: SlideActionController?) {
        slideActionController = controller
    }

    /**
     * Only outside the compact layout. With a 1600 by 2560 screen and a 50 status bar: the width
     * is min(1550, 2560) * 0.85 = 1317 and the minimum height is min(1550, 2510) * 0.95 = 1472.
     */
    fun updateLayoutSize() {
        if (!ViewMetrics.isCompactLayout()) {
            val minSide = min(ViewMetrics.screenSize.width - ViewMetrics.statusBarHeight, ViewMetrics.screenSize.height).toFloat()
            val width = (minSide * 0.85f).toInt()
            val minHeight = (min(ViewMetrics.screenSize.width - ViewMetrics.statusBarHeight, ViewMetrics.screenSize.height - ViewMetrics.statusBarHeight).toFloat() *
                    0.95f).toInt()
            contentsLayout?.layoutParams?.apply {
                this.width = width
            }
            contentsLayout?.minimumHeight = minHeight
        }
    }

    /** One entry of a move: a source folder ([isItem] false) or an item being moved. */
    class MoveItem(val key: String, val isItem: Boolean)

    /**
     * Receives the folder editor's result and creates the folder in the tree shown here.
     */
    class FolderEditCallback(private val layout: MoveFileItemLayout) : FolderEditLayout.FolderEditListener {

        override fun onCancel() {
        }

        override fun onConfirm(op: Int, name: String) {
            val node = layout.adapter?.getSelectedData()?.node
            // The parent is the selected directory; a document, the root or no selection falls
            // back to FileManager.currentFileKey.
            val selectedKey = if (node != null && node.isDirectory()) {
                node.key
            } else {
                FileManager.currentFileKey
            }
            DocumentManager.addFolder(selectedKey, op, name, null, true)
            // The rebuild makes the new folder appear but reselects the query key, so the parent
            // is selected again afterwards.
            layout.srcInfo?.let {
                layout.setMoveFileItemSrcInfo(it)
            }
            layout.adapter?.selectByKey(selectedKey)
        }
    }
}
