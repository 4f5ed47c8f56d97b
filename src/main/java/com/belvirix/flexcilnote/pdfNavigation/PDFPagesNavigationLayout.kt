/*
 * Shows one document's pages as a thumbnail grid in a navigation panel and forwards every page
 * action (tap, long press, add, paste, move, duplicate, rotate, filter) to a host-supplied
 * PageActionListener. onFinishInflate must run first: it finds the child views, gives each button
 * a listener object built with this layout and an integer code, and creates the grid's layout
 * manager, PageVisibilityOwner adapter, scrollbar link and range-selection manager. currentDocKey,
 * editing, filterMode and the pending add-page fields are shared by the methods. loadDocument and
 * updateEditUi keep the title, toolbars, filter buttons and lock icons in line with that state.
 * Longer work is posted to the view's queue as runnables, usually after showProgress, and when
 * u_2.g is true the add and move paths are gated and call checkProAccess instead.
 */
package com.belvirix.flexcilnote.pdfNavigation

import android.content.Context
import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.u_2
import androidx.recyclerview.widget.GridLayoutManager
import app.share.WritingActionRunnable
import addpage.AddPageListener
import recording.AudioRecordingReferences
import app.bookmark.AudioBookmarkSync
import app.callbacks2.ProcessingResultListener
import app.callbacks2.ScrollListener
import app.pagestore.PagesClipboard
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.CustomRecyclerViewVerticalScrollbar
import com.belvirix.flexcilnote.ui.GridRecyclerView
import com.belvirix.flexcilnote.ui.publicdata.NotePageConfigureItem
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataProvider
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import app.runnables.DispatchRunnable
import app.control.DrawingResources
import app.control.ViewMetrics
import app.document.core.DocumentManager
import app.belradex.ImageProviderListener
import kotlin.jvm.internal.Ref
import app.braronor.callbacks.AddPagesFileCallback
import app.braronor.callbacks.AnnotationFilter
import app.braronor.callbacks.MovePagesRunnable
import app.braronor.callbacks.PageNavClickListener
import app.braronor.callbacks.PageNavDeferredRunnable
import app.braronor.callbacks.PageNavEditListener
import app.braronor.callbacks.PageNavSelectAllListener
import app.braronor.callbacks.PagesNavClickListener
import app.braronor.callbacks.PagesNavRunnable
import app.braronor.callbacks.PagesRefreshAction
import app.braronor.callbacks.PdfPageMovingInfo
import app.pdf.session.PdfDocumentSession
import app.drawing.model.DocumentRegistry
import app.drawing.model.DropAction
import app.listener.SearchState
import app.listener.SearchViewCallback
import app.documents.MultiClickListener
import selection.PagesTouchListener
import app.documents.SelectionManager
import app.dispatch.TaskRunnable

/**
 * Also acts as a SearchViewCallback: search start notifies the host, search end does nothing, and
 * onQueryChanged treats the reported document key as the destination for moving the selected
 * pages.
 */
class PDFPagesNavigationLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), SearchViewCallback {

    /**
     * Host callbacks. Every use in this class goes through the nullable pageActionListener, so
     * with no listener set each callback is skipped, while the runnables and disk writes around
     * those calls still happen.
     */
    interface PageActionListener {
        fun onDocumentOpened(fileItemKey: String)
        fun onPageTapped(fileItemKey: String, pageKey: String)
        fun onPageLongPress(pageView: View, fileItemKey: String, pageKeys: ArrayList<String>)
        fun openPage(item: SearchState)
        fun onPagesSelected(selectedPageKeys: List<String>)
        fun onFilterChanged()
        /**
         * Called by rotateSelectedPages after the new rotations are saved; pages gets the
         * adapter's selection list, allPages the selected page keys, and onComplete a
         * PagesRefreshAction holding the selected indices.
         */
        fun rotatePages(fileItemKey: String, pages: ArrayList<String>, allPages: ArrayList<String>, degrees: Float, onComplete: PagesRefreshAction)
        fun onSelectionChanged()
        fun onPagesChanged()
        fun getPageMoveInfo(): PdfPageMovingInfo?
        fun showConfirmDialog(titleResId: Int, messageResId: Int, listener: ProcessingResultListener)
        fun requestDocumentAction(fileItemKey: String, statusPolicy: DropAction, listener: ProcessingResultListener)
        fun requestFormattedAction(listener: ScrollListener)
        fun showMessage(message: String?)
        fun showProgressMessage(message: String)
        fun onPageDocumentChanged(fileItemKey: String)
        fun onPagesOrientationChanged(orientation: Int, fileItemKey: String, pageKeys: List<String>)
        fun onPageSelectionCleared()
        /**
         * onAddPageClick passes a null fileItemKey with the paste callback and the grid's file
         * item key with the normal add-page callback.
         */
        fun showPageOptions(pageIndex: Int, anchorRect: Rect, listener: AddPageListener, fileItemKey: String?)
        fun onCloseRequested()
        fun onPageActionStarted()
        /** The do-action button of the page grid was tapped. */
        fun onActionButtonClicked()
        fun onEnableAddPageButton(enabled: Boolean)
        /** The add-template buttons, tagged with a newly added template's key. */
        fun getListOfAddTemplateButton(): List<TextView>
        fun onPageActionDone()
        fun onPageActionCanceled()
        fun onPagesRefreshed()
    }

    var pageActionListener: PageActionListener? = null
    /**
     * Set by loadDocument. If the requested file item can't be found, it is replaced with the
     * current or the default document's key.
     */
    var currentDocKey: String? = null

    private var allSelectButton: Button? = null
    private var editButton: ImageButton? = null
    private var toolsetUnselectedView: View? = null
    private var toolsetSelectedView: View? = null
    /**
     * An assignment is dropped when no document is loaded or when the mode is unchanged. Otherwise
     * the field changes and reloadPages forces a full loadDocument with the new filter.
     */
    var filterMode: AnnotationFilter = AnnotationFilter.All
        set(mode) {
            if (currentDocKey == null) return
            if (mode == field) return
            field = mode
            reloadPages()
        }
    /**
     * Recorded by onAddPageClick only on the normal add-page path, not the paste path.
     * clearSelection uses pendingPageIndex to refresh that grid item, and it stays -1 until the
     * first add-page tap.
     */
    var pendingDocKey: String? = null
    var pendingPageIndex: Int = -1

