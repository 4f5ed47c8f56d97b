/*
 * Shows file items as an expandable tree in a RecyclerView, one row per position of the inherited
 * tree. A set of selected keys decides which rows are highlighted. addNodeRecursive builds the
 * nodes from FileItem hierarchies and passes a disabled flag down from parents. bindContent draws
 * each node as the documents title row, a document thumbnail or a colored folder icon.
 * setSubtreeSelected edits the selection for a whole subtree, refreshSelectionStates or a rebind
 * shows it, and revealKey expands the path to a key.
 */
package com.belvirix.flexcilnote.ui.slideup

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import android.content.Context
import android.util.ArraySet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import app.control.DrawingResources
import app.drawing.model.DocumentKind
import app.fileitem.FileItem
import app.listener.UpdateCallback
import app.braronor.callbacks.MultiActionClickListener
import com.bumptech.glide.Glide
import com.belvirix.flexcilnote.edu.R
import androidx.core.graphics.drawable.toBitmap
import tree.TreeNodes
import tree.TreeRecyclerAdapter

/**
 * layoutManager is read only by refreshSelectionStates to find the visible rows, and
 * changeListener is told after each such refresh.
 */
class FileItemTreeAdapter(@JvmField val context: Context, @JvmField val layoutManager: GridLayoutManager?, @JvmField val changeListener: UpdateCallback?) : TreeRecyclerAdapter<FileItemTreeAdapter.BaseItemHolder>(true) {
    @JvmField
    var selectionEnabled: Boolean = false
    /**
     * Keys of the selected items; a null entry stands for the documents title row, which has no
     * item.
     */
    @JvmField
    var selectedKeys: ArraySet<String?> = ArraySet()

    open inner class BaseItemHolder(itemView: View) : TreeViewHolder(itemView)

    inner class FileItemHolder(itemView: View) : BaseItemHolder(itemView) {
        @JvmField
        val thumbnailView = itemView.findViewById<View>(R.id.id_fileitem_thumbnail_imgview) as? ImageView
        @JvmField
        val titleView = itemView.findViewById<View>(R.id.id_fileitem_title_textview) as? TextView
    }

    /**
     * checked marks an item-less node as the documents title row, and addNodeRecursive always
     * passes false. The third field receives addNodeRecursive's disabled flag, and bindContent
     * enables the title only when it is false.
     */
    class TreeNodeData(@JvmField val checked: Boolean, @JvmField val item: FileItem?, @JvmField val enabled: Boolean)

    override fun getItemCount(): Int {
        return tree.nodes.size
    }

    override fun bindContent(holder: BaseItemHolder, position: Int) {
        (holder as? FileItemHolder)?.let { itemHolder ->
            var selected = false
            val node = tree.nodeAt(position)
            val data = (node.data as? TreeNodeData)
            val checked = data?.checked ?: false
            val item = data?.item
            // A node without an item is the documents title row when checked, otherwise an empty
            // row; the title row uses the Skyblue folder icon and is selected when selectedKeys
            // holds null.
            if(item == null) {
                if(checked) {
                    selected = isKeySelected(null)
                    itemHolder.titleView?.setText(DrawingResources.documentsTitle)
                    itemHolder.titleView?.setEnabled((data?.enabled ?: false) != true)
                    val resId = DrawingResources.getFolderColorResId("Skyblue")
                    if(resId != null) {
                        itemHolder.thumbnailView?.setImageResource(resId)
                    }
                } else {
                    itemHolder.titleView?.setText("")
                }
            } else {
                selected = isKeySelected(item.getKey())
                itemHolder.titleView?.setText(item.name)
                itemHolder.titleView?.setEnabled((data?.enabled ?: false) != true)

                // PDF, note, locked PDF and planner types count as documents and directories get
                // their colored folder icon; any other type leaves the thumbnail the holder
                // already had.
                val document = ((item.type == DocumentKind.type_pdf.value) || (item.type == DocumentKind.type_note.value) || (item.type == DocumentKind.type_lockpdf.value) || (item.type == DocumentKind.type_planner.value))
                document?.let { isDoc ->
                    if(isDoc) {
                        if(item.isDocument()) {
                            // A new time-based signature on each bind, with no disk cache, makes
                            // Glide read the thumbnail file again instead of reusing a cached
                            // image.
                            Glide.with(context).load(item.getThumbnailPath()).diskCacheStrategy(DiskCacheStrategy.NONE).signature(ObjectKey(System.currentTimeMillis())).into(itemHolder.thumbnailView!!)
                        } else {
                            itemHolder.thumbnailView?.setImageResource(R.mipmap.ic_default_pdf_thumb)
                        }
                    } else if(item.type == DocumentKind.type_directory.value) {
                        val resId = DrawingResources.getFolderColorResId(item.getColor())
                        if(resId != null) {
                            itemHolder.thumbnailView?.setImageResource(resId)
                        }
                    }
                }
            }

            // Selection is read from selectedKeys at bind time; a row without node data returns
            // here, before a click listener is set.
            itemHolder.itemView.setSelected(selected)
            itemHolder.itemView.setOnClickListener(MultiActionClickListener(2, this, data ?: return, itemHolder))
        }
    }

