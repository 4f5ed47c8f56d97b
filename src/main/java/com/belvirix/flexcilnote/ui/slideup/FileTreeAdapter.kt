/*
 * Shows a folder tree of file items in a RecyclerView grid, one row per tree node, with a
 * thumbnail, a name and at most one highlighted row. addNodesRecursive builds the nodes from a
 * FileItem hierarchy and marks items disabled through a DisableInfoStore. bindContent draws each
 * row from its TreeItemData and attaches a click listener, which reaches the tree and the
 * selection callback through treeNodes and selectionListener. The selection is kept in
 * selectedState as a key plus a row position, and selectedView tracks the highlighted view.
 * selectByKey expands the path down to a given key.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import app.control.DrawingResources
import app.drawing.model.DocumentKind
import app.fileitem.FileItem
import app.listener.ActionClickListener
import app.listener.SelectionCallback
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.belvirix.flexcilnote.edu.R
import graphics.BitmapUtils
import java.lang.ref.WeakReference
import tree.TreeNodes
import tree.TreeRecyclerAdapter

class FileTreeAdapter(
    val context: Context,
    val layoutManager: GridLayoutManager?,
    val listener2: SelectionCallback?
) : TreeRecyclerAdapter<FileTreeAdapter.TreeItemHolder>(true) {

    /**
     * Set from outside. bindContent compares its key with each row's item key, and getSelectedData
     * reads the node at its stored position.
     */
    var selectedState: SelectionState? = null
    /**
     * Held weakly so a recycled or detached row view is not kept alive. It is used only to clear
     * the previous highlight.
     */
    var selectedView: WeakReference<View>? = null

    // The names the row click listener uses for the tree and the selection callback.
    val treeNodes: TreeNodes get() = tree
    val selectionListener: SelectionCallback? get() = listener2

    companion object {
        @JvmStatic
        fun addNodesRecursive(tree: TreeNodes, parent: TreeNodes.TreeNode, item: FileItem, hideDocuments: Boolean, parentDisabled: Boolean, disableInfoStore: DisableInfoStore) {
            val disableInfo = disableInfoStore.findByKey(item.getKey())
            val isDisabled = parentDisabled || disableInfo != null

            if (!hideDocuments && item.isDocument()) {
                // The disabled flag goes into the third slot, hasSelectedChild, which bindContent
                // reads to disable the title.
                tree.addNode(parent, TreeItemData(false, item, isDisabled))
            } else if (item.isDirectory()) {
                // a matching entry decides whether the subfolders stay disabled
                val disableSubDir = if (isDisabled && disableInfo != null) disableInfo.disableSubDir else isDisabled
                val node = tree.addNode(parent, TreeItemData(false, item, isDisabled))
                val children = item.getChildren()
                if (children != null) {
                    // Children are handed to addNode from last to first; the order they end up in
                    // depends on where addNode places each new node.
                    for (child in children.reversed()) {
                        addNodesRecursive(tree, node, child, hideDocuments, disableSubDir, disableInfoStore)
                    }
                }
            }
        }
    }

    open inner class TreeItemHolder(itemView: View) : TreeViewHolder(itemView)

    inner class FileItemViewHolder(itemView: View) : TreeItemHolder(itemView) {
        val thumbnailView: ImageView? = itemView.findViewById<View>(R.id.id_fileitem_thumbnail_imgview) as? ImageView
        val titleView: TextView? = itemView.findViewById<View>(R.id.id_fileitem_title_textview) as? TextView
    }

    /**
     * The tree listener installed by init. Its only reaction to expand and collapse is asserting
     * the position is non-null, which throws on null.
     */
    class NullSelectionListener : TreeRecyclerAdapter.TreeListener {
        override fun onExpand(position: Int?) {
            position!!
        }

        override fun onCollapse(position: Int?) {
            position!!
        }
    }

    /**
     * The key of an item to disable, and whether its subfolders are disabled with it.
     */
    data class DisableInfo(val key: String, val disableSubDir: Boolean)

    /**
     * Row payload. addNodesRecursive always passes expanded as false, so only a row built
     * elsewhere with expanded true and no item is drawn as the Documents root.
     */
    class TreeItemData(
        val expanded: Boolean,
        val node: FileItem?,
        val hasSelectedChild: Boolean
    ) {
        /** Same as [hasSelectedChild], as the move panel reads it. */
        val isChildSelected: Boolean get() = hasSelectedChild
    }

    class DisableInfoStore {
        val infos = ArrayList<DisableInfo>()
        /**
         * Scans in order and returns the first match, so with duplicate keys the earliest entry
         * wins. A null key matches nothing because stored keys are non-null.
         */
        fun findByKey(key: String?): DisableInfo? {
            for (info in infos) {
                if (info.key == key) {
                    return info
                }
            }
            return null
        }
    }

    init {
        expandBitmap = BitmapUtils.toBitmap(context.resources.getDrawable(R.drawable.ic_treeadapter_expand, null))
        collapseBitmap = BitmapUtils.toBitmap(context.resources.getDrawable(R.drawable.ic_treeadapter_collapse, null))
        listener = NullSelectionListener()
        notifyWholeDataSet = false
    }

    override fun bindContent(holder: TreeItemHolder, position: Int) {
        val itemHolder = holder
        val treeNode = tree.nodeAt(position)
        if (itemHolder is FileItemViewHolder) {
            val data = treeNode.data as? TreeItemData
            var isSelected = false
            val expanded = data?.expanded ?: false
            val fileItem: FileItem? = data?.node
            val thumbnailView = itemHolder.thumbnailView
            val titleView = itemHolder.titleView
            // A row without a file item is either a blank placeholder (not expanded) or the
            // Documents root (expanded), which is drawn with the Skyblue folder.
            if (fileItem == null) {
                if (!expanded) {
                    titleView?.text = ""
                } else {
                    // SelectionState.selected is always true, so the root row is highlighted
                    // whenever any selection state is set.
                    isSelected = selectedState?.selected ?: false
                    titleView?.text = DrawingResources.getDocumentsTitle()
                    titleView?.isEnabled = (data != null && !data.hasSelectedChild)
                    val colorResId = DrawingResources.getFolderColorResId("Skyblue")
                    if (colorResId != null && thumbnailView != null) {
                        thumbnailView.setImageResource(colorResId)
                    }
                }
            } else {
                isSelected = selectedState?.key == fileItem.getKey()
                titleView?.text = fileItem.getName()
                titleView?.isEnabled = !data!!.hasSelectedChild
                val type = fileItem.getType()
                // Only these four kinds get a document thumbnail. A real document loads its
                // thumbnail file, and any other item of these kinds gets the default PDF image.
                // Directories get the icon for their folder color, and other kinds leave the image
                // as it was.
                if (type == DocumentKind.type_pdf.value || type == DocumentKind.type_note.value ||
                    type == DocumentKind.type_lockpdf.value || type == DocumentKind.type_planner.value) {
                    if (fileItem.isDocument()) {
                        // The disk cache is off and the signature is the current time, so Glide
                        // loads the thumbnail file again on every bind instead of showing a cached
                        // image.
                        Glide.with(context)
                            .load(fileItem.getThumbnailPath())
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .signature(ObjectKey(System.currentTimeMillis()))
                            .into(thumbnailView as ImageView)
                    } else if (thumbnailView != null) {
                        thumbnailView.setImageResource(R.mipmap.ic_default_pdf_thumb)
                    }
                } else if (type == DocumentKind.type_directory.value) {
                    val colorResId = DrawingResources.getFolderColorResId(fileItem.getColor())
                    if (colorResId != null && thumbnailView != null) {
                        thumbnailView.setImageResource(colorResId)
                    }
                }
            }
            // The click key is the item's key for normal rows and null for the Documents root and
            // placeholder rows.
            val clickKey = if (!expanded && fileItem != null) fileItem.getKey() else null
            itemHolder.itemView.setOnClickListener(ActionClickListener(0, itemHolder, this, clickKey))
            // Views are recycled, so both branches set isSelected. The old highlight is cleared
            // first, so at most one row view appears selected.
            if (isSelected) {
                selectedView?.get()?.isSelected = false
                itemHolder.itemView.isSelected = true
                selectedView = WeakReference(itemHolder.itemView)
            } else {
                itemHolder.itemView.isSelected = false
            }
        }
    }

    override fun createContentHolder(parent: ViewGroup?): TreeViewHolder {
        val inflater = LayoutInflater.from(parent!!.context)
        val layoutResId = R.layout.fileitem_recycler_listitem
        val view = inflater.inflate(layoutResId, parent, true)
        // Every holder made here is a FileItemViewHolder, so the type check in bindContent passes
        // for them.
        val holder = FileItemViewHolder(view)
        holder.itemView.setBackgroundResource(R.drawable.bg_selectable_treeitem)
        return holder
    }

    override fun getItemCount(): Int {
        return tree.nodes.size
    }

    /**
     * A null key only expands the first row. Otherwise rows 0 to itemCount-1 are searched, each
     * together with its collapsed descendants, and the ancestors of the match are expanded from
     * the root down. Example: a match C under B under A gives the list [C, B, A], which is
     * expanded as A, then B, then C. itemCount is read once, before any expansion.
     */
    fun selectByKey(key: String?) {
        if (key == null) {
            val rootNode = tree.nodeAt(0)
            tree.expandNode(rootNode)
            return
        }
        var foundNode: TreeNodes.TreeNode? = null
        val count = itemCount
        var i = 0
        while (i < count) {
            foundNode = findNodeByKey(key, tree.nodeAt(i))
            if (foundNode != null) break
            i++
        }
        if (foundNode != null) {
            val list = ArrayList<TreeNodes.TreeNode>()
            list.add(foundNode)
            var parent = foundNode.parent
            while (parent != null) {
                list.add(parent)
                parent = parent.parent
            }
            // expand from the root down to the found node
            for (node in list.reversed()) {
                tree.expandNode(node)
            }
        }
    }

    /**
     * Checks the node's own item key first. It recurses into the children only when the node is
     * not expanded, so the children of an expanded node are not searched here.
     */
    fun findNodeByKey(key: String, node: TreeNodes.TreeNode?): TreeNodes.TreeNode? {
        if (node == null) return null
        val data = node.data as? TreeItemData
        val nodeKey = data?.node?.getKey()
        if (key == nodeKey) return node
        if (!node.expanded) {
            val count = node.countChildren()
            var i = 0
            while (i < count) {
                val found = findNodeByKey(key, node.childAt(i))
                if (found != null) return found
                i++
            }
        }
        return null
    }

    /**
     * Finds the node by the stored position, not by key. Returns null when there is no selection
     * state, no node at that position, or data of another type.
     */
    fun getSelectedData(): TreeItemData? {
        val state = selectedState
        if (state != null) {
            val node = tree.nodeAt(state.position)
            if (node != null) {
                return node.data as? TreeItemData
            }
            return null
        }
        return null
    }

    /**
     * selected is fixed at true; the class only records which key and row were chosen.
     */
    class SelectionState(
        val key: String?,
        val position: Int
    ) {
        val selected: Boolean
        init {
            selected = true
        }
    }
}