    /**
     * Backing flag for editMode. loadDocument and clearSelection reset it directly, which skips
     * the setter's adapter update; clearSelection clears the adapter's editMode itself.
     */
    private var editing = false

    /**
     * Acts only on a real change. It refreshes the header first, then sets the adapter's edit mode
     * and rebinds every item, so toggling costs a full grid redraw.
     */
    var editMode: Boolean
        get() = editing
        set(value) {
            if (value != editing) {
                editing = value
                updateEditUi()
                pageAdapter?.let {
                    it.editMode = value
                    it.notifyDataSetChanged()
                }
            }
        }

    private var selectionHelper: SelectionManager? = null
    var isPageLoadPending = false
    /**
     * Built once when the layout is constructed and wraps this instance, so it stays valid across
     * document changes.
     */
    val imageProviderListenerImpl: ImageProviderListener = AddPagesFileCallback(this)
    var onImagePickerProviderListener: PDFFilesNavigationContainerMain.FileNavigationListener? = null
    // Callers name the listeners by these shorter names too.
    val imagePickerProviderListener get() = onImagePickerProviderListener
    val filesNavigationListener get() = onImagePickerProviderListener
    val actionListener get() = pageActionListener
    private var slideToggleButton: ImageButton? = null
    private var titleTextView: TextView? = null
    /**
     * recyclerView, layoutManager, pageAdapter and the scrollbar are assigned in onFinishInflate
     * and are null before it runs.
     */
    var recyclerView: GridRecyclerView? = null
    private var layoutManager: GridLayoutManager? = null
    var pageAdapter: PageVisibilityOwner? = null
    private var recyclerViewScrollbar: CustomRecyclerViewVerticalScrollbar? = null
    private var doActionButton: Button? = null
    /**
     * Reads the orientation of the first selected page from the page frames stored on disk. The
     * result is landscape only when that frame is wider than it is tall, so a 842×595 frame gives
     * landscape and 600×600 gives portrait. A missing key, file item, document or matching page
     * falls through to portrait.
     */
    private fun getCurrentPageOrientation(): Int {
        val firstSelectedKey = pageAdapter?.getSelectedPageKeys()?.get(0)
        val qrt = currentDocKey

        if (!qrt.isNullOrEmpty() && !firstSelectedKey.isNullOrEmpty()) {
            val item = DocumentManager.findFileItem(qrt, true)
            val session = item?.document
            if (session != null) {
                // Reloads the whole page list from the document directory on every call; nothing
                // is cached here.
                val pages = DocumentPage.loadPages(session.getDocumentDir()!!)
                pages?.forEach { page ->
                    if (page.pageKey == firstSelectedKey) {
                        val frame = page.frame
                        if (frame.getWidth() > frame.getHeight()) {
                            return NotePageConfigureItem.Orientation.LANDSCAPE.value
                        }
                    }
                }
            }
        }

        return NotePageConfigureItem.Orientation.PORTRAIT.value
    }

    /**
     * Starting a search notifies the host that the selection state has changed.
     */
    override fun onSearchStart() {
        pageActionListener?.onSelectionChanged()
    }

    override fun onSearchEnd() {
    }

    /**
     * Builds a new string with the same characters as currentDocKey, or returns null when no
     * document is loaded.
     */
    fun getFileItemKey(): String? {
        return currentDocKey?.toCharArray()?.joinToString("")
    }

    fun getItemCount(): Int {
        return pageAdapter?.itemCount ?: 0
    }

    fun getRecyclerViewChildCount(): Int {
        return recyclerView?.childCount ?: 0
    }

    /**
     * Returns a fresh empty list when there is no adapter, so callers can check the size without a
     * null check.
     */
    fun getSelectedPageKeys(): List<String> = pageAdapter?.getSelectedPageKeys() ?: ArrayList()

    /**
     * Chooses which confirmation guards a move. Any audio reference wins, and otherwise moving
     * every page asks the move-all question. For example, 5 of 5 pages with no audio shows the
     * move-all dialog, while 3 of 5 runs function at once. The dialogs run function only from
     * onComplete.
     */
    fun confirmMove(audioDoc: Boolean, selectedCount: Int, docPageCount: Int, function: () -> Unit) {
        if (audioDoc) {
            pageActionListener?.showConfirmDialog(
                R.string.nav_audiopage_move_caustion_title,
                R.string.movepage_audiodata_caustion_msg,
                object : ProcessingResultListener {
                    override fun onStart() {}
                    override fun onComplete() {
                        function()
                    }

                    override fun onDismiss() {}
                })
        } else if (selectedCount == docPageCount) {
            pageActionListener?.showConfirmDialog(
                R.string.nav_files_moveall,
                R.string.nav_page_move_all_msg,
                object : ProcessingResultListener {
                    override fun onStart() {}
                    override fun onComplete() {
                        function()
                    }

                    override fun onDismiss() {}
                })
        } else {
            function()
        }
    }

    /**
     * Returns u_2.g and, when it is true, also notifies onSelectionChanged. The callers here
     * ignore the result and stop whatever they were doing.
     */
    fun checkProAccess(): Boolean {
        return if (u_2.g) {
            pageActionListener?.onSelectionChanged()

            true
        } else {
            false
        }
    }

    /**
     * Walks the visible positions from first to last inclusive and clears each add-page button's
     * selected state. Outside edit mode it hides every such button; in edit mode it hides only the
     * last item's button. It never makes a button visible. An empty grid gives
     * RecyclerView.NO_POSITION (-1) for both ends, so the loop finds no view and ends.
     */
    fun updateAddPageButtons() {
        val first = layoutManager?.findFirstVisibleItemPosition()
        val last = layoutManager?.findLastVisibleItemPosition()

        if (first != null) {
            if (last != null && first <= last) {
                var position = first
                while (true) {
                    val view = layoutManager?.findViewByPosition(position)
                    val cast = view?.findViewById<View>(R.id.id_addpage_btn) as? ImageButton
                    if (cast != null) {
                        cast.setSelected(false)
                        if (editMode) {
                            if (position + 1 == pageAdapter?.itemCount) {
                                cast.visibility = INVISIBLE
                            }
                        } else {
                            cast.visibility = INVISIBLE
                        }
                    }
                    if (position == last) {
                        return
                    }
                    position++
                }
            }
        }

    }