    /** Row height in pixels; 0 keeps the height the row layout gives. */
    private var itemHeight: Int = 0

    /**
     * Only holders created after this call get the new height, because createContentHolder reads
     * it at inflation; existing rows keep theirs.
     */
    fun setItemHeight(height: Int) {
        itemHeight = height
    }

    override fun createContentHolder(parent: ViewGroup?): BaseItemHolder {
        val inflater = LayoutInflater.from(parent!!.context)
        val view = inflater.inflate(R.layout.fileitem_recycler_listitem, parent, false)
        if (itemHeight > 0) view.layoutParams?.height = itemHeight
        return FileItemHolder(view).let { holder->
            val view = holder.itemView
            view.setBackgroundResource(R.drawable.bg_selectable_treeitem)
            holder
        }
    }

    init {
        customExpandBitmap = context.resources.getDrawable(R.drawable.ic_treeadapter_expand, null).toBitmap()
        customCollapseBitmap = context.resources.getDrawable(R.drawable.ic_treeadapter_collapse, null).toBitmap()
        // The tree listener's expand and collapse callbacks are empty, so these events trigger
        // nothing extra.
        listener = FileItemTreeAdapter.CountChangeListener()

        notifyWholeDataSet = false
    }

    companion object {
        /**
         * Adds the item's node under parent, then recurses into its children depth first, so each
         * folder's node comes before its contents.
         */
        @JvmStatic
        fun addNodeRecursive(
            treeNodes: TreeNodes,
            parent: TreeNodes.TreeNode?,
            item: FileItem,
            foldersOnly: Boolean,
            parentDisabled: Boolean,
            registry: DisableInfoRegistry
        ) {
            val disableInfo = registry.findDisableInfo(item.documentKey)
            val disabled = parentDisabled || disableInfo != null

            // With foldersOnly, only directories become nodes and documents are skipped; otherwise
            // documents become leaves, directories become nodes with their subtrees, and items
            // that are neither are skipped.
            if (foldersOnly || !item.isDocument()) {
                if (item.isDirectory()) {
                    // a folder with its own disable entry leaves its subfolders enabled
                    val childDisabled = if (disabled && disableInfo != null) {
                        false
                    } else {
                        disabled
                    }
                    val node = treeNodes.addNode(parent, FileItemTreeAdapter.TreeNodeData(false, item, disabled))

                    item.children?.let { children ->
                        val iterator = children.toList().iterator()
                        while(iterator.hasNext()) {
                            addNodeRecursive(treeNodes, node, iterator.next(), foldersOnly, childDisabled, registry)
                        }
                    }
                }
            } else {
                treeNodes.addNode(parent, FileItemTreeAdapter.TreeNodeData(false, item, disabled))
            }
        }
    }

    class DisableInfo {
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            return other is DisableInfo
        }

        override fun hashCode(): Int {
            throw NullPointerException()
        }

