/*
 * Shows a swipeable one-column list of files under three sections (documents, recents and
 * favorites), with an edit mode for moving or removing the selected entries. onFinishInflate looks
 * up the child views, wires the buttons and builds a NavFilesAdapter whose listener reads the
 * panel's type and edit flag back, then draws the toolbars and loads the list. The shared state is
 * type, isEditMode, currentDocumentListRootKey, currentSelectedItemKey and the adapter's selected
 * keys. Section and mode changes go through setType and setEditMode, which redraw the toolbars and
 * reload the list from DocumentManager. Opening, deleting and confirming are handed out through
 * actionListener.
 */
package com.belvirix.flexcilnote.pdfNavigation

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import app.callbacks2.ProcessingResultListener
import clicks.ViewClickListener
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.IconTextButton
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeRecyclerView
import control.DisplayStrings
import app.control.ViewMetrics
import dispatch.ItemMenuClickListener
import app.document.core.DocumentManager
import app.fileitem.FileItem
import java.lang.ref.WeakReference
import app.elvetia.CategoryLevel
import app.listener.SearchViewCallback
import app.listener.SearchState
import app.menu.MenuActionDispatcher
import app.braronor.callbacks.NavigationClickListener
import app.braronor.callbacks.NavigationSection
import app.braronor.callbacks.PdfFilesEditClickListener
import app.braronor.callbacks.PdfFilesNavClickListener
import app.braronor.callbacks.PdfFilesTabClickListener

/**
 * Acts as the SearchViewCallback for its search view, and a query ends in a move of the current
 * action targets.
 */
class PDFFilesNavigationLayout : LinearLayout, SearchViewCallback {

    var documentsToolbar: ViewGroup? = null
    var recentFavoriteToolbar: ViewGroup? = null

    /**
     * Written only through setCurrentSelectedItem, and scrollToSelectedItem scrolls to this key.
     */
    var currentSelectedItemKey: String? = null
        private set
    /**
     * Folder whose children the documents section lists. If this is null, or findFileItem finds no
     * item for it, getChildItems is called with null and the back button is hidden.
     */
    var currentDocumentListRootKey: String? = null
        private set
    private var backParentFolderButton: Button? = null
    var fileRecyclerView: SwipeRecyclerView? = null
    var adapter: NavFilesAdapter? = null

    var nonEditModeLayout: LinearLayout? = null
    var editModeLayout: LinearLayout? = null

    private var tabButtonsContainer: ViewGroup? = null
    private var bottomEditLayout: ViewGroup? = null
    var documentsButtonContainer: ViewGroup? = null
    var recentButtonContainer: ViewGroup? = null
    var favoriteButtonContainer: ViewGroup? = null
    var documentsTabButton: IconTextButton? = null
    var recentTabButton: IconTextButton? = null
    var favoriteTabButton: IconTextButton? = null

    var clearAllButton: Button? = null

    /**
     * Set only through setType. It picks the list source in refreshListForType, the toolbar in
     * updateToolbarVisibility and the title the adapter asks for.
     */
    var type: NavigationSection = NavigationSection.DOCUMENT
        private set

    /**
     * Read by the adapter through isSelectionMode and by updateToolbarVisibility. It changes only
     * through setEditMode, apart from the reset in onFinishInflate.
     */
    private var isEditMode = false

    /**
     * Delays in milliseconds.
     */
    val toButtonDelayMs: Long = 1100
    val fileItemDelayMs: Long = 250
    val longPressDelayMs: Long = 1200

    /**
     * Bound to the main looper, so a ClickDelayRunnable posted here runs on the UI thread.
     */
    val toButtonDelayHandler = Handler(Looper.getMainLooper())
    var toButtonRunnableForDelay: ClickDelayRunnable? = null

    /**
     * clearHoverHighlights removes every pending callback on this handler.
     */
    val fileItemDelayHandler = Handler(Looper.getMainLooper())
    var fileItemSelectActionRunnableForDelay: Runnable? = null
    var curHoverFileItemKey: String? = null
    private var layoutManager: GridLayoutManager? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Every lookup uses a safe cast, so a missing id leaves the field null, and later calls on
     * these fields are all null-safe.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        isEditMode = false