    /**
     * Maps a point, given in the coordinates of the recycler view's parent, to the visible
     * position whose widened add-page hit area contains it. It shifts the point into recycler
     * coordinates, then into each child's coordinates. The first match wins, and -1 means the
     * point is outside the grid or not near any button.
     */
    fun getAddPageIndexAt(pointF: PointF): Int {
        var rightEdge: Float
        var space1Width: Int
        var space2Width: Int
        var leftEdge: Int
        val rect = Rect()
        recyclerView?.getHitRect(rect)

        if (rect.contains(pointF.x.toInt(), pointF.y.toInt())) {
            val point = PointF(pointF.x - rect.left, pointF.y - rect.top)
            val first = layoutManager?.findFirstVisibleItemPosition()
            val last = layoutManager?.findLastVisibleItemPosition()

            if (first != null) {
                if (last != null && first <= last) {
                    var position = first

                    while (true) {
                        val view = layoutManager?.findViewByPosition(position)
                        if (view != null) {
                            val rect2 = Rect()
                            view.getHitRect(rect2)
                            val point2 = PointF(point.x - rect2.left, point.y - rect2.top)
                            val view2 = view.findViewById<View>(R.id.id_addpage_btn) as? ImageButton
                            if (view2 != null) {
                                val space1 = view.findViewById<View>(R.id.id_space1)
                                if (space1 != null) {
                                    space1Width = space1.width
                                } else {
                                    // A spacer view missing from the item falls back to 6 dp, for
                                    // example 12 px at density 2.
                                    space1Width = (ViewMetrics.density * 6).toInt() }
                                val space2 = view.findViewById<View>(R.id.id_space2)
                                if (space2 != null) {
                                    space2Width = space2.width
                                } else {
                                    space2Width = (ViewMetrics.density * 6).toInt() }
                                val rect3 = Rect()
                                view2.getHitRect(rect3)

                                // Widen the hit area by one button width plus the spacer on each side
                                val width = rect3.width()
                                leftEdge = rect3.left - width
                                rightEdge = rect3.right + width.toFloat()

                                // Worked example: a button spanning 100 to 124 (width 24) with
                                // 6-px spacers gives a hit range of 70 to 154 horizontally; the
                                // vertical bounds stay the button's own.
                                rect3.left = leftEdge - space1Width
                                rect3.right = (rightEdge + space2Width).toInt()
                                if (rect3.contains(point2.x.toInt(), point2.y.toInt())) {
                                    return position
                                }
                            }
                        }
                        if (position == last) {
                            break
                        }
                        position++
                    }
                }
            }
        }

        return -1
    }

    /**
     * Moves the selected pages described by currentDocInfo either within their own document or
     * into newFileItemKey. newDocPageCount is passed on as the destination index. Every lookup
     * failure returns without any message to the user.
     */
    fun movePagesToDocument(currentDocInfo: PdfPageMovingInfo, newFileItemKey: String, newDocPageCount: Int) {
        var hasAudioData = false
        // When u_2.g is true, only a move inside the same document that is a note or planner may
        // continue. Any move to another document, or within some other kind of document, calls
        // checkProAccess and stops.
        if (u_2.g) {
            val restricted: Boolean
            if (currentDocInfo.fileItemKey == newFileItemKey) {
                val item = DocumentManager.findFileItem(newFileItemKey, true) ?: return
                restricted = !item.isNote() && !item.isPlanner()
            } else {
                restricted = true
            }
            if (restricted) {
                checkProAccess()
                return
            }
        }
        val currentFileKey = currentDocInfo.fileItemKey ?: return
        val currentFileItem = DocumentManager.findFileItem(currentFileKey, true) ?: return
        val currentDocKey = currentFileItem.getDocumentKey() ?: return
        val currentRenteTro = DocumentManager.getPdfSession(currentDocKey) ?: return
        // Moving within the same document needs no confirmation and no audio check; it shows
        // progress and posts a WritingActionRunnable.
        if (currentFileKey == newFileItemKey) {
            showProgress(resources.getString(R.string.progressing_msg_nav_pageedit_moving))
            post(
                WritingActionRunnable(
                    newDocPageCount,
                    currentDocInfo,
                    this,
                    currentDocKey
                )
            )
        } else {
            // The audio check and page count below use currentFileItem, the source document, even
            // though the key is named newDocKey.
            val newDocKey = currentFileItem.getDocumentKey()
            val moveDocKeys = currentDocInfo.selectedPageKeys
            if (newDocKey != null) {
                // Check whether any of the moved pages is referenced by an audio recording
                val audioDocInfo = AudioRecordingReferences.DocumentInfoFactory.create(newDocKey)
                if (audioDocInfo != null) {
                    val audioKeys = audioDocInfo.audioKeys
                    if (audioKeys != null) {
                        val it = audioKeys.iterator()
                        while (true) {
                            if (it.hasNext()) {
                                val audioKey = it.next()
                                // A recording without sync info, or without pages for this
                                // document, is skipped and the scan moves to the next audio key.
                                val audioBookmark = AudioBookmarkSync.loadSyncInfoFor(audioKey, true) ?: continue
                                val matchedPages = audioBookmark.docPageKeys[newDocKey] ?: continue
                                val matchedPageKeys = matchedPages.iterator()
                                while (true) {
                                    if (!matchedPageKeys.hasNext()) {
                                        break
                                    }
                                    val pageKey = matchedPageKeys.next()
                                    // Stops at the first moved page found in a recording; one
                                    // match is enough to require the audio warning.
                                    if (moveDocKeys.contains(pageKey)) {
                                        hasAudioData = true
                                        break
                                    }
                                }
                                if (hasAudioData) {
                                    break
                                }
                            } else {
                                break
                            }
                        }
                    }
                }
                // The page count given to confirmMove is the source document's. For example,
                // moving all 8 pages of an 8-page source with no audio links asks the move-all
                // question.
                confirmMove(hasAudioData, moveDocKeys.size, currentRenteTro.getPageCount()) {
                    movePages(this, currentRenteTro, currentDocInfo, newFileItemKey, newDocPageCount)
                }
                return
            }
            // Reached only if the second getDocumentKey call returns null; the audio check is
            // skipped and only the move-all rule applies.
            confirmMove(false, moveDocKeys.size, currentRenteTro.getPageCount()) {
                movePages(this, currentRenteTro, currentDocInfo, newFileItemKey, newDocPageCount)
            }
        }
    }

