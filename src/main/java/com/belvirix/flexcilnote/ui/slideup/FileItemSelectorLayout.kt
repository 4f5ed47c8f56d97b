/*
 * Shows a slide-up picker over the document tree and reports the chosen keys through a
 * SelectionListener. It works in either a folder-selection or a document-selection mode.
 * onFinishInflate wires the buttons and creates the adapter. reloadFolderList then rebuilds the
 * tree from DocumentManager and clears the selection, and onUpdate enables the action button only
 * for a usable selection. Confirm callbacks outside this class read the public
 * slideActionController and actionListener fields. FileItemSelectorListener adapts listeners that
 * use other method names to SelectionListener.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.ArraySet
import android.util.AttributeSet
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.click2.DelayedClickAction
import com.belvirix.flexcilnote.edu.R
import app.ui.callbacks.ClickDispatcher
import app.document.core.DocumentManager
import app.control.ViewMetrics
import app.popup2.DeleteClickListener
import app.listener.UpdateCallback
import tree.TreeNodes

class FileItemSelectorLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), UpdateCallback {

    private var addFolderButton: ImageButton? = null
    private var actionButton: Button? = null
    var contentsLayout: ViewGroup? = null
    var itemListView: RecyclerView? = null
    private var layoutManager: GridLayoutManager? = null
    var adapter: FileItemTreeAdapter? = null

    @JvmField
    var slideActionController: SlideActionController? = null
    @JvmField
    var actionListener: SelectionListener? = null
    /**
     * True lists only folders and accepts any non-empty selection. False also lists top-level
     * documents and needs at least one selected key that resolves to a document.
     */
    private var isSingleFolderSelect: Boolean = false
    private var isEditing: Boolean = false

    interface SelectionListener {
        fun getSizeConfig(): SizeConfig?
        fun validateSelection(selectedKeys: ArraySet<String>?): Boolean
        fun onSelectionConfirmed(selectedKeys: Set<String>)
        fun onCancel()

        /** What to ask before going on with a selection [validateSelection] rejects; null asks nothing. */
        fun confirmInfo(): ConfirmInfo? = null
    }

    /** Set once a folder was added from the picker, so the list differs from when it opened. */
    var changed: Boolean = false

    val treeAdapter: FileItemTreeAdapter? get() = adapter

    /** Rebuilds the list; the names callers use before showing the picker or after a change. */
    fun refreshList() = reloadFolderList()

    fun refresh() = reloadFolderList()

    fun prepareLayout() = reloadFolderList()

    /** Callers' name for [actionListener]. */
    val selectionListener: SelectionListener? get() = actionListener

    /** Texts of the confirm popup shown for a rejected selection; [confirmStyle] is the popup size. */
    class ConfirmInfo(val titleRes: Int?, val messageRes: Int?, val okButtonRes: Int?, val confirmStyle: SizeF?)

    /** The confirm popup's size and texts as the settings' selector listeners give them. */
    open class SelectorConfig {
        var size: SizeF? = null
        var titleRes: Int? = null
        var messageRes: Int? = null
        var confirmRes: Int? = null

        /** Same as [confirmRes]. */
        var buttonRes: Int?
            get() = confirmRes
            set(value) { confirmRes = value }
    }

    class FileItemSelectorConfig : SelectorConfig()

    /**
     * The settings' selector listeners, which name the requests of [SelectionListener] in their
     * own ways. Each name defaults to the next, so a listener overrides one name per request: the
     * check of a selection ([isSelectionValid], [canSelect], or [isDeletable] for "ask first"),
     * the confirm texts ([config], [createConfig], [getSelectorConfig]), the confirmed selection
     * ([onSelectionChanged]) and cancelling ([onDismiss]).
     */
    interface FileItemSelectorListener : SelectionListener {
        override fun getSizeConfig(): SizeConfig? = null

        /**
         * With no overrides the chain ends at isDeletable returning false, so canSelect gives true
         * and every selection passes, null included.
         */
        override fun validateSelection(selectedKeys: ArraySet<String>?): Boolean = isSelectionValid(selectedKeys)

        fun isSelectionValid(selection: ArraySet<*>?): Boolean = canSelect(selection)

        @Suppress("UNCHECKED_CAST")
        fun canSelect(selected: ArraySet<*>?): Boolean = selected == null || !isDeletable(selected as ArraySet<String>)

        /** True when the selection needs the confirm popup before going on. */
        fun isDeletable(selectedItems: ArraySet<String>): Boolean = false

        /**
         * Maps the listener's SelectorConfig onto ConfirmInfo, with confirmRes as the OK button
         * text and size as the popup size. A null config yields no popup.
         */
        override fun confirmInfo(): ConfirmInfo? =
            config()?.let { ConfirmInfo(it.titleRes, it.messageRes, it.confirmRes, it.size) }

        fun config(): SelectorConfig? = createConfig()

        fun createConfig(): SelectorConfig? = getSelectorConfig()

        fun getSelectorConfig(): SelectorConfig? = null

        override fun onSelectionConfirmed(selectedKeys: Set<String>) = onSelectionChanged(selectedKeys)

        fun onSelectionChanged(selected: Set<String>)

        override fun onCancel() = onDismiss()

        fun onDismiss() {}
    }

    /** The confirm popup's answer: going on closes the picker and hands over the selection anyway. */
    class ConfirmDialogListener(private val layout: FileItemSelectorLayout, private val selected: ArraySet<String>?) :
        app.callbacks2.ProcessingResultListener {
        override fun onStart() {}

        /**
         * Hides the slide action before notifying the listener. A null selection reaches the
         * listener as an empty set.
         */
        override fun onComplete() {
            layout.slideActionController?.doHideDefaultSlideAction()
            layout.actionListener?.onSelectionConfirmed(selected ?: emptySet())
        }

        override fun onDismiss() {}
    }

    class SizeConfig {
        var size: SizeF = SizeF(400f, 300f)
        var widthOverride: Int? = null
        var heightOverride: Int? = null
        var paddingOverride: Int? = null
    }

    fun setActionButtonText(resId: Int) {
        actionButton?.setText(resId)
    }

    fun setActionButtonTextString(text: String) {
        actionButton?.text = text
    }

    fun setActionListener(listener: SelectionListener?) {
        this.actionListener = listener
    }

    fun setSlideActionController(controller: SlideActionController?) {
        this.slideActionController = controller
    }

    /**
     * Reloads at once because the mode decides which items the tree holds, and the reload also
     * clears the selection.
     */
    fun setIsSingleFolderSelect(isSingle: Boolean) {
        this.isSingleFolderSelect = isSingle
        reloadFolderList()
    }

    fun setTitleText(resId: Int) {
        (findViewById<View>(R.id.id_title_textview) as? TextView)?.setText(resId)
    }

    fun setTitleTextString(text: String) {
        (findViewById<View>(R.id.id_title_textview) as? TextView)?.text = text
    }

    fun setUseAddFolder(visible: Boolean) {
        addFolderButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Replaces the adapter's tree with a new one built from the current document list and drops
     * any previous selection. Before onFinishInflate creates the adapter, every step here does
     * nothing.
     */
    fun reloadFolderList() {
        val rootNode = TreeNodes()

        // Use FileItemTreeAdapter's DisableInfoRegistry for disable list
        val disableInfoRegistry = FileItemTreeAdapter.DisableInfoRegistry()

        adapter?.let {
            it.selectionEnabled = isSingleFolderSelect

            // A parent node with no item. Every top-level entry hangs under it, and it is expanded
            // below so the first level shows.
            val parentNode = rootNode.addNode(null, FileItemTreeAdapter.TreeNodeData(true, null, false))

            // The loop walks a copied list, not the manager's own collection.
            val items = DocumentManager.getDocumentList().toList()
            for (item in items) {
                val disableInfo = disableInfoRegistry.findDisableInfo(item.key)
                val localIsExcluded = disableInfo != null

                // Example: in folder mode a top-level document reaches the continue and is
                // skipped. In document mode a folder is added with its subtree, while a document
                // falls through and becomes a leaf.
                if (isSingleFolderSelect || !item.isDocument()) {
                    if (item.isDirectory()) {
                        FileItemTreeAdapter.addNodeRecursive(
                            rootNode, parentNode, item, isSingleFolderSelect,
                            if (localIsExcluded && disableInfo != null) false else localIsExcluded,
                            disableInfoRegistry
                        )
                    }
                    continue
                }

                rootNode.addNode(parentNode, FileItemTreeAdapter.TreeNodeData(false, item, localIsExcluded))
            }

            rootNode.expandNode(parentNode)
            it.tree = rootNode
        }

        adapter?.revealKey(null)
        // An empty set replaces the selection, so onUpdate below turns the action button off in
        // either mode.
        adapter?.selectedKeys = ArraySet()
        adapter?.notifyDataSetChanged()
        // The action button follows the emptied selection.
        onUpdate()
    }

    /**
     * Finds the child views and creates the adapter. Until this has run, reloadFolderList and
     * onUpdate do nothing.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        contentsLayout = findViewById<View>(R.id.id_contents_layout) as? ViewGroup

        addFolderButton = findViewById<View>(R.id.id_add_folder) as? ImageButton
        addFolderButton?.setOnClickListener(
            DelayedClickAction(5, this@FileItemSelectorLayout)
        )

        (findViewById<View>(R.id.id_cancelbtn) as? Button)?.setOnClickListener(
            DeleteClickListener(this, 12)
        )

        actionButton = findViewById<View>(R.id.id_selecteditem_actionbtn) as? Button
        actionButton?.setOnClickListener(
            ClickDispatcher(11, this@FileItemSelectorLayout)
        )

        itemListView = findViewById<View>(R.id.id_itemlist_recyclerview) as? RecyclerView

        // A span count of 1 gives a single-column list.
        layoutManager = GridLayoutManager(context, 1)
        adapter = FileItemTreeAdapter(context, layoutManager, this@FileItemSelectorLayout)

        // Rows are 40 density-independent units tall, so at density 2.0 a row is 80 pixels.
        val scale = ViewMetrics.density
        adapter?.setItemHeight((scale * 40).toInt())

        itemListView?.adapter = adapter
        itemListView?.layoutManager = layoutManager

        reloadFolderList()
    }

    /**
     * Runs after each reload. With a null selection the button keeps its current enabled state.
     */
    override fun onUpdate() {
        adapter?.let {
            val selectedKeys = it.selectedKeys
            var enabled = false

            if (selectedKeys != null) {
                if (isSingleFolderSelect) {
                    enabled = selectedKeys.isNotEmpty()
                } else {
                    // A key that no longer resolves to an item does not count as a document.
                    enabled = selectedKeys.any { key ->
                        key != null && DocumentManager.findFileItem(key, true)?.isDocument() == true
                    }
                }

                actionButton?.isEnabled = enabled
            }
        }
    }

    /**
     * The width is 85% of the shorter screen side, with the status bar taken off the width only.
     * The height is 95% of the shorter side, with the status bar taken off both. Example: a 2000
     * by 1200 screen with a 50 status bar gives width min(1950, 1200) * 0.85 = 1020 and height
     * min(1950, 1150) * 0.95 = 1092.5, truncated to 1092.
     */
    fun updateContentsSize() {

        val shortSide = minOf(
            ViewMetrics.screenSize.width - ViewMetrics.statusBarHeight,
            ViewMetrics.screenSize.height
        )
        val width = (shortSide * 0.85f).toInt()

        val fullSpan = minOf(
            ViewMetrics.screenSize.width - ViewMetrics.statusBarHeight,
            ViewMetrics.screenSize.height - ViewMetrics.statusBarHeight
        )
        val height = (fullSpan * 0.95f).toInt()

        contentsLayout?.layoutParams?.width = width
        contentsLayout?.layoutParams?.height = height
    }
}