        nonEditModeLayout = findViewById<View>(R.id.id_navfile_noneditmode_layout) as? LinearLayout
        editModeLayout = findViewById<View>(R.id.id_navfile_editmode_layout) as? LinearLayout
        documentsToolbar = findViewById<View>(R.id.id_files_toolbar_docset) as? ViewGroup
        recentFavoriteToolbar = findViewById<View>(R.id.id_files_toolbar_recentfavoritset) as? ViewGroup
        tabButtonsContainer = findViewById<View>(R.id.id_tabbuttons_container) as? ViewGroup

        bottomEditLayout = findViewById<View>(R.id.id_filenav_bottom_editlayout) as? ViewGroup
        val moveActionButton = findViewById<View>(R.id.id_filenav_edit_moveaction) as? Button
        val removeActionButton = findViewById<View>(R.id.id_filenav_edit_removeaction) as? Button
        moveActionButton?.setOnClickListener(NavigationClickListener(this, 0))
        removeActionButton?.setOnClickListener(NavigationClickListener(this, 1))

        documentsButtonContainer = findViewById<View>(R.id.id_documents_btn_container) as? ViewGroup
        recentButtonContainer = findViewById<View>(R.id.id_recent_btn_container) as? ViewGroup
        favoriteButtonContainer = findViewById<View>(R.id.id_favorite_btn_container) as? ViewGroup

        // The normal text colour is shared by the three tabs, and each tab has its own selected
        // colour. The colours are read with a null theme.
        val normalColor = resources.getColor(R.color.color_nav_files_tab_text_normal, null)
        val docSelColor = resources.getColor(R.color.color_nav_files_doctab_text_sel, null)
        val recentSelColor = resources.getColor(R.color.color_nav_files_recenttab_text_sel, null)
        val favSelColor = resources.getColor(R.color.color_nav_files_favtab_text_sel, null)

        documentsTabButton = findViewById<View>(R.id.id_navtab_documents_btn) as? IconTextButton
        documentsTabButton?.setIcon(R.drawable.ic_innernav_document_btn)
        documentsTabButton?.setTextAndColors(R.string.documents, normalColor, docSelColor)
        documentsTabButton?.setOnClickListener(PdfFilesNavClickListener(this, 1))

        recentTabButton = findViewById<View>(R.id.id_navtab_recent_btn) as? IconTextButton
        recentTabButton?.setIcon(R.drawable.ic_sidemenu_recent_btn)
        recentTabButton?.setTextAndColors(R.string.recents, normalColor, recentSelColor)
        recentTabButton?.setOnClickListener(PdfFilesTabClickListener(this, 1))

        favoriteTabButton = findViewById<View>(R.id.id_navtab_favorite_btn) as? IconTextButton
        favoriteTabButton?.setIcon(R.drawable.ic_sidemenu_favorite_btn)
        favoriteTabButton?.setTextAndColors(R.string.favorite, normalColor, favSelColor)
        favoriteTabButton?.setOnClickListener(PdfFilesEditClickListener(this, 0))

        backParentFolderButton = findViewById<View>(R.id.id_back_parentfolder_btn) as? Button
        backParentFolderButton?.setOnClickListener(NavigationClickListener(this, 2))

        val addButton = findViewById<View>(R.id.id_filenav_addbtn) as? ImageButton
        addButton?.setOnClickListener(ViewClickListener(addButton, 1, this))

        val editButton = findViewById<View>(R.id.id_filenav_edit) as? ImageButton
        editButton?.setOnClickListener(PdfFilesTabClickListener(this, 2))

        val doneButton = findViewById<View>(R.id.id_navfile_done_btn) as? Button
        doneButton?.setOnClickListener(PdfFilesEditClickListener(this, 1))

        clearAllButton = findViewById<View>(R.id.id_clear_all_recent_favorite) as? Button
        clearAllButton?.setOnClickListener(NavigationClickListener(this, 3))

        val closeButton = findViewById<View>(R.id.id_close_btn) as? Button
        closeButton?.setOnClickListener(PdfFilesNavClickListener(this, 0))

        val closeButton2 = findViewById<View>(R.id.id_close_btn2) as? Button
        closeButton2?.setOnClickListener(PdfFilesTabClickListener(this, 0))

        fileRecyclerView = findViewById<View>(R.id.id_files_recyclerview) as? SwipeRecyclerView

        // The same manager goes to the adapter and to the recycler view, so positions the adapter
        // resolves through its layoutManager match the rows on screen.
        val manager = GridLayoutManager(context, 1)