    fun onPageListChanged() {
        pageActionListener?.onPagesChanged()
    }

    fun showProgress(message: String) {
        pageActionListener?.showProgressMessage(message)
    }

    /**
     * Forces a reload even when the adapter already shows the same key, so filter or content
     * changes are picked up.
     */
    fun reloadPages() {
        loadDocument(currentDocKey, true)
    }

    /**
     * PageNavDeferredRunnable (code 0) is posted to run about 200 ms after the configuration
     * change rather than inline.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        postDelayed(PageNavDeferredRunnable(this, 0), 200L)
    }

    /**
     * Each button gets a listener built with this layout and an integer code. The same class is
     * reused with different codes, for example PageNavClickListener 1 for trash, 2 for the All
     * filter and 0 for the slide toggle, so the class and code pair decides what a button does.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        val moveBtn = findViewById<View>(R.id.id_page_move) as? ImageButton
        moveBtn?.setOnClickListener(PagesNavClickListener(this, 0))
        val templateBtn = findViewById<View>(R.id.id_template_setting) as? ImageButton
        templateBtn?.setOnClickListener(PageNavSelectAllListener(this, 1))
        val panda: String =
            resources.getString(R.string.progressing_msg_nav_pageedit_duplicate_fmt)
        val duplicateBtn = findViewById<View>(R.id.id_page_duplicate) as? ImageButton
        duplicateBtn?.setOnClickListener(
            MultiClickListener(
                this,
                3,
                panda
            )
        )
        val clipboardBtn = findViewById<View>(R.id.id_page_clipboard) as? ImageButton
        clipboardBtn?.setOnClickListener(PageNavEditListener(this, 1))
        val trashBtn = findViewById<View>(R.id.id_page_trash) as? ImageButton
        trashBtn?.setOnClickListener(PageNavClickListener(this, 1))
        val shareBtn = findViewById<View>(R.id.id_page_share) as? ImageButton
        shareBtn?.setOnClickListener(PageNavSelectAllListener(this, 2))
        val rotateLeftBtn =
            findViewById<View>(R.id.id_page_counter_clockwise_rotate) as? ImageButton
        rotateLeftBtn?.setOnClickListener(PagesNavClickListener(this, 2))
        val rotateRightBtn =
            findViewById<View>(R.id.id_page_clockwise_rotate) as? ImageButton
        rotateRightBtn?.setOnClickListener(PageNavEditListener(this, 2))
        rotateLeftBtn?.visibility = View.GONE
        rotateRightBtn?.visibility = View.GONE
        shareBtn?.visibility = View.VISIBLE
        val allBtn = findViewById<View>(R.id.id_pagefilter_all) as? Button
        allBtn?.setOnClickListener(PageNavClickListener(this, 2))
        val annotatedBtn =
            findViewById<View>(R.id.id_pagefilter_annotated) as? Button
        annotatedBtn?.setOnClickListener(PageNavSelectAllListener(this, 3))
        toolsetUnselectedView = findViewById<View?>(R.id.id_toolset_unsel)
        toolsetSelectedView = findViewById<View?>(R.id.id_toolset_selected)
        val backToFileNavBtn =
            findViewById<View>(R.id.id_back_to_filenav) as? ImageButton
        backToFileNavBtn?.setOnClickListener(
            com.amplifyframework.devmenu.ScreenClickListener(
                backToFileNavBtn,
                5,
                this
            )
        )
        val slideToggleButtonView =
            findViewById<View>(R.id.id_slide_toggle_btn) as? ImageButton
        slideToggleButton = slideToggleButtonView
        slideToggleButtonView?.setOnClickListener(
            PageNavClickListener(
                this,
                0
            )
        )
        // Exactly one of the back-to-files button and the slide toggle is visible, chosen by
        // ViewMetrics.isCompactLayout.
        if (ViewMetrics.isCompactLayout()) {
            backToFileNavBtn?.visibility = View.VISIBLE
            slideToggleButton?.visibility = View.GONE
        } else {
            backToFileNavBtn?.visibility = View.GONE
            slideToggleButton?.visibility = View.VISIBLE
        }
        val allSelectBtn =
            findViewById<View>(R.id.id_allselect_helper_btn) as? Button
        allSelectButton = allSelectBtn
        allSelectBtn?.setOnClickListener(
            PageNavSelectAllListener(
                this,
                0
            )
        )
        titleTextView = findViewById<View>(R.id.id_doctitle_view) as? TextView
        recyclerView =
            findViewById<View>(R.id.id_page_recyclerview) as? GridRecyclerView
        recyclerViewScrollbar =
            findViewById(R.id.id_page_recyclerview_scrollbar)
        val navigationPdfThumbWidth: Float = DrawingResources.navigationPdfThumbWidth
        val navigationPdfPaddingHorz: Float =
            DrawingResources.navigationPdfPaddingHorz
        val gridRecyclerView = recyclerView
        // One grid cell is sized as thumbnail plus add-page button plus horizontal padding; for
        // example, 120 + 24 + 16 gives 160.
        gridRecyclerView?.setGridItemWidth(
            navigationPdfThumbWidth + DrawingResources.navigationPdfAddButtonWidth + navigationPdfPaddingHorz
        )
        layoutManager = GridLayoutManager(context, 1)
        // The adapter is built with the layout manager just created, so the `!!` cannot fail here.
        pageAdapter = PageVisibilityOwner(context, layoutManager!!)
        pageAdapter?.setActionCallback(object :
            PageVisibilityOwner.ActionCallback {
            // A long press first switches on edit mode, which rebinds the whole grid. Only after
            // that does it check the view, so a null view still leaves edit mode on and returns
            // false. The host then receives the selected keys as they are after the switch.
            override fun onPageLongClick(view: View?, fileItemKey: String, pageKey: String): Boolean {
                if (!editMode) {
                    editMode = true
                }
                if (view == null) {
                    return false
                }
                pageActionListener?.onPageLongPress(
                    view,
                    fileItemKey,
                    pageAdapter?.getSelectedPageKeys() ?: ArrayList<String>()
                )
                return true
            }

            // In edit mode a tap only refreshes the header; outside it, the tap is forwarded to
            // the host to open the page.
            override fun onPageClick(fileItemKey: String, pageKey: String) {
                if (editMode) {
                    updateEditUi()
                    return
                }
                pageActionListener?.onPageTapped(fileItemKey, pageKey)
            }

            override fun onAddPageClick(pageIndex: Int, anchorRect: Rect, fileItemKey: String) {
                // Same gate as addPage: when u_2.g is true, only notes or planners under
                // DocumentManager.maxPageCount pages may add. A missing session counts as 0 pages.
                if (u_2.g) {
                    var limitReached: Boolean
                    val item = DocumentManager.findFileItem(fileItemKey, true)
                    if (item != null && item.isNote() || item != null && item.isPlanner()) {
                        val session = DocumentManager.getPdfSession(fileItemKey)
                        limitReached = (session?.getPageCount() ?: 0) >= DocumentManager.maxPageCount
                    } else {
                        limitReached = true
                    }
                    if (limitReached) {
                        checkProAccess()
                        return
                    }
                }

                // The BooleanRef is handed to the callback object, so the callback reads the same
                // box this method filled in.
                val haveDifferentDocumentForMoving = Ref.BooleanRef()
                var ttsDocKey = PagesClipboard.clipboardDocKey
                // The flag is set only when the clipboard holds pages from a different document
                // that has a loaded document. It takes that source policy's isMoveAllowed value,
                // and false when no policy is found.
                if (ttsDocKey != null && ttsDocKey != fileItemKey) {
                    val session = DocumentManager.getPdfSession(ttsDocKey)
                    if (session?.document != null) {
                        val copyrightPolicy = DocumentRegistry.findPolicy(PagesClipboard.clipboardSourceKey)
                        haveDifferentDocumentForMoving.element = copyrightPolicy?.isMoveAllowed ?: false
                    }
                }
                // A clipboard with pages from this same document, or from another document whose
                // policy doesn't allow moving, shows paste options with no file key. Any other
                // case falls through to the normal options with the clipboard key still passed
                // along.
                if (ttsDocKey != null && PagesClipboard.clipboardPageKeys.isNotEmpty() && !haveDifferentDocumentForMoving.element) {
                    pageActionListener?.showPageOptions(
                        pageIndex,
                        anchorRect,
                        PastePagesCallback(
                            pageIndex,
                            this@PDFPagesNavigationLayout,
                            fileItemKey,
                            ttsDocKey,
                            haveDifferentDocumentForMoving
                        ),
                        null
                    )
                    return
                }
                pendingDocKey = fileItemKey
                pendingPageIndex = pageIndex
                pageActionListener?.showPageOptions(
                    pageIndex,
                    anchorRect,
                    PagesNavigationListener(
                        pageIndex,
                        this@PDFPagesNavigationLayout,
                        fileItemKey,
                        ttsDocKey,
                        haveDifferentDocumentForMoving
                    ),
                    fileItemKey
                )
            }
        })
        recyclerView?.setAdapter(pageAdapter)
        recyclerView?.setLayoutManager(layoutManager)
        recyclerView?.setOnUpdateGridSpanCountListener(
            object : GridRecyclerView.SpanCountListener {
                override fun onSpanCountChanged(newCount: Int, totalCount: Int) {
                    // newCount is divided by totalCount and truncated, the three cell-width parts
                    // are subtracted, and the result is halved and never below 0. For example,
                    // 1000 / 4 = 250, then 250 − 120 − 16 − 24 = 90, which gives an offset of 45.
                    val columnOffset: Int =
                        Integer.max(
                            0,
                            (((newCount.toFloat() / totalCount).toInt() - DrawingResources.navigationPdfThumbWidth - DrawingResources.navigationPdfPaddingHorz - DrawingResources.navigationPdfAddButtonWidth) / 2.0f).toInt()
                        )
                    pageAdapter?.columnOffset = columnOffset
                }
            }
        )
        // The custom scrollbar is bound to the grid and then fed its scroll events, so it tracks
        // both the adapter and the scroll position.
        recyclerViewScrollbar?.setRecyclerView(recyclerView)
        val recyclerView2 = recyclerView
        if (recyclerView2 != null) {
            val recyclerViewScrollbar2 = recyclerViewScrollbar!!
            recyclerView2.addOnScrollListener(
                CustomRecyclerViewVerticalScrollbar.ScrollListener (
                    recyclerViewScrollbar2
                )
            )
        }
        selectionHelper = SelectionManager(object : SelectionManager.SelectionCallback {
            // The range is inclusive at both ends. For example, start 2 and end 5 set four items
            // and notify a change of count 4 from position 2, and the header is then refreshed.
            override fun setRangeSelected(start: Int, end: Int, selected: Boolean) {
                val adapter = pageAdapter!!
                for (i in start..end) {
                    adapter.setSelectedAt(i, selected)
                }
                adapter.notifyItemRangeChanged(start, (end - start) + 1)
                updateEditUi()
            }

            override fun getSelection(): ArrayList<String> {
                val adapter = pageAdapter!!
                return adapter.getSelectionList()
            }
        }).also {
            it.mode = SelectionManager.SelectionMode.FirstItemDependent
            this.selectionHelper = it
        }
        // The touch listener gets the selection manager after construction; the statement above
        // has already assigned selectionHelper, so it is not null here.
        recyclerView?.addOnItemTouchListener(
            PagesTouchListener(pageAdapter!!).apply {
                selectionManager = this@PDFPagesNavigationLayout.selectionHelper
            })
        val editButton = findViewById<View>(R.id.id_page_editing_btn) as? ImageButton
        this.editButton = editButton
        editButton?.setOnClickListener(
            PagesNavClickListener(
                this,
                1
            )
        )
        val doActionButtonView = findViewById<View>(R.id.id_doaction_btn) as? Button
        doActionButton = doActionButtonView
        doActionButtonView?.setOnClickListener(
            PageNavEditListener(
                this,
                0
            )
        )
        // PagesNavRunnable (code 1) is posted so that it runs after inflation finishes.
        post(PagesNavRunnable(this, 1))
    }

    /**
     * Without force, it does nothing when the adapter already shows this key. Otherwise it leaves
     * edit mode through the flag and loads the key. A null key blanks the title and clears the
     * adapter's document.
     */
    fun loadDocument(fileItemKey: String?, force: Boolean) {
        if (!force && pageAdapter?.currentDocKey == fileItemKey) {
            return
        }
        editing = false
        val docKey = fileItemKey?.toCharArray()?.joinToString("")
        currentDocKey = docKey
        if (docKey == null) {
            titleTextView?.text = ""
            pageAdapter?.setDocument(currentDocKey, filterMode)
            return
        }
        val fileItem = DocumentManager.findFileItem(docKey, true)
        // An unknown file item falls back to the current document, then to the default one, and
        // the host is told which key was opened. If neither exists it returns with currentDocKey
        // still set and the adapter unchanged. On either fallback fileItem stays null, so the
        // title is left empty.
        if (fileItem == null) {
            val documentInfo = DocumentManager.getCurrentDocumentInfo()
            if (documentInfo != null) {
                val documentKey = documentInfo.getKey().toCharArray().joinToString("")
                this.currentDocKey = documentKey
                pageActionListener?.onDocumentOpened(documentKey)
            } else {
                val defaultDocumentInfo = DocumentManager.getDefaultDocumentInfo() ?: return
                val documentKey = defaultDocumentInfo.getKey().toCharArray().joinToString("")
                currentDocKey = documentKey
                pageActionListener?.onDocumentOpened(documentKey)
            }
        }
        val view = titleTextView
        if (view != null) {
            view.text = fileItem?.getName() ?: ""
        }
        pageAdapter?.setDocument(currentDocKey, filterMode)
        updateEditUi()
    }