        override fun toString(): String {
            return "DisableInfo(key=null, disableSubDir=false)"
        }
    }

    class DisableInfoRegistry() {
        @JvmField
        val infos = ArrayList<DisableInfo>()
        /**
         * Returns the first entry only for a null key and a non-empty list; any non-null key gets
         * null, so the item's disabled flag then comes from its parent alone.
         */
        fun findDisableInfo(key: String?): DisableInfo? {
            for(i in this.infos) {
                // entries carry no key, so only a null key could match
                if (null == key) {
                    return i
                }
            }
            return null
        }
    }

    /**
     * A null key expands the node at position 0. Otherwise rows are searched in order until
     * findNodeByKey finds the key; then the found node and each ancestor up to the root are
     * expanded. An unknown key changes nothing.
     */
    fun revealKey(key_: String?) {
        var key = key_
        if(key == null) {
            val node = tree.nodeAt(0)
            tree.expandNode(node)
        } else {
            var found: TreeNodes.TreeNode? = null
            for(i in 0 until this.itemCount) {
                val item = tree.nodeAt(i)
                found = findNodeByKey(key, item)
                if(found != null)
                    break
            }
            if(found != null) {
                val nodeList = arrayListOf<TreeNodes.TreeNode>()
                nodeList.add(found)
                var parent=found.parent
                while(parent!=null) {
                    nodeList.add(parent)
                    parent=parent.parent
                }
                val iterator = nodeList.toList().iterator()
                while(iterator.hasNext()) {
                    tree.expandNode(iterator.next())
                }
            }
        }
    }

    fun findNodeByKey(key: String?, node: TreeNodes.TreeNode?): TreeNodes.TreeNode? {
        var matchedNode = node;
        var result: TreeNodes.TreeNode? = null

        if(matchedNode == null) {
            return null
        }

        val nodeData: TreeNodeData? = (matchedNode.data as? TreeNodeData)
        if(nodeData?.item?.getKey() == key) {
            result = node
        } else if(!matchedNode.expanded) {
            for(i in 0 until matchedNode.countChildren()) {
                result = findNodeByKey(key, matchedNode.childAt(i))
                result?.let {
                    return it
                }
            }
        }
        return result
    }

    /**
     * Linear scan in which null matches a null entry; that is how the documents title row is
     * selected.
     */
    fun isKeySelected(key: String?): Boolean {
        var result = false
        this.selectedKeys.let {
            val iterator = it.iterator()
            while(iterator.hasNext()) {
                val selectedKey = iterator.next()
                if(key == selectedKey) {
                    result = true
                    break
                }
            }
        }
        return result
    }

    /**
     * Updates the selected state of the on-screen rows in place, from the first to the last
     * visible position, without rebinding; rows with no item key are left alone. changeListener is
     * told only when a layout manager was given.
     */
    fun refreshSelectionStates() {
        this.layoutManager?.let {
            var first = it.findFirstVisibleItemPosition()
            var last = it.findLastVisibleItemPosition()
            if(first <= last) {
                while(true) {
                    val view = it.findViewByPosition(first)
                    if(view != null) {
                        val node = this.tree.nodeAt(first)
                        var key = (node.data as? TreeNodeData)?.item?.getKey()
                        if(key != null) {
                            view.setSelected(this.isKeySelected(key))
                            view.invalidate()
                        }
                    }
                    if(first != last) {
                        ++first
                    } else {
                        break
                    }
                }
            }
            this.changeListener?.onUpdate()
        }
    }

    /**
     * Adds or removes the item's key and recurses into all children, documents included. For
     * example, selecting folder A that holds folder B and note C puts the keys of A, B and C in
     * the set. A key already present is not added twice.
     */
    fun setSubtreeSelected(item: FileItem?, selected: Boolean) {
        val children = item?.children
        val key = item?.getKey()
        if(selected) {
            this.selectedKeys.add(key)
        } else {
            this.selectedKeys.remove(key)
        }
        children?.let { list ->
            val iterator = (list as Iterable<FileItem>).iterator()
            while(iterator.hasNext()) {
                this.setSubtreeSelected(iterator.next() as FileItem?, selected)
            }
        }
    }

    class CountChangeListener : TreeRecyclerAdapter.TreeListener {
        override fun onCollapse(position: Int?) {

        }

        override fun onExpand(position: Int?) {

        }
    }

}