        adapter = NavFilesAdapter(context, manager).apply {
            // The adapter asks this listener about the panel's state, and hands a chosen item on
            // to actionListener.onDocumentOpened2.
            listener = object : NavFilesAdapter.Listener {
                override fun onItemSelected(fileItemKey: String) {
                    actionListener?.onDocumentOpened2(fileItemKey)
                }

                override fun onSelectionChanged() {
                    updateEditButtonLabels()
                }

                override fun isSelectionMode(): Boolean {
                    return isEditMode
                }

                // For example, in the documents section inside a folder the title is the folder's
                // name; with no root it is the "documents" string.
                override fun getTitle(): String {
                    return when (type) {
                        NavigationSection.DOCUMENT -> getRootItemTitle()
                        NavigationSection.FAVORITE -> this@PDFFilesNavigationLayout.context.resources.getString(R.string.favorite)
                        NavigationSection.RECENT -> this@PDFFilesNavigationLayout.context.resources.getString(R.string.recents)
                    }
                }
            }
        }
        // The manager is kept so clearHoverHighlights can read the visible positions.
        layoutManager = manager
        fileRecyclerView?.layoutManager = manager
        fileRecyclerView?.setSwipeMenuCreator(swipeMenuCreator)
        fileRecyclerView?.setOnItemMenuClickListener(ItemMenuClickListener(3, this))
        fileRecyclerView?.adapter = adapter