    /**
     * Leaves edit mode, unselects every page item and rebinds the grid, then refreshes the pending
     * add-page index. It needs pageAdapter to exist.
     */
    fun clearSelection() {
        editing = false
        updateEditUi()
        val adapter = pageAdapter!!
        val index = pendingPageIndex
        for (item in adapter.pageItems) {
            item.selected = false
        }
        adapter.editMode = false
        adapter.notifyDataSetChanged()
        adapter.notifyItemChanged(index)
    }

    /**
     * In edit mode, the header shows the select-all button and Done. With at least one selected
     * page, the selected toolset replaces the title, and the button reads unselect-all when every
     * item is selected, or else the count, for example 3 of 10 formatted with 3. With none
     * selected it shows the empty check and select-all. Outside edit mode it shows the title, the
     * edit button and Close.
     */
    fun updateEditUi() {
        if (editMode) {
            allSelectButton?.visibility = View.VISIBLE
            editButton?.visibility = View.GONE
            doActionButton?.setText(R.string.done)
            val selectedCount = pageAdapter?.getSelectedCount() ?: 0
            if (selectedCount > 0) {
                titleTextView?.visibility = View.GONE
                toolsetUnselectedView?.visibility = View.GONE
                toolsetSelectedView?.visibility = View.VISIBLE
                allSelectButton?.setCompoundDrawables(
                    DrawingResources.selectAllCheckDrawable,
                    null,
                    null,
                    null
                )
                if (pageAdapter?.itemCount == selectedCount) {
                    allSelectButton?.setText(R.string.nav_page_unselectall)
                } else {
                    allSelectButton?.text = String.format(
                        DrawingResources.folderItemCountFormat,
                        selectedCount
                    )
                }
            } else {
                titleTextView?.visibility = View.VISIBLE
                toolsetUnselectedView?.visibility = View.VISIBLE
                toolsetSelectedView?.visibility = View.GONE
                allSelectButton?.setCompoundDrawables(
                    DrawingResources.checkEmptyDrawable,
                    null,
                    null,
                    null
                )
                allSelectButton?.setText(R.string.nav_page_selectall)
            }
            val moveBtn = findViewById<View>(R.id.id_page_move) as? ImageButton
            val shareBtn = findViewById<View>(R.id.id_page_share) as? ImageButton
            val templateBtn = findViewById<View>(R.id.id_template_setting) as? ImageButton
            val currentFileKey = currentDocKey
            var isNoteDoc = true
            var canMove = true
            var canShare = true
            if (currentFileKey != null) {
                val currentFileItem =
                    DocumentManager.findFileItem(currentFileKey, true)
                val currentRenteTro = currentFileItem?.getDocumentInfo()
                if (currentRenteTro != null) {
                    val copyrightPolicy =
                        DocumentRegistry.findPolicy(currentRenteTro.copyright)
                    // Share is hidden only when a policy exists and blocks sharing.
                    canShare = copyrightPolicy?.shareBlocked != true
                    // canMove is false only when the policy forbids moving, and no policy at all
                    // leaves both flags true.
                    canMove = copyrightPolicy?.isMoveAllowed != false
                }
                // An unknown file item counts as a note here. The template button shows for notes
                // only when at least one page is selected, and also whenever there is no adapter.
                isNoteDoc =
                    (currentFileItem == null || currentFileItem.isNote())
            }

            moveBtn?.visibility = if (canMove) View.VISIBLE else View.GONE
            shareBtn?.visibility = if (canShare) View.VISIBLE else View.GONE
            val pageAdapter = this.pageAdapter
            templateBtn?.visibility = if (isNoteDoc && !(pageAdapter != null && pageAdapter.getSelectedCount() == 0)) View.VISIBLE else View.GONE
        } else {
            titleTextView?.visibility = View.VISIBLE
            toolsetUnselectedView?.visibility = View.VISIBLE
            toolsetSelectedView?.visibility = View.GONE
            allSelectButton?.visibility = View.GONE
            editButton?.visibility = View.VISIBLE
            doActionButton?.setText(R.string.close)
        }
        val allBtn = findViewById<View>(R.id.id_pagefilter_all) as? Button
        val annotatedBtn =
            findViewById<View>(R.id.id_pagefilter_annotated) as? Button
        // Any filter other than All marks the Annotated button as the selected filter.
        when (filterMode) {
            AnnotationFilter.All -> {
                allBtn?.isSelected = true
                annotatedBtn?.isSelected = false
            }
            else -> {
                allBtn?.isSelected = false
                annotatedBtn?.isSelected = true
            }
        }
        // Runs on every header refresh: ScreenTaskRunnable (code 19) is posted, and then the lock
        // icons are updated.
        post(androidx.activity.ScreenTaskRunnable(19, this))
        updateLockIcons()
    }

    /**
     * Adds side padding to the title only when the text would overlap the buttons on either side;
     * otherwise the title is centred with no padding. A phone's header puts the buttons in rows of
     * their own (writing_pdfnavigation_pages_header), so its title keeps none.
     */
    fun updateTitlePadding() {
        // At density 2, outside edit mode with a 160-px action button, the right padding is 160 +
        // 52 + 104 = 316 and the left is 140. On a 1000-px-wide view, any title measuring 368 px
        // or more (1000 − 2 × 316, with 8 dp of slack already added to the text) gets that
        // padding. In edit mode with pages selected the title is hidden, so its padding is left as
        // it is.
        if (ViewMetrics.isCompactLayout()) return
        val px = (70 * ViewMetrics.density).toInt()
        val px2 = (ViewMetrics.density * 26).toInt()
        val textPaint = Paint()
        if (titleTextView != null) {
            textPaint.textSize = titleTextView!!.textSize
        }
        val text = titleTextView?.text?.toString() ?: ""
        val textWidth = textPaint.measureText(text) + (8 * ViewMetrics.density)
        if (editMode) {
            val selectedCount = pageAdapter?.getSelectedCount() ?: 0
            if (selectedCount <= 0) {
                var doActionWidth =
                    doActionButton?.width ?: ((ViewMetrics.density * 80).toInt())
                var allSelectWidth = allSelectButton?.width ?: ((ViewMetrics.density * 150).toInt())
                var doActionPadding = doActionWidth + px2
                var padding = maxOf(px + allSelectWidth, doActionPadding)
                if (textWidth >= (width - padding * 2)) {
                    titleTextView?.setPadding((px + allSelectWidth), 0, doActionPadding, 0)
                } else {
                    titleTextView?.setPadding(0, 0, 0, 0)
                }
                titleTextView?.requestLayout()
            }
        } else {
            val doActionPadding = ((doActionButton?.width
                ?: ((ViewMetrics.density * 80).toInt())) + px2 + (52 * ViewMetrics.density)
                .toInt())
            val padding = maxOf(px, doActionPadding)
            if (textWidth >= (width - padding * 2)) {
                titleTextView?.setPadding(px, 0, doActionPadding, 0)
            } else {
                titleTextView?.setPadding(0, 0, 0, 0)
            }
            titleTextView?.requestLayout()
        }
        requestLayout()
        invalidate()
    }