        // The toolbars are drawn before the list loads. With the starting type of DOCUMENT and a
        // null root, the top-level children are shown.
        updateToolbarVisibility()
        refreshListForType()
    }

    /**
     * Moves the highlight to a new key, closes any open swipe menu, and can scroll the list to
     * that key.
     */
    fun setCurrentSelectedItem(
        fileItemKey: String?,
        scrollToItem: Boolean,
        autoChangeDocument: Boolean
    ) {
        // Returns early when the key is unchanged, including when both are null, so no scroll or
        // rebind happens again.
        if (currentSelectedItemKey == fileItemKey) {
            return
        }

        // Stores a new String with the same characters.
        currentSelectedItemKey = fileItemKey?.let { String(it.toCharArray()) }

        adapter?.let { filesAdapter ->
            val key = currentSelectedItemKey
            // Only a non-null key that differs from the adapter's selectedKey changes the
            // highlight.
            if (key != null && filesAdapter.selectedKey != key) {
                filesAdapter.selectedKey = key
                val idx = filesAdapter.indexOfKey(key)
                // The old row is unmarked first, so only one row at a time is shown as selected.
                val oldSelectedView = filesAdapter.selectedView?.get()
                oldSelectedView?.isSelected = false

                val lm = filesAdapter.layoutManager
                // If the row isn't laid out (it is off screen, or idx is -1), no view is marked
                // here, but the adapter's selectedKey has already been updated.
                lm.findViewByPosition(idx)?.let { rawView ->
                    val itemView = lm.findContainingItemView(rawView)
                    if (itemView != null) {
                        itemView.isSelected = true
                        itemView.invalidate()
                        filesAdapter.selectedView = WeakReference(itemView)
                    }
                }
            }
        }

        fileRecyclerView?.smoothCloseMenu()

        // Rows are rebound before the scroll only when autoChangeDocument is set.
        if (scrollToItem) {
            if (autoChangeDocument) {
                adapter?.notifyDataSetChanged()
            }
            scrollToSelectedItem()
        }
    }

    /**
     * The keys an action will apply to. With nothing selected this is a new list of copies of
     * every shown key; otherwise it is the adapter's own selectedKeys list. For example, with 3
     * rows and none selected it returns 3 keys; with 1 selected it returns just that key.
     */
    val actionTargetList: MutableList<String>
        get() {
            val size = adapter?.selectedKeys?.size ?: 0
            return if (size == 0) {
                adapter?.items?.map { String(it.key.toCharArray()) }.orEmpty().toMutableList()
            } else {
                adapter?.selectedKeys ?: mutableListOf()
            }
        }

    var actionListener: ActionListener? = null

    /**
     * The tab highlights are always updated, but the toolbars and list are rebuilt only when
     * autoChangeDocument is set and the type really changed.
     */
    fun setType(newType: NavigationSection, autoChangeDocument: Boolean) {
        val changed = (type != newType)
        type = newType

        when (type) {
            NavigationSection.DOCUMENT -> {
                documentsTabButton?.setSelect(true)
                recentTabButton?.setSelect(false)
                favoriteTabButton?.setSelect(false)
            }

            NavigationSection.FAVORITE -> {
                documentsTabButton?.setSelect(false)
                recentTabButton?.setSelect(false)
                favoriteTabButton?.setSelect(true)
            }

            NavigationSection.RECENT -> {
                documentsTabButton?.setSelect(false)
                recentTabButton?.setSelect(true)
                favoriteTabButton?.setSelect(false)
            }
        }

        if (!autoChangeDocument || !changed) {
            return
        }

        updateToolbarVisibility()
        refreshListForType()
    }

    /**
     * The labels read "move all" and "remove all" when nothing is selected, which matches
     * actionTargetList falling back to every shown item.
     */
    fun updateEditButtonLabels() {
        val adapter = this.adapter ?: return
        val isNothingSelected = adapter.selectedKeys.size == 0
        // The buttons are looked up by id again on each call instead of being kept in fields.
        val moveBtn = findViewById<View>(R.id.id_filenav_edit_moveaction) as? Button
        val removeBtn = findViewById<View>(R.id.id_filenav_edit_removeaction) as? Button

        if (isNothingSelected) {
            moveBtn?.setText(R.string.nav_files_moveall)
            removeBtn?.setText(R.string.nav_files_removeall)
        } else {
            moveBtn?.setText(R.string.nav_files_move)
            removeBtn?.setText(R.string.nav_files_remove)
        }
    }

    /**
     * Stores the root, turns swipe menus on, loads the root's children into the adapter, scrolls
     * to the current selection and sets up the back button.
     */
    fun setCurrentDocumentListRoot(rootFolderKey: String?) {
        currentDocumentListRootKey = rootFolderKey

        fileRecyclerView?.setSwipeItemMenuEnabled(true)

        val root = currentDocumentListRootKey?.let { key ->
            DocumentManager.findFileItem(key, true)
        }

        val items = DocumentManager.getChildItems(root)
        adapter?.setItems(items)

        // The scroll comes after setItems, so the index is found in the new list.
        scrollToSelectedItem()
        val root2 = currentDocumentListRootKey?.let { key ->
            DocumentManager.findFileItem(key, true)
        }

        // A root that can't be resolved means the top level, so there is nothing to go back to.
        if (root2 == null) {
            backParentFolderButton?.visibility = View.GONE
        } else {
            backParentFolderButton?.visibility = View.VISIBLE
            // The button is labelled with the parent folder's name. When the root has no FileItem
            // parent, it shows the root folder title.
            val parent = getRootParentItem()
            if (parent != null) {
                backParentFolderButton?.text = parent.name
            } else {
                backParentFolderButton?.text = DisplayStrings.rootFolderTitle
            }
        }
    }

    /**
     * If the current root has no parent item, null is passed, which lists the top level.
     */
    fun openParentFolder() {
        setCurrentDocumentListRoot(getRootParentItem()?.key)
    }

    /**
     * Closes any swipe menu, then loads the list for the current type.
     */
    fun refreshListForType() {
        fileRecyclerView?.smoothCloseMenu()

        when (type) {
            NavigationSection.DOCUMENT -> {
                setCurrentDocumentListRoot(currentDocumentListRootKey)
            }

            NavigationSection.FAVORITE -> {
                // Swipe menus are off in the favorite and recent sections. In the documents
                // section setCurrentDocumentListRoot turns them on again.
                fileRecyclerView?.setSwipeItemMenuEnabled(false)
                adapter?.setItems(DocumentManager.getFavoriteItems())
            }

            NavigationSection.RECENT -> {
                fileRecyclerView?.setSwipeItemMenuEnabled(false)
                adapter?.setItems(DocumentManager.getRecentItems())
            }
        }
    }

    /**
     * Shows the toolbar for the current section, and in the documents section switches between the
     * edit and non-edit layouts.
     */
    fun updateToolbarVisibility() {
        when (type) {
            NavigationSection.DOCUMENT -> {
                documentsToolbar?.visibility = View.VISIBLE
                recentFavoriteToolbar?.visibility = View.GONE

                if (isEditMode) {
                    nonEditModeLayout?.visibility = View.GONE
                    editModeLayout?.visibility = View.VISIBLE
                    tabButtonsContainer?.visibility = View.GONE
                    bottomEditLayout?.visibility = View.VISIBLE
                } else {
                    // Outside edit mode in the documents section, the selection is cleared on
                    // every call, so actionTargetList then falls back to all items.
                    adapter?.selectedKeys?.clear()
                    nonEditModeLayout?.visibility = View.VISIBLE
                    editModeLayout?.visibility = View.GONE
                    tabButtonsContainer?.visibility = View.VISIBLE
                    bottomEditLayout?.visibility = View.GONE
                }
            }

            NavigationSection.FAVORITE -> {
                documentsToolbar?.visibility = View.GONE
                recentFavoriteToolbar?.visibility = View.VISIBLE
                clearAllButton?.setText(R.string.nav_files_favorite_clearall)
                // The clear button's text colour depends on whether the favorite or the recent
                // section is shown.
                context.resources?.getColor(R.color.color_nav_toolbar_favorite_clear_text, null)?.let {
                    clearAllButton?.setTextColor(it)
                }
            }

            NavigationSection.RECENT -> {
                documentsToolbar?.visibility = View.GONE
                recentFavoriteToolbar?.visibility = View.VISIBLE
                clearAllButton?.setText(R.string.nav_files_recent_clearall)
                context.resources?.getColor(R.color.color_nav_toolbar_recent_clear_text, null)?.let {
                    clearAllButton?.setTextColor(it)
                }
            }
        }

        // In a compact layout the close button is hidden only during edit mode in the documents
        // section.
        if (ViewMetrics.isCompactLayout()) {
            val closeButton = findViewById<View>(R.id.id_close_btn) as? Button
            if (isEditMode && type == NavigationSection.DOCUMENT) {
                closeButton?.visibility = View.GONE
            } else {
                closeButton?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The flag is set first because the adapter and updateToolbarVisibility read it. Turning edit
     * mode off clears the selection in updateToolbarVisibility, and the list is then reloaded.
     */
    fun setEditMode(editModeOn: Boolean) {
        isEditMode = editModeOn
        fileRecyclerView?.setSwipeItemMenuEnabled(!isEditMode)
        updateEditButtonLabels()
        updateToolbarVisibility()
        refreshListForType()
    }

    /**
     * Gives the current root folder's name, or the "documents" string when there is no root or it
     * can't be found.
     */
    private fun getRootItemTitle(): String {
        return currentDocumentListRootKey?.let { key ->
            DocumentManager.findFileItem(key, true)
        }?.name ?: context.resources.getString(R.string.documents)
    }

    /**
     * Follows the root's weak parent reference. The result is null when there is no root, the
     * reference has been cleared or the parent isn't a FileItem.
     */
    private fun getRootParentItem(): FileItem? {
        return currentDocumentListRootKey?.let { key ->
            DocumentManager.findFileItem(key, true)
        }?.getParentReference()?.get() as? FileItem
    }

    /**
     * Property initializers run during construction, so this is already set when onFinishInflate
     * hands it to the recycler view.
     */
    private val swipeMenuCreator = MenuActionDispatcher(5, this)

    /**
     * Matches on getDocumentKey, not on key. It works on a copy of the adapter's items and assigns
     * the copy back.
     */
    fun removeDocumentFromList(documentKey: String) {
        adapter?.let {a->
            a.items?.let { items ->
                val newList = ArrayList<FileItem>().apply { addAll(items) }

                // the last matching entry is removed
                var targetIndex = -1
                for (idx in newList.indices) {
                    if (newList[idx].getDocumentKey() == documentKey) {
                        targetIndex = idx
                    }
                }

                // For example, with document keys [a, b, a] and "a", index 2 is removed. With no
                // match the items stay as they were, but the rows are still rebound below.
                if (targetIndex >= 0) {
                    newList.removeAt(targetIndex)
                    a.items = newList
                }
            }
        }

        adapter?.notifyDataSetChanged()
    }

    /**
     * Shows a confirmation through actionListener, and acts only when the returned listener's
     * onComplete runs.
     */
    fun confirmMoveOrRemove(keys: MutableList<String>) {
        // A name is given only for a single key; for several keys the title is null.
        val oneItemTitle = if (keys.size == 1) {
            keys.firstOrNull()?.let { firstKey ->
                DocumentManager.findFileItem(firstKey, true)?.name
            }
        } else {
            null
        }

        val resultImpl = object : ProcessingResultListener {
            override fun onStart() {
            }

            override fun onDismiss() {
            }

            override fun onComplete() {
                // Without a current selection the open-document check below is skipped.
                val current = adapter?.selectedKey
                // If the open item is being deleted, a fallback item is opened first. If neither
                // fallback exists, return ends onComplete here, so the steps below don't run.
                if (current != null && keys.contains(current)) {
                    val target = DocumentManager.getPrimaryFallbackItem()
                        ?: DocumentManager.getSecondaryFallbackItem()
                        ?: return
                    actionListener?.onDocumentOpened2(String(target.key.toCharArray()))
                }
                // The listener hears about the keys before DocumentManager deletes them. Leaving
                // edit mode afterwards reloads the list.
                actionListener?.onFilesDeleted(keys)
                DocumentManager.deleteItems(keys, false)
                adapter?.selectedKeys?.clear()
                setEditMode(false)
            }
        }

        actionListener?.confirmAction(resultImpl, oneItemTitle)
    }

    /**
     * Scrolls to currentSelectedItemKey in whatever list is on screen. The first match wins, and
     * if there is no match no scroll happens.
     */
    fun scrollToSelectedItem() {
        val targetKey = currentSelectedItemKey ?: return

        // The index is searched among the items the adapter currently shows, so it matches the
        // displayed section.
        val children = adapter?.items.orEmpty()

        var targetIndex: Int? = null
        for (i in children.indices) {
            val item = children.getOrNull(i) ?: continue
            if (targetKey == item.key) {
                targetIndex = i
                break
            }
        }

        // The index is fixed now, but the scroll runs 200 ms later.
        postDelayed({
            targetIndex?.let { fileRecyclerView?.scrollToPosition(it) }
        }, 200)
    }

    /**
     * Asks the listener to refresh as soon as a search starts.
     */
    override fun onSearchStart() {
        actionListener?.onListChanged()
    }

    /**
     * Moves the current action targets by passing the query string as the first argument to
     * DocumentManager.moveItems. Nothing is moved when the list is empty.
     */
    override fun onQueryChanged(query: String?) {
        val listMoved = actionTargetList

        if (listMoved.isNotEmpty()) {
            DocumentManager.moveItems(query, listMoved)
        }

        // Posting runs onListChanged on a later pass of the UI loop, after moveItems has returned.
        post {
            actionListener?.onListChanged()
        }
    }

    override fun onSearchEnd() {
    }

    /**
     * When run, performs a click on the view and then notifies the listener. Either one may be
     * null, and then that step is skipped.
     */
    class ClickDelayRunnable(view: View?, _listener: OnDelayedClickListener) : Runnable {
        private val view: View?
        private val listener: OnDelayedClickListener?

        init {
            this.view = view
            this.listener = _listener
        }

        override fun run() {
            view?.performClick()
            listener?.onDelayedClick()
        }

        interface OnDelayedClickListener {
            fun onDelayedClick()
        }
    }

    /**
     * Drops the pending hover action and the hovered key, removes every callback on
     * fileItemDelayHandler (a null token matches all), and resets the background of the visible
     * rows only.
     */
    fun clearHoverHighlights() {
        fileItemSelectActionRunnableForDelay = null
        curHoverFileItemKey = null
        fileItemDelayHandler.removeCallbacksAndMessages(null)

        val layoutManager = this.layoutManager
        val firstVisiblePosition = layoutManager?.findFirstVisibleItemPosition()
        val lastVisiblePosition = layoutManager?.findLastVisibleItemPosition()

        firstVisiblePosition?.let { first ->
            lastVisiblePosition?.let { last ->
                for (i in first..last) {
                    layoutManager?.findViewByPosition(i)?.setBackgroundResource(R.drawable.bg_nav_fileitem)
                }
            }
        }
    }

    companion object {
        /** The back button of the files list: lists the parent folder of the current root. */
        @JvmStatic
        fun updateRootListFromParent(layout: PDFFilesNavigationLayout) = layout.openParentFolder()
    }

    /**
     * In this class only onDocumentOpened2, onFilesDeleted, onListChanged and confirmAction are
     * called.
     */
    interface ActionListener {
        fun onDocumentOpened2(fileItemKey: String?)

        fun onItemSelected(request: SearchState)

        fun onFileOpened(fileItemKey: String)

        fun onFolderSelected(folderKey: String)

        fun onClose()

        fun onFilesDeleted(documentKeys: MutableList<String>)

        fun onDismiss()

        fun onListChanged()

        fun onBoundsChanged(bounds: Rect)

        fun confirmAction(listener: ProcessingResultListener, fileName: String?)
    }
}