    /**
     * When u_2.g is true, all four lock badges show, except that the trash lock is hidden for
     * notes and planners. With no document loaded it returns after showing all four. Otherwise all
     * four are hidden.
     */
    fun updateLockIcons() {
        val moveLockIcon = findViewById<View>(R.id.id_page_move_lock)
        val duplicateLockIcon = findViewById<View>(R.id.id_page_duplicate_lock)
        val clipboardLockIcon =
            findViewById<View>(R.id.id_page_clipboard_lock)
        val trashLockIcon = findViewById<View>(R.id.id_page_trash_lock)
        if (u_2.g) {
            moveLockIcon?.visibility = View.VISIBLE
            duplicateLockIcon?.visibility = View.VISIBLE
            clipboardLockIcon?.visibility = View.VISIBLE
            trashLockIcon?.visibility = View.VISIBLE
            val fileItemKey = getFileItemKey() ?: return
            val item = DocumentManager.findFileItem(fileItemKey, true)
            if ((item != null && item.isNote()) || (item != null && item.isPlanner())) {
                trashLockIcon?.visibility = View.GONE
            }
            return
        }
        moveLockIcon?.visibility = View.GONE
        duplicateLockIcon?.visibility = View.GONE
        clipboardLockIcon?.visibility = View.GONE
        trashLockIcon?.visibility = View.GONE
    }

    /**
     * Moves the selected pages into selectedDocKey. It needs a key, at least one selected page and
     * a destination item that is a document. A new session on the destination is opened only to
     * read its page count, which becomes the insert index; for example, a 12-page destination
     * gives 12.
     */
    override fun onQueryChanged(selectedDocKey: String?) {
        if (selectedDocKey == null) {
            return
        }
        val pagekeys: ArrayList<String> = pageAdapter?.getSelectedPageKeys() ?: ArrayList()
        if (pagekeys.isEmpty()) {
            return
        }
        val currentFileItem = DocumentManager.findFileItem(selectedDocKey, true) ?: return
        if (!currentFileItem.isDocument()) {
            return
        }

        val moveInfo =
            PdfPageMovingInfo(currentDocKey, pagekeys)
        val newPageCount = PdfDocumentSession(currentFileItem).getPageCount()
        movePagesToDocument(moveInfo, selectedDocKey, newPageCount)
    }

    /**
     * The total is taken before the request starts. Each progress step formats index + 1 over that
     * total, so index 0 of 4 pages prints 1 and 4. Completion and dismissal both report the page
     * list as changed.
     */
    fun duplicateSelectedPages(progressFormat: String) {
        val string = resources.getString(R.string.progressing_msg_nav_pageedit_duplicate)
        showProgress(string)
        val size = getSelectedPageKeys().size
        pageActionListener?.requestFormattedAction(object : ScrollListener {
            override fun onScrolled(index: Int) {
                val message = String.format(
                    progressFormat,
                    index + 1,
                    size
                )
                pageActionListener?.showMessage(message)
            }

            override fun onComplete() {
                onPageListChanged()
            }

            override fun onDismiss() {
                onPageListChanged()
            }
        })
    }

    /**
     * Runs rotateSelectedPages right away on the calling thread with 270 degrees; the right-hand
     * version uses 90.
     */
    fun rotateLeftCoroutine() {
        rotateSelectedPages(this, 270.0f)
    }

    fun rotateRightCoroutine() {
        rotateSelectedPages(this, 90.0f)
    }

    companion object {
        val DEFAULT_POSITION: Int = 0;

        /**
         * When u_2.g is true, only a note or planner with fewer than DocumentManager.maxPageCount
         * pages may add. For example, with a limit of 50, a 49-page note proceeds and a 50-page
         * note calls checkProAccess. The work itself is posted as DispatchRunnable code 3 after
         * the progress message.
         */
        fun addPage(
            nav: PDFPagesNavigationLayout,
            newDocKey: String,
            selectedPages: Int
        ) {
            if (u_2.g) {
                var docKey: Boolean
                val item = DocumentManager.findFileItem(newDocKey, true)
                if (item != null && item.isNote() || item != null && item.isPlanner()) {
                    val session = DocumentManager.getPdfSession(newDocKey)
                    docKey =
                        (session?.getPageCount() ?: 0) >= DocumentManager.maxPageCount
                } else {
                    docKey = true
                }
                if (docKey) {
                    nav.checkProAccess()
                    return
                }
            }
            val string = nav.resources.getString(R.string.progressing_msg_nav_pageedit_adding)
            nav.showProgress(string)
            nav.post(DispatchRunnable(nav, newDocKey, selectedPages, 3))
        }

        /**
         * Uses the same page-limit gate as addPage. It then copies the template asset, found at
         * its template directory plus name, into the cache and imports that copy at the given grid
         * index. PostToViewLambda receives the completion.
         */
        fun addPageFromTemplate(
            pageIndexInRecyclerView: Int,
            nav: PDFPagesNavigationLayout,
            fileItemKey: String,
            templatePath: String
        ) {
            if (u_2.g) {
                var isNoteOrPlanner: Boolean
                val fileItem = DocumentManager.findFileItem(fileItemKey, true)
                if (fileItem != null && fileItem.isNote() || fileItem != null && fileItem.isPlanner()) {
                    val session = DocumentManager.getPdfSession(fileItemKey)
                    isNoteOrPlanner =
                        (session?.getPageCount() ?: 0) >= DocumentManager.maxPageCount
                } else {
                    isNoteOrPlanner = true
                }
                if (isNoteOrPlanner) {
                    nav.checkProAccess()
                    return
                }
            }

            // The grid names its document by file item; pages go in by document key.
            val documentKey = DocumentManager.findFileItem(fileItemKey, true)?.getDocumentKey() ?: fileItemKey
            DocumentManager.importTemplate(
                DrawingResources.copyAssetToCache(
                    nav.context,
                    TemplateDataProvider.getTemplateDir(templatePath) + templatePath,
                    templatePath
                ).path!!, documentKey, templatePath, pageIndexInRecyclerView, PostToViewLambda(
                    nav
                )
            )
        }

        /**
         * Both filter helpers go through the filterMode setter, so they reload only when a
         * document is loaded and the mode really changes.
         */
        fun setAnnotatedFilter(nav: PDFPagesNavigationLayout) {
            nav.filterMode = AnnotationFilter.Annotated
        }

        /**
         * The orientation comes from the layout's currentDocKey, while the key reported to the
         * host is the adapter's currentDocKey, or an empty string when it has none.
         */
        fun notifyPageOrientation(nav: PDFPagesNavigationLayout) {
            val currentPageOrientation = nav.getCurrentPageOrientation()
            val adapter = nav.pageAdapter
            if (adapter != null) {
                val selectedPageKeys = adapter.getSelectedPageKeys()
                nav.pageActionListener?.onPagesOrientationChanged(
                    currentPageOrientation,
                    nav.pageAdapter?.currentDocKey ?: "",
                    selectedPageKeys
                )
            }
        }

        fun setAllFilter(nav: PDFPagesNavigationLayout) {
            nav.filterMode = AnnotationFilter.All
        }

        /**
         * movePagesToDocument passes the source document's session here, so docPath2 is the
         * source's doc key. MovePagesRunnable gets it together with the destination file key, the
         * insert index, the progress format and the number of pages moved.
         */
        fun movePages(
            nav: PDFPagesNavigationLayout,
            newPdfSession: PdfDocumentSession,
            currentDocumentInfo: PdfPageMovingInfo,
            newDocKey: String,
            destIndex: Int
        ) {
            val docPath2 = newPdfSession.getDocKey()
            val selectedPageKeys = currentDocumentInfo.selectedPageKeys
            val format = nav.resources.getString(R.string.progressing_msg_nav_pageedit_moving_fmt)
            val string = nav.resources.getString(R.string.progressing_msg_nav_pageedit_moving)
            nav.showProgress(
                string
            )
            nav.post(
                MovePagesRunnable(
                    newDocKey,
                    nav,
                    docPath2,
                    currentDocumentInfo,
                    destIndex,
                    newPdfSession,
                    format,
                    selectedPageKeys.size
                ))
        }

        /**
         * Posts a progress task (TaskRunnable code 5) before any check, so it is posted even when
         * nothing is selected. It then adds the angle to each selected page's stored rotation,
         * saves the page list, and asks the host to rotate the rendered pages.
         */
        fun rotateSelectedPages(
            nav: PDFPagesNavigationLayout,
            degrees: Float
        ) {
            val currentFileItemKey = nav.getFileItemKey() ?: return
            // Returns silently when the file item or its document info cannot be found.
            val currentDocInfo = DocumentManager.findFileItem(currentFileItemKey, true)?.getDocumentInfo() ?: return
            val currentDocKey = currentDocInfo.getKey()
            val progress = nav.resources.getString(R.string.default_progress_msg)
            nav.post(TaskRunnable(nav, 5, progress))
            val saturatedPages = nav.pageAdapter?.getSelectedPageKeys()
            if (nav.currentDocKey.isNullOrEmpty() || saturatedPages.isNullOrEmpty()) {
                return
            }
            val docKey = nav.currentDocKey!!
            val fileItem = DocumentManager.findFileItem(docKey, true)
            if (fileItem != null) {
                val documentInfo = fileItem.document
                if (documentInfo != null) {
                    val docPages = DocumentPage.loadPages(documentInfo.getDocumentDir()!!)
                    // Matches selected keys against the loaded pages, which costs selected × total
                    // comparisons. Only pages whose key matches get the angle added.
                    saturatedPages.forEach {
                        docPages?.forEach { page ->
                            if (page.pageKey == it) {
                                page.addRotation(degrees)
                            }
                        }
                    }

                    // Nothing is saved when the page list failed to load; the host is still asked
                    // to rotate.
                    docPages?.let { itemList ->
                        DocumentPage.savePages(currentDocKey, fileItem.document?.getDocumentDir()!!, itemList)
                    }
                }
            }

            val selectionList = nav.pageAdapter?.getSelectionList() ?: ArrayList<String>()
            nav.pageActionListener?.rotatePages(
                currentDocKey,
                selectionList,
                saturatedPages,
                degrees,
                PagesRefreshAction(nav, nav.pageAdapter?.getSelectedIndices() ?: ArrayList())
            )
        }
    }

    /**
     * Only onComplete acts: it opens the stored search result through the host. Starting and
     * dismissing do nothing.
     */
    class OpenDocumentCallback(private val nav: PDFPagesNavigationLayout, private val item: SearchState) : ProcessingResultListener {
        override fun onStart() {
        }

        override fun onComplete() {
            nav.pageActionListener?.openPage(item)
        }

        override fun onDismiss() {
        }
    }
}
