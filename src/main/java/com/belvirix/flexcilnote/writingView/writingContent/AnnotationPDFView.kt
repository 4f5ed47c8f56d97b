package com.belvirix.flexcilnote.writingView.writingContent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.util.SizeF
import annotation.StickyNote
import app.control.ViewMetrics
import app.drawing2.PageRect
import app.pagestore.PageCacheManager
import app.editing.TextBoxEditorManager
import app.popup.listener.DragCallback
import app.shape.ShapeObject
import app.pagestore.PageModel
import app.reference.AnnotationItem
import pdfview.PdfView
import screen.ScreenCache
import tracking.PageChangeTracker
import drawing.DrawingLayer
import undo.AddObjectCommand

/**
 * The editor's page view: PdfView's pages with each page's annotations (its PageModel) drawn
 * over them, and the undoable changes made to them.
 */
class AnnotationPDFView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PdfView(context, attrs), app.editing.Annotatable {

    /** Hears when the view's layout (page mode, size) changed. */
    interface LayoutChangeListener {
        fun onLayoutChanged()
    }

    var layoutChangeListener: LayoutChangeListener? = null

    // Other hearers of the view's changes the editor declares: the view shown changed, its data
    // changed, it was redrawn, an annotation changed, an action finished.
    interface ViewChangeListener {
        fun onViewChanged()
    }

    interface ChangeListener {
        fun onChanged()
    }

    interface RedrawListener {
        fun onRedraw()
    }

    interface OnAnnotationChangeListener {
        fun onAnnotationChanged()
    }

    interface Callback2 {
        fun onAction()
    }

    /** Told after the view's size changed, once the layout listener has been. */
    var sizeChangedListener: Callback2? = null

    fun setSizedChangedListener(listener: Callback2?) {
        sizeChangedListener = listener
    }

    /** Set on the view shown in the popup note pane. */
    var _isPopupNote = false
    var isActive = false
    private var sideNavigationViewType: Any? = null

    /** Keys of pages whose objects changed before their thumbnail was redrawn. */
    val pendingAnnotations = HashSet<String>()
    private val undoStack = ArrayDeque<AnnotationItem>()
    private val redoStack = ArrayDeque<AnnotationItem>()

    /** The object (or text) selected on a page; null when nothing is selected. */
    var selectedAnnotation: ShapeObject? = null
    /** The rectangle being dragged out to select, in view coordinates. */
    var selectionRect: RectF? = null
    /** Nesting count of annotation edits in progress; 0 when none. */
    var annotationMode = 0
    /** Page of the annotation being worked on, -1 when none. */
    var annotationPage = -1
    /** Page whose annotation view is active, -1 when none. */
    var currentPageIndex = -1
    var lastTouchPoint = PointF()

    fun hasSelection(): Boolean = selectedAnnotation != null

    /** Page to open the next file item at (the popup note pane sets it). */
    var targetPageIndex: Int? = null

    fun loadFileItem(fileItem: app.fileitem.FileItem) {
        initialPage = targetPageIndex
        setFileItem(fileItem)
    }

    /** The view sits under the editor's toolbar, so touch points are shifted by it. */
    var hasToolbarOffset = false

    /** Width a new text box gets; null lets the editor size it. */
    var textboxWidth: Float? = null

    fun isTextEditing(): Boolean = TextBoxEditorManager.isEditing()

    /** The text box editor: a child of this view, laid over the text box being edited; hidden until used. */
    internal val editingTextBox: app.editing.TextBoxEditText by lazy {
        app.editing.TextBoxEditText(context).also {
            it.visibility = GONE
            addView(it)
        }
    }

    fun finishEditing() {
        TextBoxEditorManager.detachEditor()
    }

    /**
     * The text box editor was closed: what was typed becomes the page's text box where the editor
     * lay (replacing the one edited, if any), as an undoable edit; an empty editor adds nothing.
     */
    override fun onEditorDetached() {
        val editor = editingTextBox
        if (editor.visibility != VISIBLE) return
        editor.visibility = GONE
        // The editing ended: the fragment hides the keyboard bar.
        TextBoxEditorManager.callbacks?.onEditorAttached(editor)
        val pageIndex = editor.pageIndex
        val docKey = curDocumentKey ?: return
        val pageKey = pdfDocumentItem?.getPageKey(pageIndex) ?: return
        val page = getPageRect(pageIndex)
        // Frames are in units of the page width, as the readers take them; the editor's text is already zoomed.
        val scale = page.width()
        val editedKey = editor.editingTextboxKey.takeIf { it.isNotEmpty() }
        val textBox = editor.buildTextInfo(getPageSizeInfo(pageIndex), scale, 1f)?.first
        if (textBox != null) {
            val frame = textBox.getFrame().toRectF()
            val left = (editor.x - page.left) / scale
            val top = (editor.y - page.top) / scale
            textBox.setFrame(RectF(left, top, left + frame.width(), top + frame.height()))
            if (editedKey != null) performUndoableAction(undo.RemoveObjectCommand(listOf(editedKey), docKey, pageKey))
            addTextBoxAnnotation(pageIndex, textBox, null, true)
        } else if (editedKey != null) {
            performUndoableAction(undo.RemoveObjectCommand(listOf(editedKey), docKey, pageKey))
            refreshPageDrawing(pageIndex, DrawingLayer.ALL, true, true)
        }
    }

    /**
     * A tap on page [pageIndex] with an add-object tool: the text box tool opens the text box
     * editor there, the sticky note tool asks the host for the note (placed by [StickyNoteCreator]),
     * the sticker tool sets the chosen sticker down there.
     */
    override fun onPageTapped(pageIndex: Int, x: Float, y: Float) {
        val page = getPageRect(pageIndex)
        if (editStickyNoteAt(pageIndex, x, y) || checkMaskingAt(pageIndex, x, y) || openLinkAt(pageIndex, x, y)) return
        when (writing.pen.PenManager.getCurrentToolMode()) {
            app.drawing.model.ToolMode.toolMode_addTextbox -> {
                val docKey = curDocumentKey ?: return
                val style = app.drawing2.TextStyle.TextStyleFactory.getDefault()
                editingTextBox.applyEditingText(docKey, pageIndex, "", "", style, page.width())
                showEditorAt(x, y)
            }
            app.drawing.model.ToolMode.toolMode_addStickynote -> {
                val global = android.graphics.Rect()
                getGlobalVisibleRect(global)
                val at = android.graphics.Rect(x.toInt(), y.toInt(), x.toInt() + 1, y.toInt() + 1).apply { offset(global.left, global.top) }
                pdfViewListener?.onAddObject(at, StickyNoteCreator(PointF(x - page.left, y - page.top), page, this, pageIndex))
            }
            app.drawing.model.ToolMode.toolMode_sticker -> {
                val sticker = writing.pen.PenManager.stickerBitmap ?: return
                pasteImage(pageIndex, PointF(x - page.left, y - page.top), sticker, false)
                // The sticker is set down: its edit ends, which files it under the recent stickers.
                pdfViewListener?.onStickerEditCancelled()
            }
            // The picked or photographed image (the image tool keeps it in the sticker slot) is set down once.
            app.drawing.model.ToolMode.toolMode_addImage -> {
                val image = writing.pen.PenManager.stickerBitmap ?: return
                pasteImage(pageIndex, PointF(x - page.left, y - page.top), image, false)
                writing.pen.PenManager.stickerBitmap = null
            }
            else -> {}
        }
    }

    /**
     * A tap on a link of page [pageIndex] (the links the import kept beside the page's objects): a
     * web link goes to the editor to open, a link to a page of the document shows that page;
     * false when no link is there.
     */
    private fun openLinkAt(pageIndex: Int, x: Float, y: Float): Boolean {
        val page = getPageRect(pageIndex)
        val docKey = curDocumentKey ?: return false
        val pageKey = pdfDocumentItem?.getPageKey(pageIndex) ?: return false
        val at = PointF((x - page.left) / page.width(), (y - page.top) / page.width())
        val link = annotation.LinkAnnotation.LinkStore.loadLinks(app.drawing.model.StoragePaths.documentObjectsPath(docKey), pageKey)
            .firstOrNull { it.getFrame().toRectF().contains(at.x, at.y) } ?: return false
        val target = link.getLink() ?: return false
        when (link.getActionType()) {
            app.drawing.model.ActionType.url.value ->
                (pdfViewListener ?: (owner as? com.belvirix.flexcilnote.writingView.WritingFragment)?.PdfPinchListener())?.onUriLinkClicked(target)
            app.drawing.model.ActionType.goto.value -> pdfDocumentItem?.getPageIndex(target)?.takeIf { it >= 0 }?.let { scrollToPageIndex(it, true) }
            else -> return false
        }
        return true
    }

    /**
     * A tap on a masking of page [pageIndex]: the host asks whether the answer it hides was known
     * (the right/wrong check, see [app.writing.callbacks.PdfViewPointRectFunction]); false when no
     * masking is there.
     */
    private fun checkMaskingAt(pageIndex: Int, x: Float, y: Float): Boolean {
        val page = getPageRect(pageIndex)
        val model = getPageModel(pageIndex) ?: return false
        val at = PointF((x - page.left) / page.width(), (y - page.top) / page.width())
        val found = ArrayList<Pair<Int, annotation.TypedAnnotation>>()
        model.getObjectsByKeys(model.getAnnotationKeys(), found)
        val masking = found.map { it.second }.filterIsInstance<annotation.ShapeInformation>()
            .filter { it.type == app.drawing.model.AnnotationType.masking.value }
            .lastOrNull { m -> m.getBounds(1f).apply { inset(-m.getStrokeWidth() / 2, -m.getStrokeWidth() / 2) }.contains(at.x, at.y) }
            ?: return false
        app.writing.callbacks.PdfViewPointRectFunction(PointF(x, y), this, pageIndex).invoke(masking.key, 0f)
        return true
    }

    /**
     * A tap on a sticky note of page [pageIndex] opens its properties, where its text is edited
     * or it is deleted; false when no note is there.
     */
    private fun editStickyNoteAt(pageIndex: Int, x: Float, y: Float): Boolean {
        val page = getPageRect(pageIndex)
        val model = getPageModel(pageIndex) ?: return false
        val at = PointF((x - page.left) / page.width(), (y - page.top) / page.width())
        val found = ArrayList<Pair<Int, annotation.TypedAnnotation>>()
        model.getObjectsByKeys(model.getAnnotationKeys(), found)
        val note = found.map { it.second }.filterIsInstance<StickyNote>().lastOrNull { it.hitTest(at) } ?: return false
        val docKey = curDocumentKey ?: return false
        val pageKey = pdfDocumentItem?.getPageKey(pageIndex) ?: return false
        val global = android.graphics.Rect()
        getGlobalVisibleRect(global)
        val rect = android.graphics.Rect(x.toInt(), y.toInt(), x.toInt() + 1, y.toInt() + 1).apply { offset(global.left, global.top) }
        (context as? com.belvirix.flexcilnote.activities.WritingViewActivity)?.showStickynotePopup(rect, note, { edited ->
            if (edited != null) {
                performUndoableAction(undo.StickyNoteUpdate(docKey, pageKey, note.key, note.frame, note.frame, note.text, edited.text))
                refreshPageDrawing(pageIndex, DrawingLayer.STICKYNOTE, true, false)
            }
        }) { key ->
            performUndoableAction(undo.RemoveObjectCommand(listOf(key ?: note.key), docKey, pageKey))
            refreshPageDrawing(pageIndex, DrawingLayer.ALL, true, true)
        }
        return true
    }

    /** Where the text box editor lies, in this view's pixels (with its move offset). */
    fun getAnnotationEditorRect(): RectF = editingTextBox.let { RectF(it.x, it.y, it.x + it.width, it.y + it.height) }

    /** A search hit shown on its page: the page and the hit's rect in page-local view coordinates. */
    private var searchHighlight: Pair<Int, RectF>? = null
    private val searchPaint = android.graphics.Paint().apply { color = 0x55FFD600 }

    /** Brings the hit's page on screen and marks the hit until the next search result. */
    fun highlightSearchResult(pageIndex: Int, rect: RectF, animated: Boolean, blink: Any?) {
        searchHighlight = Pair(pageIndex, RectF(rect))
        scrollToPage(pageIndex, animated)
        invalidate()
    }

    fun getSelectionType(): ShapeObject.SelectionType = selectedAnnotation?.getSelectionType() ?: ShapeObject.SelectionType.NONE

    fun clearAnnotationSelection() {
        selectedAnnotation = null
        selectionRect = null
        invalidate()
    }

    /** The page's rotation in degrees, as the page list stores it. */
    fun getPageRotation(pageIndex: Int): Float = pdfDocumentItem?.getPagePointer(pageIndex)?.rotation ?: 0f

    /** Screen pixels per PDF point on the page at the current zoom. */
    fun getPageScale(pageIndex: Int): Float {
        val original = pdfDocumentItem?.getPageSize(pageIndex) ?: return 1f
        if (original.width == 0f) return 1f
        return getPageSize(pageIndex).width * zoom / original.width
    }

    fun getScale(pageIndex: Int): Float = getPageScale(pageIndex)

    /** The page's size in PDF points. */
    fun getPageSizeInfo(pageIndex: Int): SizeF = pdfDocumentItem?.getPageSize(pageIndex) ?: SizeF(0f, 0f)

    fun getPageBounds(pageIndex: Int): RectF = getPageRect(pageIndex)
    fun getPageScreenRect(pageIndex: Int): RectF = getPageRect(pageIndex)

    /** The page under a point of the view, or -1. */
    fun findPageIndex(point: PointF): Int = displayPageIndexes.firstOrNull { getPageRect(it).contains(point.x, point.y) } ?: -1
    fun getPageIndexAt(point: PointF): Int = findPageIndex(point)

    /** Keeps a change that was already applied, so it can be undone. */
    fun addUndoItem(item: AnnotationItem) {
        undoStack.addLast(item)
        redoStack.clear()
    }

    /** Told when a selection is dragged out of this view (to the other pane). */
    var dragPopupListener: DragCallback? = null
    @JvmName("assignDragPopupListener")
    fun setDragPopupListener(listener: DragCallback?) {
        dragPopupListener = listener
    }

    /** Told about a page dragged from the side panel's page list over this view. */
    var dragListener: DragCallback? = null
    @JvmName("assignDragListener")
    fun setDragListener(listener: DragCallback?) {
        dragListener = listener
    }

    fun setIsPopupNote(popup: Boolean) {
        _isPopupNote = popup
    }

    fun setSideNavigationViewType(type: Any?) {
        sideNavigationViewType = type
    }

    /** The annotation model of the page, loaded into the page cache when first needed. */
    fun getPageModel(pageIndex: Int): PageModel? {
        val docKey = curDocumentKey ?: return null
        val pageKey = pdfDocumentItem?.getPageKey(pageIndex) ?: return null
        return PageCacheManager.getPageCache(docKey, pageKey) ?: PageModel(docKey, pageKey).also {
            // First use of the page: its saved objects are read and the model is kept for later edits.
            it.loadPage(app.drawing.model.StoragePaths.getDocumentObjectsPath(docKey), pageKey, false)
            PageCacheManager.pageCaches.getOrPut(docKey) { android.util.ArrayMap() }[pageKey] = it
        }
    }

    /** Key of the first object stored on page pageIndex, or null when the page holds none. */
    fun getPageFirstItemText(pageIndex: Int): String? = getPageModel(pageIndex)?.getAnnotationKeys()?.firstOrNull()

    fun ensureAnnotationManager(pageIndex: Int) {
        getPageModel(pageIndex)
    }

    fun prepareAnnotationManagers() {
        displayPageIndexes.forEach { ensureAnnotationManager(it) }
    }

    fun getPrepareDisplayPageKeys(): List<String> =
        displayPageIndexes.mapNotNull { pdfDocumentItem?.getPageKey(it) }

    /** Does the change and keeps it for undo; a new change clears what could be redone. */
    fun performUndoableAction(item: AnnotationItem) {
        item.redo()
        undoStack.addLast(item)
        redoStack.clear()
    }

    fun undo(): Boolean {
        val item = undoStack.removeLastOrNull() ?: return false
        item.undo()
        redoStack.addLast(item)
        refreshView()
        // The page's annotation layer is saved again, so its thumbnails lose what was taken back.
        pdfDocumentItem?.getPageIndex(item.pageKey)?.let { refreshPageDrawing(it, DrawingLayer.ALL, true, true) }
        return true
    }

    fun redo(): Boolean {
        val item = redoStack.removeLastOrNull() ?: return false
        item.redo()
        undoStack.addLast(item)
        refreshView()
        pdfDocumentItem?.getPageIndex(item.pageKey)?.let { refreshPageDrawing(it, DrawingLayer.ALL, true, true) }
        return true
    }

    /**
     * Undo as asked for the page on show; the view keeps one history for the whole document, so
     * the page does not narrow it.
     */
    fun undo(pageIndex: Int): Boolean = undo()

    fun redo(pageIndex: Int): Boolean = redo()

    /** Screen size a new image is placed at on page pageIndex: its own size, shrunk to fit half the page. */
    fun computeBitmapSize(pageIndex: Int, bitmap: Bitmap): SizeF {
        val page = getPageRect(pageIndex)
        val scale = minOf(1f, page.width() / 2f / bitmap.width, page.height() / 2f / bitmap.height)
        return SizeF(bitmap.width * scale, bitmap.height * scale)
    }

    /**
     * Adds a new image to page pageIndex as an undoable edit (command, when given, is the entry to
     * record instead of a plain add); redraw repaints the page at once, else the caller's selection
     * of the new object does.
     */
    fun addImageInformation(pageIndex: Int, image: com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject, command: AnnotationItem?, redraw: Boolean) =
        addPageObject(pageIndex, image, command, redraw)

    /** Adds a new text box to page pageIndex, as [addImageInformation] does for images. */
    fun addTextBoxAnnotation(pageIndex: Int, textBox: annotation.TextBox, command: AnnotationItem?, redraw: Boolean) =
        addPageObject(pageIndex, textBox, command, redraw)

    /**
     * A dropped or pasted image: added to page [pageIndex] centred on [offset] (view pixels from
     * the page's top-left corner), at most half the page in size, as an undoable edit. The bitmap
     * rides on the object until the page saves it. [select] is not used: the drop selects nothing.
     */
    fun pasteImage(pageIndex: Int, offset: PointF, bitmap: Bitmap, select: Boolean) {
        val size = computeBitmapSize(pageIndex, bitmap)
        // The frame is kept in units of the page width, as every reader of page objects takes it.
        val scale = getPageRect(pageIndex).width()
        val left = (offset.x - size.width / 2) / scale
        val top = (offset.y - size.height / 2) / scale
        val image = com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject(
            RectF(left, top, left + size.width / scale, top + size.height / scale), null
        )
        image.cachedBitmap = bitmap
        addImageInformation(pageIndex, image, null, true)
    }

    /**
     * Dropped text: a text box in the default style holding [text], its top-left corner at
     * [offset] (view pixels from the page's top-left corner), added as an undoable edit. [select]
     * is not used: the drop selects nothing.
     */
    fun showTextInput(pageIndex: Int, offset: PointF, text: String, select: Boolean) {
        val style = app.drawing2.TextStyle.TextStyleFactory.getDefault()
        // Each line but the last keeps its break, as the editor's wrapped lines do.
        val parts = text.split("\n")
        val lines: List<CharSequence> = parts.mapIndexed { i, line -> if (i < parts.size - 1) line + "\n" else line }
        val paragraphs = app.drawing2.ParagraphBlock.ParagraphFactory.buildParagraphs(style, lines)
        // The frame is in page widths, as the page's readers take it: the drop point over the page's
        // width on screen, the text measured on the page's own size (the font is a fraction of its
        // width) over that width, with the drawer's left and right padding.
        val pageWidth = getPageRect(pageIndex).width()
        val box = annotation.TextBox(PageRect(offset.x / pageWidth, offset.y / pageWidth, 0f, 0f), paragraphs, text, null, 0.0)
        val org = getPageSizeInfo(pageIndex)
        val size = draw.TextDrawer.measureTextBox(box, com.belvirix.androidpdfium.util.Size(org.width, org.height), android.graphics.Rect(), getPageRotation(pageIndex))
        box.frame.setSize(size.width / org.width + 2 * ViewMetrics.textPaddingRatio, size.height / org.width)
        addTextBoxAnnotation(pageIndex, box, null, true)
    }

    private fun addPageObject(pageIndex: Int, obj: annotation.TypedAnnotation, command: AnnotationItem?, redraw: Boolean) {
        ensureAnnotationManager(pageIndex)
        val pageKey = pdfDocumentItem?.getPageKey(pageIndex) ?: return
        val docKey = curDocumentKey ?: return
        performUndoableAction(command ?: AddObjectCommand(docKey, pageKey, listOf(obj), null))
        PageChangeTracker.instance.markPageChanged(docKey, pageKey)
        if (redraw) refreshPageDrawing(pageIndex, DrawingLayer.ALL, true, true)
    }

    /**
     * Makes selection (an object just added) the current selection and redraws the view; [notify]
     * also draws its page again, with the page's thumbnail.
     */
    fun applyAnnotation(selection: ShapeObject, select: Boolean, notify: Boolean, reason: String) {
        if (notify) refreshPageDrawing(selection.index, DrawingLayer.ALL, true, true)
        // refreshView drops the selection: the new object is selected after it, and its menu shown.
        refreshView(reason, true)
        selectedAnnotation = selection
        (owner as? com.belvirix.flexcilnote.writingView.WritingFragment)?.onAnnotationChanged()
    }

    fun refreshPageDrawing(pageIndex: Int, layer: DrawingLayer, redrawObjects: Boolean, redrawThumbnail: Boolean) {
        annotationCaches.remove(pageIndex)?.second?.release()
        if (pageIndex in displayPageIndexes) invalidate()
        // The page's thumbnail is drawn again with its objects, then saved as the page's annotation
        // layer (<pageKey>_a) that the page lists and the library tile draw.
        if (redrawThumbnail) getPageModel(pageIndex)?.let { model ->
            post(app.share.WritingViewRunnable(this, pageIndex, model, getPageSizeInfo(pageIndex)))
            post(save.ThumbnailSaveTask(context, model))
        }
    }

    /** Whether the pages show their audio-sync covers (set as the playback position is followed). */
    private var followsPlayback = false

    /** Renders the audio-sync covers (PageModel.pageInfo) of the pages; it redraws the view after each. */
    private val audioSyncRenderer by lazy {
        save.AudioSyncRenderHandler(android.os.Looper.getMainLooper(), this).apply { shouldInvalidate = true }
    }

    /** Each page's annotations drawn for the area on screen, with the page rect they were made for. */
    private val annotationCaches = HashMap<Int, Pair<RectF, ScreenCache>>()

    /** Draws the page's annotations (its PageModel's objects) over the PDF content. */
    override fun drawPageContent(canvas: Canvas, pageIndex: Int, pageRect: RectF) {
        searchHighlight?.takeIf { it.first == pageIndex }?.let { (_, hit) ->
            canvas.drawRect(RectF(hit).apply { offset(pageRect.left, pageRect.top) }, searchPaint)
        }
        // The viewer settings' hide-annotations switch leaves the PDF content alone on show.
        if (app.settings.ConfigManager.isHideAllAnnotations()) return
        var entry = annotationCaches[pageIndex]
        if (entry == null || entry.first != pageRect || entry.second.bitmap?.isRecycled != false) {
            entry?.second?.release()
            annotationCaches.remove(pageIndex)
            val model = getPageModel(pageIndex) ?: return
            val cache = model.makeScreenCache(null, 1f, RectF(pageRect), android.util.Size(width, height), true, true) ?: return
            entry = Pair(RectF(pageRect), cache)
            annotationCaches[pageIndex] = entry
        }
        val cache = entry.second
        cache.bitmap?.let { canvas.drawBitmap(it, pageRect.left + cache.origin.x, pageRect.top + cache.origin.y, null) }
        // A lasso selection's frame, or a lone object's (an image's crop in crop mode), turned as its
        // hit test turns it, with its handles (side handles a lasso's only).
        val box = selectedAnnotation as? app.shape.EditableShape
        if (box?.index == pageIndex) {
            app.control.DrawingResources.drawResizeGuide(canvas, selectionRectInView()!!, -1, box.rotationDegrees())
            app.control.DrawingResources.drawSelectionHandles(canvas, selectionRectInView()!!, box.rotationDegrees(), (box as? app.annotation.selection.SelectionBox)?.hasSideHandles() == true, box.isFlipped())
        }
        // While a recording is played, what was written after its play time is covered.
        if (followsPlayback && app.audio.AudioPlayer.hasActiveController()) {
            getPageModel(pageIndex)?.pageInfo?.bitmap?.let { canvas.drawBitmap(it, null, pageRect, null) }
        }
        // Caches of pages that left the screen are dropped.
        annotationCaches.keys.filter { it !in displayPageIndexes }.forEach { annotationCaches.remove(it)?.second?.release() }
    }

    /** Drops every page's drawn annotations, so they are drawn again from the page models. */
    fun clearAnnotationCaches() {
        annotationCaches.values.forEach { it.second.release() }
        annotationCaches.clear()
        invalidate()
    }

    /**
     * Drops the selection and redraws the view; [redrawAnnotations] also redraws the pages'
     * annotations from their models. The reason is for logs only. The editor is told, so the
     * selection's menu closes with it.
     */
    fun refreshView(reason: String, redrawAnnotations: Boolean) {
        Log.d("AnnotationPDFView", "refreshView: $reason")
        clearAnnotationSelection()
        (owner as? com.belvirix.flexcilnote.writingView.WritingFragment)?.onAnnotationChanged()
        if (redrawAnnotations) clearAnnotationCaches()
        refreshView()
    }

    /** Colour and width shown on the selection while a colour popup is being changed; null when none. */
    var previewPathColor: Int? = null
    var previewPathStrokeWidth: Float? = null

    fun setPreviewPathColorInSelection(color: Int?) {
        previewPathColor = color
        invalidate()
    }

    @JvmName("assignPreviewPathStrokeWidth")
    fun setPreviewPathStrokeWidth(width: Float?) {
        previewPathStrokeWidth = width
        invalidate()
    }

    /** The selected annotations: the objects of a multi-selection, or the one selected object. */
    fun selectedAnnotationObjects(): List<annotation.TypedAnnotation> = when (val sel = selectedAnnotation) {
        is app.annotation.selection.SelectionBox -> sel.selectedObjects
        is app.annotation.selection.AnnotationSelectionView -> listOf(sel.annotationData)
        else -> emptyList()
    }

    /** The zoom indicator shown over this view, when one is attached to it. */
    var scaleLockLayout: com.belvirix.flexcilnote.writingView.ScaleLockLayout? = null

    // The selection as the editor's menus read it.
    val selectionType: ShapeObject.SelectionType
        @JvmName("selectionTypeNow") get() = getSelectionType()

    /**
     * What a multi-selection holds, for the object menu: its object kinds, how many, and the
     * stroke and fill colour and shape type when all objects share one. Null for a single object.
     */
    val multiSelectionObjectTypeInfo: app.annotation.selection.MultipleObjectSelectionInfo?
        get() {
            val box = selectedAnnotation as? app.annotation.selection.SelectionBox ?: return null
            val objects = box.selectedObjects
            val types = objects.map { app.drawing.model.AnnotationType.fromValue(it.type) }.distinct()
            val strokeColors = objects.map { (it as? annotation.Shape)?.strokeColor ?: (it as? annotation.DrawingShape)?.strokeColor }.distinct()
            val fillColors = objects.map { (it as? annotation.Shape)?.fillColor ?: (it as? annotation.DrawingShape)?.fillColor }.distinct()
            val shapeTypes = objects.map { (it as? annotation.DrawingShape)?.shapeType }.distinct()
            return app.annotation.selection.MultipleObjectSelectionInfo(
                false,
                types,
                types.map { it.value }.toSet(),
                objects.size,
                strokeColors.singleOrNull(),
                fillColors.singleOrNull(),
                false,
                shapeTypes.singleOrNull()
            )
        }

    /** Whether the selection holds copyright-protected content; nothing drawn here is. */
    val selectionObjectContainRefunedContent: Boolean
        get() = false

    /** The selection's bounds on screen, where its popup menu is placed; null without a selection. */
    val selectionGlobalRectForPopupMenu: RectF?
        get() {
            val sel = selectedAnnotation ?: return null
            // A lasso's box (page-width units) and a lone object (points) are put on the page as their frames are.
            val rect = if (sel is app.annotation.selection.SelectionBox || sel is app.annotation.selection.AnnotationSelectionView) selectionRectInView()!! else RectF(sel.getBoundary())
            val origin = IntArray(2)
            getLocationOnScreen(origin)
            rect.offset(origin[0].toFloat(), origin[1].toFloat())
            return rect
        }

    /** Ends text editing and, when asked, drops the selection with its menu. The reason is for logs only. */
    fun cancelEditing(reason: String = "cancelEditing", clearSelection: Boolean = false) {
        Log.d("AnnotationPDFView", "cancelEditing: $reason")
        if (isTextEditing()) finishEditing()
        if (clearSelection) refreshView(reason, false)
    }

    /** Draws the pages on screen again; with annotations, also their annotations. */
    fun invalidatePages(withAnnotations: Boolean) {
        if (withAnnotations) clearAnnotationCaches()
        refreshPages()
    }

    /** Hears the counts of what can be undone and redone, for the undo and redo buttons. */
    interface UndoStateListener {
        fun onUndoStateChanged(redoCount: Int, undoCount: Int, fromSelection: Boolean)
    }

    var undoStateListener: UndoStateListener? = null

    fun notifyStateChanged(redoCount: Int, undoCount: Int, fromSelection: Boolean) {
        undoStateListener?.onUndoStateChanged(redoCount, undoCount, fromSelection)
    }

    /** The selected PDF text, runs joined by spaces; null when no PDF text is selected. */
    fun getTextInSelection(): String? = when (val sel = selectedAnnotation) {
        is app.shape.TextAnnotation -> sel.getText()
        is app.shape.AnnotationTextItem -> sel.textItems.joinToString(" ") { it.getText() }
        else -> null
    }

    /** The one image selected, when the selection is a single image; otherwise null. */
    fun getSingleImageSelectionObject(): com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject? =
        (selectedAnnotation as? app.annotation.selection.AnnotationSelectionView)?.annotationData
            as? com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject

    /**
     * Writes the single selected image to a PNG in the cache folder, for the clipboard, and
     * leaves its path in [holder]. False when no image with a loaded bitmap is selected.
     */
    fun fillClipboardHolder(holder: clipboard.ClipHolder?): Boolean {
        val bitmap = getSingleImageSelectionObject()?.cachedBitmap ?: return false
        val dir = java.io.File(app.drawing.model.StoragePaths.externalCachePath ?: app.drawing.model.StoragePaths.userCachePath, "clipboard")
        dir.mkdirs()
        val file = java.io.File(dir, "clip.png")
        return try {
            java.io.FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            holder?.path = file.path
            true
        } catch (e: java.io.IOException) {
            Log.e("AnnotationPDFView", "fillClipboardHolder", e)
            false
        }
    }

    // Copy, drop, text box popup, playback and image popup, called by WritingFragment.

    /** Objects copied inside the app, for [pasteFromClipboard]; the clip itself names their document. */
    object ObjectClipboard {
        /** The clip's intent type that marks copied objects. */
        const val MIME_TYPE = "belvirix/clipboardatas"
        var objects: List<annotation.TypedAnnotation> = emptyList()
    }

    /**
     * Copies the selected objects for pasting inside the app; a single selected image is also
     * written to a PNG whose path is left in [holder], so other apps can take it. False when
     * nothing is selected.
     */
    fun isCurDocumentKey(holder: common.ObjectHolder): Boolean {
        val copies = selectedAnnotationObjects().mapNotNull { o ->
            (o.copy() as? annotation.TypedAnnotation)?.also {
                // A copy has a new key and no picture: an image's copy carries the one stored under the original's key.
                if (it is com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject && o is com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject)
                    it.cachedBitmap = o.cachedBitmap ?: curDocumentKey?.let { doc -> tordadex.ImageCache.loadBitmap(doc, o.key) }
            }
        }
        if (copies.isEmpty()) return false
        ObjectClipboard.objects = copies
        val clip = clipboard.ClipHolder(1)
        holder.value = if (fillClipboardHolder(clip)) clip.path else null
        return true
    }

    /**
     * Pastes copies of the objects in [ObjectClipboard] on page [pageIndex], their top-left corner
     * at [offset] (view pixels from the page's top-left corner), as one undoable step.
     */
    private fun pasteCopiedObjects(pageIndex: Int, offset: PointF): Boolean {
        // Each copy takes the picture its clip object carries; the page saves it under the copy's key.
        val copies = ObjectClipboard.objects.mapNotNull { o ->
            (o.copy() as? annotation.TypedAnnotation)?.also {
                if (it is com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject && o is com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject) it.cachedBitmap = o.cachedBitmap
            }
        }
        val docKey = curDocumentKey ?: return false
        val pageKey = pdfDocumentItem?.getPageKey(pageIndex) ?: return false
        if (copies.isEmpty()) return false
        // Objects are in page-width units.
        val pageWidth = getPageRect(pageIndex).width().takeIf { it > 0f } ?: return false
        val bounds = RectF(copies.first().getBounds(1f))
        copies.forEach { bounds.union(it.getBounds(1f)) }
        val dx = offset.x / pageWidth - bounds.left
        val dy = offset.y / pageWidth - bounds.top
        copies.forEach { it.onDrag(dx, dy) }
        // The command adds to the page's cached model: a page not yet used (another document's) is loaded first.
        ensureAnnotationManager(pageIndex)
        performUndoableAction(AddObjectCommand(docKey, pageKey, copies, null))
        PageChangeTracker.instance.markPageChanged(docKey, pageKey)
        refreshPageDrawing(pageIndex, DrawingLayer.ALL, true, true)
        return true
    }

    /** Makes the text box a dragged text selection drops as (the editor's drag item). */
    inner class SelectionTextBoxMaker {
        /**
         * A text box holding the selected text in the default text style, sized in units of the
         * page width, with the font's descent in pixels on a page [pageWidth] pixels wide; null
         * when no text is selected. [pageSize] and [zoom] are the source page's.
         */
        fun createTextObject(pageSize: com.belvirix.androidpdfium.util.Size, pageWidth: Float, zoom: Float): Pair<app.annotation.selection.TextBoxObject, Float>? {
            val text = getTextInSelection()?.takeIf { it.isNotEmpty() } ?: return null
            val width = if (pageWidth > 0f) pageWidth else pageSize.width * zoom
            if (width <= 0f) return null
            val style = app.drawing2.TextStyle.TextStyleFactory.getDefault()
            val parts = text.split("\n")
            val lines: List<CharSequence> = parts.mapIndexed { i, line -> if (i < parts.size - 1) line + "\n" else line }
            // The style's font size is in page-width units too.
            val paint = android.graphics.Paint().apply { textSize = style.fontSize.toFloat() * width }
            val textWidth = parts.maxOf { paint.measureText(it) }.coerceAtLeast(1f)
            val lineHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
            val frame = PageRect(RectF(0f, 0f, textWidth / width, lineHeight * parts.size / width))
            val paragraphs = app.drawing2.ParagraphBlock.ParagraphFactory.buildParagraphs(style, lines)
            val key = java.util.UUID.randomUUID().toString().uppercase()
            return Pair(app.annotation.selection.TextBoxObject(key, frame, paragraphs, text, 0.0), paint.fontMetrics.descent)
        }
    }

    val textBoxEditor = SelectionTextBoxMaker()

    /**
     * Drops a dragged object on the page under [point] (this view's pixels), centred there: an
     * image with its picture, or a text box. Its frame is in units of the page width, as the drag
     * made it. [scrap], given when it came from another page or document, is linked to the new
     * object as a reference back to where it came from.
     */
    fun dropObject(point: PointF, obj: app.annotation.selection.BaseObject, scrap: com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentItem?) {
        val pageIndex = findPageIndex(point)
        if (pageIndex < 0) return
        val pageRect = getPageRect(pageIndex)
        if (pageRect.width() <= 0f) return
        val centerX = (point.x - pageRect.left) / pageRect.width()
        val centerY = (point.y - pageRect.top) / pageRect.width()
        val frame = RectF(centerX - obj.frame.width / 2, centerY - obj.frame.height / 2,
            centerX + obj.frame.width / 2, centerY + obj.frame.height / 2)
        val added: annotation.TypedAnnotation = when (obj) {
            is app.annotation.selection.ImageObject -> {
                val bitmap = obj.bitmap ?: return
                com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject(frame, obj.copyrightSource).also { it.cachedBitmap = bitmap }
            }
            is app.annotation.selection.TextBoxObject ->
                annotation.TextBox(PageRect(frame), ArrayList(obj.columns.map { it.copy() }), obj.text, null, 0.0)
            else -> return
        }
        addPageObject(pageIndex, added, null, true)
        if (scrap != null) linkScrap(pageIndex, added, scrap)
    }

    /** Records a reference from the scrap's source page to the object it became here, in both documents. */
    private fun linkScrap(pageIndex: Int, added: annotation.TypedAnnotation, scrap: com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentItem) {
        val session = pdfDocumentItem ?: return
        val docKey = curDocumentKey ?: return
        val pageKey = session.getPageKey(pageIndex) ?: return
        val info = session.documentInfo ?: return
        val uri = app.drawing.model.StoragePaths.belvirixUri(listOf(docKey, pageKey, added.key), false)
        val link = com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink(scrap, reference.DestinationReference(pageIndex, uri, info.getTitle()))
        link.saveReference()
        session.noteRefs?.add(link)
        info.addReference(link.id)
        info.saveInfo(info.getInfoFilePath(), false)
        val sourceInfo = app.pdf.session.CacheRegistry.findDocumentItem(scrap.getDocumentKey())?.document ?: return
        if (sourceInfo !== info) {
            sourceInfo.addReference(link.id)
            sourceInfo.saveInfo(sourceInfo.getInfoFilePath(), false)
        }
    }

    /**
     * Shows a text box's text laid out at the box's width over the box, while the page draws
     * the box anew after a resize; the editor sizes and binds it, then [layoutTextBoxPopup] places it.
     */
    inner class TextBoxPopup : android.widget.TextView(context) {
        var documentKey: String? = null
        var pageIndex = -1

        /**
         * Takes the box's text and font size: font sizes are in page-width units, and the page is
         * [pageViewWidth] pixels wide unzoomed ([pageWidth] points, kept for the box's record).
         */
        fun bind(documentKey: String?, pageIndex: Int, textBox: app.annotation.selection.TextBoxObject, pageViewWidth: Float, pageWidth: Float) {
            this.documentKey = documentKey
            this.pageIndex = pageIndex
            val fontSize = textBox.columns.firstOrNull()?.paragraph?.spans?.firstOrNull()?.style?.fontSize?.toFloat()
                ?: app.drawing2.TextStyle.TextStyleFactory.getDefault().fontSize.toFloat()
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, fontSize * pageViewWidth * zoom)
            text = textBox.text
        }
    }

    // The popup's parent lays it out with the FrameLayout parameters the editor gives it.
    private val textBoxPopupHost: android.widget.FrameLayout by lazy {
        android.widget.FrameLayout(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    }

    val textBoxPopup: TextBoxPopup by lazy {
        TextBoxPopup().also {
            it.visibility = GONE
            textBoxPopupHost.addView(it)
        }
    }

    /**
     * Places [textBoxPopup] over the text box on screen and shows it; the box's frame takes the
     * height its text needs at the new width, and once the page has drawn the box anew the popup
     * is hidden again.
     */
    fun layoutTextBoxPopup(textBox: app.annotation.selection.TextBoxObject) {
        val popup = textBoxPopup
        val pageIndex = popup.pageIndex
        if (pageIndex < 0 || popup.documentKey != curDocumentKey) return
        val pageRect = getPageRect(pageIndex)
        val scale = pageRect.width()
        if (scale <= 0f) return
        popup.x = pageRect.left + textBox.frame.x * scale
        popup.y = pageRect.top + textBox.frame.y * scale
        popup.visibility = VISIBLE
        val found = ArrayList<Pair<Int, annotation.TypedAnnotation>>()
        getPageModel(pageIndex)?.getObjectsByKeys(listOf(textBox.key), found)
        val box = found.firstOrNull()?.second as? annotation.TextBox
        if (box != null && popup.height > 0) {
            val frame = box.getFrame().toRectF()
            frame.bottom = frame.top + popup.height / scale
            box.setFrame(frame)
            curDocumentKey?.let { docKey -> pdfDocumentItem?.getPageKey(pageIndex)?.let { PageChangeTracker.instance.markPageChanged(docKey, it) } }
        }
        refreshPageDrawing(pageIndex, DrawingLayer.ALL, true, true)
        post { popup.visibility = GONE }
    }

    /**
     * Follows the recording being played: [key] names it, [position] is the play time in
     * milliseconds. With [scrollToPage], the view goes to the page of the last object written
     * (bookmarked with the recording) up to that time, when that page is not on screen.
     */
    fun updatePlaybackPosition(key: String, position: Long, isPlaying: Boolean, scrollToPage: Boolean) {
        setAudioPlayingMode(isPlaying)
        // With audio-sync rendering on, the shown pages cover what was written after [position].
        followsPlayback = app.settings.ConfigManager.popupNoteSettings.useAudioSyncRender()
        if (followsPlayback) for (pageIndex in displayPageIndexes) {
            val rect = getPageRect(pageIndex)
            val task = audioSyncRenderer.AudioSyncRenderTask(key, position, pageIndex, android.util.SizeF(rect.width(), rect.height()), null, false)
            synchronized(audioSyncRenderer.taskMap) { audioSyncRenderer.taskMap[pageIndex] = task }
            audioSyncRenderer.sendEmptyMessage(save.AudioSyncRenderHandler.IDLE)
        }
        if (!scrollToPage) return
        val audio = app.audio.AudioPlayer.findAudio(key) ?: return
        val pages = curDocumentKey?.let { audio.syncData?.documents?.get(it) }?.pages ?: return
        // Bookmark times are the recording's start time plus seconds into it.
        val time = position / 1000.0 + audio.timestamp
        var lastPageKey: String? = null
        var lastTime = Double.NEGATIVE_INFINITY
        for ((pageKey, objects) in pages) {
            for (objectTime in objects.objects.values) {
                if (objectTime <= time && objectTime > lastTime) {
                    lastTime = objectTime
                    lastPageKey = pageKey
                }
            }
        }
        val pageIndex = lastPageKey?.let { pdfDocumentItem?.indexOfPageKey(it) } ?: return
        if (pageIndex >= 0 && pageIndex !in displayPageIndexes) jumpTo(pageIndex, true)
    }

    /**
     * Asks the editor to show its image popup anchored to [button] (the long-press menu's add
     * image); the picked image is added at the long-pressed place.
     */
    fun showAnnotationPopup(button: android.widget.ImageButton) {
        val host = pdfViewListener ?: (owner as? com.belvirix.flexcilnote.writingView.WritingFragment)?.PdfPinchListener() ?: return
        host.onButtonLongPress(button, app.writing.callbacks.PdfViewLongPressListener(this))
    }

    // Names the editor calls these members by.
    fun findPageIndexAt(point: PointF): Int = findPageIndex(point)

    fun executeCommand(item: AnnotationItem) = performUndoableAction(item)

    @JvmName("selectionGlobalRectForPopupMenuOf")
    fun getSelectionGlobalRectForPopupMenu(): RectF? = selectionGlobalRectForPopupMenu

    /**
     * The clear base the page's objects are drawn on (its annotation layer, its screen cache): the
     * page's size on screen, or null before it is laid out. Nothing of the view is drawn into it,
     * so the layer laid over the page image holds only what is written.
     */
    fun getPageBitmap(pageIndex: Int): Bitmap? {
        val rect = getPageRect(pageIndex)
        if (rect.width() <= 0f || rect.height() <= 0f) return null
        return Bitmap.createBitmap(rect.width().toInt(), rect.height().toInt(), Bitmap.Config.ARGB_8888)
    }

    /** Draws the pen stroke under way over the page it began on. */
    private val penView: writing.pen.PenDrawingView by lazy { writing.pen.PenDrawingView(context).also { addView(it) } }

    /**
     * The pen touches down at [point] (this view's pixels): the pen view is laid over the page
     * under it and the stroke starts there. Off the pages no stroke begins.
     */
    fun beginPenStroke(pressure: Float, point: PointF) {
        val pageIndex = findPageIndex(point)
        currentPageIndex = pageIndex
        if (pageIndex < 0) { penView.setPage(-1); return }
        penView.placeOnPage(pageIndex, getPageRect(pageIndex), android.util.Size(width, height), zoom)
        penView.onPenDown(pressure, penView.toRelativePoint(point))
    }

    /** The pen view of page [pageIndex] while a stroke or lasso is drawn on it, else null. */
    fun getPageAnnotationView(pageIndex: Int): writing.pen.PenDrawingView? = penView.takeIf { pageIndex >= 0 && it.pageIndex == pageIndex }

    /** The stroke grows to [point]; [predicted] is the touch's offset from a pending sample. */
    fun handleDrawingMove(pressure: Float, point: PointF, predicted: PointF?) {
        if (penView.pageIndex < 0) return
        penView.onPenMove(pressure, penView.toRelativePoint(point), predicted)
    }

    /**
     * The pen lifts at [point]: what the current tool drew is committed to its page (points in
     * page-width units) as an undoable edit saved with the page. A pen or highlighter stroke
     * becomes an ink object, a masking pen stroke a masking, a shape tool stroke the shape it is
     * recognised as; the eraser removes what its path ran over and the lasso selects what it
     * encloses.
     */
    fun onPenUp(pressure: Float, point: PointF) {
        val pageIndex = penView.pageIndex
        if (pageIndex < 0) return
        val (mode, _) = penView.onPenUp(pressure, penView.toRelativePoint(point))
        val rect = getPageRect(pageIndex)
        val size = SizeF(rect.width(), rect.height())
        val toolMode = writing.pen.PenManager.getCurrentToolMode()
        if (mode == writing.pen.StrokeMode.PEN) when {
            penView.lassoMode -> selectInLasso(pageIndex, rect.width())
            toolMode == app.drawing.model.ToolMode.toolMode_eraser ->
                eraseAlong(pageIndex, penView.penDrawer.getPathPointsCopy(), rect.width())
            toolMode == app.drawing.model.ToolMode.toolMode_shape ->
                addPageObject(pageIndex, annotation.DrawingShape(penView.getCurrentFigurePathInfomation(), size, true), null, true)
            toolMode == app.drawing.model.ToolMode.toolMode_masking -> {
                val scale = 1f / (if (rect.width() == 0f) 1f else rect.width())
                addPageObject(pageIndex, annotation.ShapeInformation(penView.getCurrentMaskingPathInfomation(), SizeF(scale, scale)), null, true)
            }
            writing.pen.PenManager.isPenMode() -> {
                val stroke = penView.getCurrentDrawingPathInfomation()
                addPageObject(pageIndex, annotation.Shape(stroke, size, true), null, true)
            }
        }
        penView.reset()
        penView.setPage(-1)
    }

    /** The lasso closed on page [pageIndex] ([pageWidth] pixels wide): what it encloses is selected. */
    private fun selectInLasso(pageIndex: Int, pageWidth: Float) {
        val width = if (pageWidth == 0f) 1f else pageWidth
        val points = penView.lassoSelector.points.map { PointF(it.x / width, it.y / width) }
        if (points.size > 2 && matchClosedCurve(pageIndex, points, true)) {
            (owner as? com.belvirix.flexcilnote.writingView.WritingFragment)?.onAnnotationChanged()
        }
    }

    /**
     * The eraser's path ([points], pixels from the page's corner, the page [pageWidth] wide) went
     * over page [pageIndex]: the strokes, shapes and maskings it touches are removed, undoably.
     */
    private fun eraseAlong(pageIndex: Int, points: List<PointF>, pageWidth: Float) {
        val model = getPageModel(pageIndex) ?: return
        if (points.isEmpty()) return
        val area = geometry.PathBuilder().buildPath(ArrayList(points), writing.pen.PenManager.getPenStrokeScale() / 2f)
        val bounds = RectF().also { area.computeBounds(it, true) }
        val page = android.graphics.Region(0, 0, pageWidth.toInt() + 1, (pageWidth * 10).toInt())
        val region = android.graphics.Region().apply { setPath(area, page) }
        val found = ArrayList<Pair<Int, annotation.TypedAnnotation>>()
        model.getObjectsByKeys(model.getAnnotationKeys(), found)
        val keys = found.map { it.second }.filter {
            when (it) {
                is annotation.Shape -> it.hitTest(geometry.PathBuilder(), bounds, region, page, pageWidth, null)
                is annotation.DrawingShape -> it.hitTest(geometry.PathBuilder(), bounds, region, page, pageWidth, null)
                is annotation.ShapeInformation -> it.intersectsArea(geometry.PathBuilder(), bounds, region, page, pageWidth)
                else -> false
            }
        }.map { it.key }
        if (keys.isEmpty()) return
        val docKey = curDocumentKey ?: return
        val pageKey = pdfDocumentItem?.getPageKey(pageIndex) ?: return
        performUndoableAction(undo.RemoveObjectCommand(keys, docKey, pageKey))
        refreshPageDrawing(pageIndex, DrawingLayer.ALL, true, true)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutChangeListener?.onLayoutChanged()
        sizeChangedListener?.onAction()
    }

    companion object {
        /**
         * Writes a colour popup's values onto the selected pens and shapes and redraws them. A null
         * value leaves that property as it is; the stroke width is in page-width units.
         */
        @JvmStatic
        fun updateAnnotation(
            view: AnnotationPDFView,
            isColorChanged: Boolean,
            alpha: Int?,
            strokeColor: Int?,
            fillColor: Int?,
            strokeWidth: Float?,
            dashType: Int?
        ) {
            for (anno in view.selectedAnnotationObjects()) {
                when (anno) {
                    is annotation.Shape -> {
                        if (isColorChanged) strokeColor?.let { anno.strokeColor = withAlpha(it, alpha) }
                        fillColor?.let { anno.fillColor = it }
                        dashType?.let { anno.dashType = it }
                        strokeWidth?.let { w -> anno.points.forEach { it.width = w } }
                    }
                    is annotation.DrawingShape -> {
                        if (isColorChanged) strokeColor?.let { anno.strokeColor = withAlpha(it, alpha) }
                        fillColor?.let { anno.fillColor = it }
                        dashType?.let { anno.dashType = it }
                        strokeWidth?.let { w -> anno.points.forEach { it.width = w } }
                    }
                }
                anno.edited = true
            }
            view.clearAnnotationCaches()
        }

        private fun withAlpha(color: Int, alpha: Int?): Int =
            if (alpha == null) color else android.graphics.Color.argb(alpha, android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color))

        // Called by the writing fragment's group rotate (ROTATE_OBJECT moves on a SelectionBox).

        /**
         * How far one object of a turning group must move: the offset from the centre of
         * [objectRect] (the object at the gesture's start, in page-width units) to where turning
         * the group by [angleDeg] about its pivot puts that centre. The object itself turns about
         * its own centre by its angle, so moving the centre is all the group turn adds. Callers
         * subtract the result from the object's start position. The pivot is the centre of the
         * [selection]'s bounds (the same units, and the point its rotation is drawn about), so
         * [selectionRect], [anchor] and [recaptured] (what the callers hand over of the view's
         * frame and the object) are not needed. Null when the geometry is not finite (a page of
         * no width), so the object is left where it is.
         */
        @JvmStatic
        fun computeFrameFromResolvedPoints(
            selection: app.annotation.selection.SelectionBox,
            anchor: PointF,
            objectRect: RectF,
            selectionRect: RectF,
            angleDeg: Float,
            recaptured: Boolean
        ): PointF? {
            val pivot = selection.bounds
            val centre = floatArrayOf(objectRect.centerX(), objectRect.centerY())
            val start = PointF(centre[0], centre[1])
            android.graphics.Matrix().apply { setRotate(angleDeg, pivot.centerX(), pivot.centerY()) }.mapPoints(centre)
            val offset = PointF(start.x - centre[0], start.y - centre[1])
            if (!offset.x.isFinite() || !offset.y.isFinite()) return null
            return offset
        }
    }

    /**
     * Callback that places a sticky note at a tapped point on a page; a null note means nothing
     * was created and the callback does nothing.
     */
    class StickyNoteCreator(
        private val point: PointF,
        private val pageRect: RectF,
        private val view: AnnotationPDFView,
        private val pageIndex: Int
    ) : (StickyNote?) -> Unit {
        override fun invoke(note: StickyNote?) {
            if (note == null) return
            val scaledRect = RectF(point.x, point.y, point.x, point.y)
            // Dividing by the page width maps view coordinates to a width-relative scale; a zero
            // width falls back to 1 so the division never yields infinity or NaN.
            val zoom = pageRect.width().takeIf { it != 0f } ?: 1f
            val normalizedRect = RectF(
                scaledRect.left / zoom,
                scaledRect.top / zoom,
                scaledRect.right / zoom,
                scaledRect.bottom / zoom
            )

            val iconPoint = PointF(normalizedRect.left, normalizedRect.top)
            val iconRect = ViewMetrics.buildTopAnchorNoteRect(iconPoint)
            // Rebuilds the note with the computed icon rect, keeping only its text, color and icon
            // from the incoming note.
            val fixedNote = StickyNote(PageRect(iconRect), note.text, note.color, note.icon)

            view.ensureAnnotationManager(pageIndex)
            // Without a page key the command cannot be addressed, so the note is dropped after the
            // annotation manager is ensured.
            val pageKey = view.pdfDocumentItem?.getPageKey(pageIndex) ?: return
            val docKey = view.curDocumentKey ?: return

            view.performUndoableAction(AddObjectCommand(docKey, pageKey, listOf(fixedNote), null))
            // Marking the page changed after the undoable add keeps change tracking in step with
            // the page contents.
            PageChangeTracker.instance.markPageChanged(docKey, pageKey)
            view.refreshPageDrawing(pageIndex, DrawingLayer.STICKYNOTE, true, false)
        }
    }

    class PendingThumbnailUpdater(
        private val view: AnnotationPDFView,
        private val pageIndex: Int,
        private val pageModel: PageModel
    ) {
        fun update() {
            try {
                val pdfSize = view.getPageSize(pageIndex)
                val pageSize = SizeF(pdfSize.width.toFloat(), pdfSize.height.toFloat())
                val pageRect = view.getPageRect(pageIndex)

                pageModel.applyFontScale(view.pdfDocumentItem, pageIndex)
                pageModel.updateThumbnail(
                    view.getPageBitmap(pageIndex),
                    pageSize,
                    pageRect
                )
                pageModel.buildMarkers(
                    view.pdfDocumentItem?.highlightRefs,
                    view.pdfDocumentItem?.noteRefs
                )
                // The page leaves the pending set only after every step above succeeds; on an
                // exception it stays pending and the error is just logged.
                view.pendingAnnotations.remove(pageModel.pageKey)
            } catch (e: Exception) {
                Log.e("belvirix Error", "in updateThumbnaliForPendingLoadObject")
            }
        }
    }

    // ---- The selection as the writing fragment edits it ----

    /** The selection the editor's menus act on. */
    val currentSelection: ShapeObject? get() = selectedAnnotation

    /** Ends a text box edit in progress, keeping what was typed. */
    fun commitEditing() {
        if (isTextEditing()) finishEditing()
    }

    /** Text box edits in progress: one while the editor is open on this view's text box. */
    val textEditCount: Int get() = if (isTextEditing()) 1 else 0

    /**
     * A handle drag starts on the selection: the state of its objects is taken for the undo
     * record, and the selection is marked as being transformed until the drag ends.
     */
    fun manipulationBegin() {
        val selection = selectedAnnotation ?: return
        (selection as? app.shape.EditableShape)?.onTouchStart()
        selection.dragState = DRAG_UNDER_WAY
    }

    /** Whether more than one object is selected. */
    fun hasMultipleSelection(): Boolean =
        ((selectedAnnotation as? app.annotation.selection.SelectionBox)?.selectedObjects?.size ?: 0) > 1

    fun pageScaleFor(pageIndex: Int): Float = getPageScale(pageIndex)

    /** The page's top-left corner in the view (the zoom is already in the page rect). */
    fun pageOffsetFor(pageIndex: Int, zoom: Float): PointF {
        val rect = getPageRect(pageIndex)
        return PointF(rect.left, rect.top)
    }

    fun pageRectFor(pageIndex: Int): RectF = getPageRect(pageIndex)

    fun pageSizeFor(pageIndex: Int): SizeF = getPageSizeInfo(pageIndex)

    /** The page of the selected object with this id, else the current page. */
    private fun objectPage(objectId: Int): Int {
        val selection = selectedAnnotation
        return if (selection != null && selection.objectId == objectId) selection.index else currentPageIndex
    }

    /** View pixels per unit of the object's bounds: a selected lasso's box is in page-width units. */
    fun getObjectScale(objectId: Int): Float =
        selectedAnnotation?.takeIf { it.objectId == objectId }?.let { selectionScale(it) } ?: pageScaleFor(objectPage(objectId))

    fun getObjectOffset(objectId: Int, zoom: Float): PointF = pageOffsetFor(objectPage(objectId), zoom)

    /** The selection's rect in this view: its bounds scaled to the page and put on it. */
    fun selectionRectInView(): RectF? {
        val selection = selectedAnnotation ?: return null
        val scale = selectionScale(selection)
        val bounds = selection.getBoundsClone()
        val offset = pageOffsetFor(selection.index, zoom)
        return RectF(
            bounds.left * scale + offset.x,
            bounds.top * scale + offset.y,
            bounds.right * scale + offset.x,
            bounds.bottom * scale + offset.y
        )
    }

    /** View pixels per unit of the selection's bounds: a lasso's box is in page-width units, as its objects. */
    private fun selectionScale(selection: ShapeObject): Float =
        if (selection is app.annotation.selection.SelectionBox) getPageRect(selection.index).width() else pageScaleFor(selection.index)

    /** Whether a point of the writing view lies on the selection. */
    fun isPointInSelection(point: PointF): Boolean {
        val rect = selectionRectInView() ?: return false
        val viewRect = ViewMetrics.getRectInWritingView(this)
        return rect.contains(point.x - viewRect.left, point.y - viewRect.top)
    }

    /** [ShapeObject.dragState] while a handle drag is under way (any mode but NONE). */
    private val DRAG_UNDER_WAY = 1

    /**
     * The page a stroke was drawn on (the one under its first point) and the stroke in that page's
     * own coordinates, at zoom 1 (the units of [getPageSize]); null when it starts off every page.
     */
    fun convertToPageCoordinates(trajectory: app.gesture.PointBounds): Pair<Int, app.gesture.PointBounds>? {
        val pageIndex = findPageIndex(trajectory.getFirstPoint())
        if (pageIndex < 0) return null
        val pageRect = getPageRect(pageIndex)
        val scale = if (zoom == 0f) 1f else zoom
        val inPage = app.gesture.PointBounds()
        for (point in trajectory.points) {
            inPage.points.add(PointF((point.x - pageRect.left) / scale, (point.y - pageRect.top) / scale))
        }
        inPage.bounds.set(inPage.getBoundingRect())
        return Pair(pageIndex, inPage)
    }

    /** Text layouts of the pages analysed so far, by page index. */
    private val pageLayouts = HashMap<Int, model.result.EmailLoginCoroutine>()

    override fun onAnalysisResult(result: model.result.PdfPageLayoutExtractor.Result) {
        result.page?.let { pageLayouts[it.pageNumber] = it }
        super.onAnalysisResult(result)
    }

    /** The page's text layout (its render tree), once analysed; see [loadPageText]. */
    fun getPageResult(pageIndex: Int): model.result.EmailLoginCoroutine? = pageLayouts[pageIndex]

    fun getPageHolder(pageIndex: Int): model.result.EmailLoginCoroutine? = getPageResult(pageIndex)

    /** Queues the page's text analysis unless it is done or already queued. */
    fun loadPageText(pageIndex: Int) {
        if (pageLayouts.containsKey(pageIndex) || pdfTaskHandler.analysisPages.contains(pageIndex)) return
        val size = getPageSize(pageIndex)
        pdfTaskHandler.queueAnalysis(model.result.PdfPageLayoutExtractor(), pageIndex, 0, SizeF(size.width, size.height))
    }

    /** The policy of the copyright the open document comes under; null when it is unrestricted. */
    fun getCopyrightContentPolicy(): app.drawing.model.CopyrightPolicy? =
        app.drawing.model.DocumentRegistry.getPolicy(pdfDocumentItem?.documentInfo?.copyright)

    @get:JvmName("copyrightContentPolicyNow")
    val copyrightContentPolicy: app.drawing.model.CopyrightPolicy? get() = getCopyrightContentPolicy()

    /**
     * Adds a recognised run of words to the text selection, starting one when none is shown. The
     * recognisers build the run with its page index in the id place, so it names the page.
     */
    fun addMultipleWordSelection(selection: app.shape.TextAnnotation, reason: String) {
        val group = selectedAnnotation as? app.shape.AnnotationTextItem
            ?: app.shape.AnnotationTextItem().also { selectedAnnotation = it }
        selection.index = selection.objectId
        group.index = selection.objectId
        group.textItems.add(selection)
        group.setBounds(group.textItems.map { it.bounds }.reduce { acc, r -> RectF(acc).apply { union(r) } })
        Log.d("AnnotationPDFView", "word selection added: $reason")
        invalidate()
    }

    // ---- Handles and drags of the selection ----

    /** A handle of the selection under a touch: which one, the touch's offset from it, and the point's index for vertex handles. */
    class HandleHit(val handle: app.shape.EditableShape.ControlPoint, val point: PointF, val index: Int) {
        val action: app.shape.EditableShape.ControlPoint get() = handle
        val offset: PointF get() = point
        val pointIndex: Int get() = index
    }

    private val noHandle get() = HandleHit(app.shape.EditableShape.ControlPoint.NONE, PointF(), -1)

    /** A point of the writing view in this view's own coordinates. */
    private fun toLocal(point: PointF): PointF {
        val viewRect = ViewMetrics.getRectInWritingView(this)
        return PointF(point.x - viewRect.left, point.y - viewRect.top)
    }

    /**
     * A point of the writing view in the selection's unturned frame [rect]: turned back by the
     * selection's angle about the frame's centre, as the fragment's handle hit test turns it.
     */
    private fun toFrame(point: PointF, rect: RectF): PointF {
        val p = toLocal(point)
        return geometry.GeometryUtils.rotatePoint(p, PointF(rect.centerX(), rect.centerY()), -selectionTurn) ?: p
    }

    /** The selection's angle in degrees, as its frame and handles are drawn turned. */
    private val selectionTurn: Double get() = (selectedAnnotation as? app.shape.EditableShape)?.rotationDegrees() ?: 0.0

    /** How near a touch must come to a handle, in view pixels. */
    private val handleReach: Float get() = ViewMetrics.handleTouchRadius * 3

    /**
     * The corner or side handle of the selection a touch starts on, with the touch's offset from
     * it (so the handle does not jump when the drag starts); NONE when no handle is touched or the
     * selection is locked.
     */
    fun determineManipulationActionToolOnDown(point: PointF): android.util.Pair<app.shape.EditableShape.ControlPoint, PointF> {
        val none = android.util.Pair(app.shape.EditableShape.ControlPoint.NONE, PointF())
        val selection = selectedAnnotation ?: return none
        if (selection.isLocked()) return none
        val rect = selectionRectInView() ?: return none
        val p = toFrame(point, rect)
        val handles = listOf(
            app.shape.EditableShape.ControlPoint.LEFTTOP to PointF(rect.left, rect.top),
            app.shape.EditableShape.ControlPoint.RIGHTTOP to PointF(rect.right, rect.top),
            app.shape.EditableShape.ControlPoint.LEFTBOTTOM to PointF(rect.left, rect.bottom),
            app.shape.EditableShape.ControlPoint.RIGHTBOTTOM to PointF(rect.right, rect.bottom),
            app.shape.EditableShape.ControlPoint.LEFT to PointF(rect.left, rect.centerY()),
            app.shape.EditableShape.ControlPoint.TOP to PointF(rect.centerX(), rect.top),
            app.shape.EditableShape.ControlPoint.RIGHT to PointF(rect.right, rect.centerY()),
            app.shape.EditableShape.ControlPoint.BOTTOM to PointF(rect.centerX(), rect.bottom)
        )
        for ((handle, at) in handles) {
            if (Math.abs(p.x - at.x) <= handleReach && Math.abs(p.y - at.y) <= handleReach) {
                return android.util.Pair(handle, PointF(p.x - at.x, p.y - at.y))
            }
        }
        return none
    }

    /** The points of a single selected shape in view coordinates (its points are in page-width units). */
    private fun selectedShapeVertices(): List<PointF> {
        val box = selectedAnnotation as? app.annotation.selection.SelectionBox ?: return emptyList()
        val shape = box.selectedObjects.singleOrNull() as? annotation.DrawingShape ?: return emptyList()
        val pageRect = getPageRect(box.index)
        return shape.points.map { PointF(it.x * pageRect.width() + pageRect.left, it.y * pageRect.width() + pageRect.top) }
    }

    /** The vertex of a single selected shape under a touch. */
    private fun vertexAt(point: PointF): HandleHit? {
        val p = toLocal(point)
        selectedShapeVertices().forEachIndexed { i, v ->
            if (Math.abs(p.x - v.x) <= handleReach && Math.abs(p.y - v.y) <= handleReach) {
                return HandleHit(app.shape.EditableShape.ControlPoint.LINE_CONTROL, PointF(p.x - v.x, p.y - v.y), i)
            }
        }
        return null
    }

    /**
     * The handle under a touch: a vertex of a single selected shape (LINE_CONTROL), else the
     * selection's body (MOVING, with the touch's offset from its top-left corner), else NONE.
     */
    fun findHandleAt(point: PointF): HandleHit {
        val selection = selectedAnnotation ?: return noHandle
        if (selection.isLocked()) return noHandle
        vertexAt(point)?.let { return it }
        val rect = selectionRectInView() ?: return noHandle
        val p = toLocal(point)
        if (rect.contains(p.x, p.y)) {
            return HandleHit(app.shape.EditableShape.ControlPoint.MOVING, PointF(p.x - rect.left, p.y - rect.top), -1)
        }
        return noHandle
    }

    /** The vertex of a polyline or freeform shape under a touch, for dragging that point alone. */
    fun getTouchedClosedPoint(point: PointF): HandleHit = vertexAt(point) ?: noHandle

    /**
     * Moves the selection so its top-left corner follows the touch, less the offset taken when
     * the drag started; its objects move with it.
     */
    fun moveSelection(dragOffset: PointF, point: PointF) {
        val selection = selectedAnnotation ?: return
        if (selection.isLocked()) return
        val rect = selectionRectInView() ?: return
        val p = toLocal(point)
        val scale = selectionScale(selection).let { if (it == 0f) 1f else it }
        val dx = (p.x - dragOffset.x - rect.left) / scale
        val dy = (p.y - dragOffset.y - rect.top) / scale
        if (selection.dragState == 0) manipulationBegin()
        when (selection) {
            is app.annotation.selection.SelectionBox -> {
                selection.bounds.offset(dx, dy)
                selection.selectedObjects.forEach { it.onDrag(dx, dy) }
            }
            is app.annotation.selection.AnnotationSelectionView -> {
                val moved = RectF(selection.bounds)
                moved.offset(dx, dy)
                selection.setBoundary(moved, selection.scale)
            }
            else -> selection.bounds.offset(dx, dy)
        }
        invalidatePages(true)
    }

    /**
     * A handle drag moved: the dragged edges of the selection follow the touch (less the offset
     * taken when the drag started) and the objects are scaled to the new bounds. [editMode] is
     * the writing fragment's ObjectEditMode, read by name so this view needs no fragment.
     */
    fun onDragUpdate(dragOffset: PointF, editMode: Enum<*>, point: PointF) {
        val selection = selectedAnnotation ?: return
        if (selection.isLocked()) return
        val rect = selectionRectInView() ?: return
        // A lasso's frame is its box grown by half its border: the edges not dragged keep the box's,
        // or they would creep outwards on every move.
        (selection as? app.annotation.selection.SelectionBox)?.let { box ->
            val halfBorder = box.borderWidth / 2 * selectionScale(box)
            rect.inset(halfBorder, halfBorder)
        }
        val p = toFrame(point, rect)
        val centre = PointF(rect.centerX(), rect.centerY())
        val x = p.x - dragOffset.x
        val y = p.y - dragOffset.y
        val handle = when (editMode.name) {
            "RESIZING_LT" -> { rect.left = x; rect.top = y; app.shape.EditableShape.ControlPoint.LEFTTOP }
            "RESIZING_RT" -> { rect.right = x; rect.top = y; app.shape.EditableShape.ControlPoint.RIGHTTOP }
            "RESIZING_LB" -> { rect.left = x; rect.bottom = y; app.shape.EditableShape.ControlPoint.LEFTBOTTOM }
            "RESIZING_RB" -> { rect.right = x; rect.bottom = y; app.shape.EditableShape.ControlPoint.RIGHTBOTTOM }
            "RESIZING_L" -> { rect.left = x; app.shape.EditableShape.ControlPoint.LEFT }
            "RESIZING_T" -> { rect.top = y; app.shape.EditableShape.ControlPoint.TOP }
            "RESIZING_R" -> { rect.right = x; app.shape.EditableShape.ControlPoint.RIGHT }
            "RESIZING_B" -> { rect.bottom = y; app.shape.EditableShape.ControlPoint.BOTTOM }
            else -> return
        }
        rect.sort()
        // A turned frame is drawn turned about its own centre: the new centre goes where the old
        // frame's turn takes it, so the corner or side across from the dragged one stays put.
        geometry.GeometryUtils.rotatePoint(PointF(rect.centerX(), rect.centerY()), centre, selectionTurn)
            ?.let { rect.offset(it.x - rect.centerX(), it.y - rect.centerY()) }
        val scale = selectionScale(selection).let { if (it == 0f) 1f else it }
        val offset = pageOffsetFor(selection.index, zoom)
        val newBounds = RectF(
            (rect.left - offset.x) / scale, (rect.top - offset.y) / scale,
            (rect.right - offset.x) / scale, (rect.bottom - offset.y) / scale
        )
        when (selection) {
            // The box's page is one unit wide, as newBounds and the objects are in page-width units.
            // It resizes in RESIZE mode, as it turns in ROTATE, so a turned box keeps (isRotated) the
            // frame it is drawn and hit-tested by instead of a lone object's bounds becoming the box
            // round its turned points. The mode is then given back: a move offsets the bounds, not that frame.
            is app.annotation.selection.SelectionBox -> {
                val mode = selection.mode
                selection.setMode(app.annotation.selection.AnnotationSelectionView.SelectionMode.RESIZE)
                selection.resize(handle, newBounds, getPageSizeInfo(selection.index).let { SizeF(1f, it.height / it.width) })
                selection.setMode(mode)
            }
            is app.annotation.selection.AnnotationSelectionView -> selection.setBoundary(newBounds, selection.scale)
            else -> selection.setBounds(newBounds)
        }
        invalidatePages(true)
    }

    /**
     * A move or handle drag ended: the change is kept for undo (it is already applied), the page
     * is saved, and the selection takes its finished state as the start of the next one.
     */
    fun onDragFinished(editMode: Enum<*>, point: PointF) {
        val selection = selectedAnnotation ?: return
        if (!selection.isTransforming()) return
        selection.dragState = 0
        val docKey = curDocumentKey ?: return
        val pageKey = pdfDocumentItem?.getPageKey(selection.index) ?: return
        when (selection) {
            is app.annotation.selection.SelectionBox -> {
                val initial = selection.initialState
                if (initial != null) {
                    addUndoItem(undo.PenLayoutUpdate(docKey, pageKey, selection.getCurrentState(), initial))
                }
                getPageModel(selection.index)?.saveObjects(selection.selectedObjects.map { it.type }.toSet(), true, false)
                selection.onTouchEnd()
            }
            is app.annotation.selection.AnnotationSelectionView -> {
                val start = selection.startState
                val now = selection.target
                if (start is app.annotation.selection.ImageObject && now is app.annotation.selection.ImageObject) {
                    addUndoItem(undo.ChangeObjectFrameCommand(docKey, pageKey, now.objKey, start.frame, now.frame,
                        start.cropRatio, now.cropRatio, start.cropScale, now.cropScale))
                } else if (start is app.annotation.selection.TextBoxObject && now is app.annotation.selection.TextBoxObject) {
                    addUndoItem(undo.TextBoxUpdate(docKey, pageKey, now.objKey, start.frame, now.frame,
                        start.columns, now.columns, start.text, now.text, start.fontSize, now.fontSize))
                }
                getPageModel(selection.index)?.saveObjects(setOf(selection.annotationData.type), true, false)
                selection.onTouchEnd()
            }
            else -> Unit
        }
        invalidatePages(true)
    }

    /** A whole-object move ended at [point]. */
    fun finishMove(editMode: Enum<*>, point: PointF) =
        onDragFinished(editMode, point)

    // ---- Style of the selection, for the colour popups ----

    private val selectedObjectsForStyle: List<annotation.TypedAnnotation>
        get() = (selectedAnnotation as? app.annotation.selection.SelectionBox)?.selectedObjects
            ?: listOfNotNull((selectedAnnotation as? app.annotation.selection.AnnotationSelectionView)?.annotationData)

    /** The shape type value of a single selected shape; null otherwise. */
    val shapeValue: Int?
        get() = (selectedObjectsForStyle.singleOrNull() as? annotation.DrawingShape)?.shapeType

    /** The pen width of the first selected stroke or shape; null when none is selected. */
    fun getSelectedPenStrokeWidth(): Float? = selectedObjectsForStyle.firstNotNullOfOrNull {
        when (it) {
            is annotation.Shape -> it.penWidth
            is annotation.DrawingShape -> it.points.firstOrNull()?.width
            else -> null
        }
    }

    /** The alpha (0-255) of the first selected stroke's colour; opaque when none is selected. */
    fun getSelectionAlphaValue(): Int = selectedObjectsForStyle.firstNotNullOfOrNull {
        when (it) {
            is annotation.Shape -> android.graphics.Color.alpha(it.strokeColor)
            is annotation.DrawingShape -> android.graphics.Color.alpha(it.strokeColor)
            else -> null
        }
    } ?: 255

    /** The fill opacity (0-100) of the first selected shape; null when no shape is selected. */
    fun getSelectedShapeOpacity(): Int? = selectedObjectsForStyle.filterIsInstance<annotation.DrawingShape>()
        .firstOrNull()?.let { android.graphics.Color.alpha(it.fillColor) * 100 / 255 }

    /** Colours of a selected shape; each null when the selection does not set it. */
    class ShapeSelectionColor(val fillColor: Int?, val lineColor: Int?, val textColor: Int?)

    fun getShapeSelectionColor(): ShapeSelectionColor? {
        val shape = selectedObjectsForStyle.filterIsInstance<annotation.DrawingShape>().firstOrNull() ?: return null
        return ShapeSelectionColor(shape.fillColor, shape.strokeColor, null)
    }

    // ---- Gesture results ----

    /**
     * Makes a text run the gesture recogniser found the selection, or clears the selection when
     * none was found. The recognisers build the run with its page index in the id place.
     */
    fun commitAnnotation(annotation: app.shape.TextAnnotation?, notify: Boolean, redraw: Boolean, reason: String) {
        if (annotation != null) annotation.index = annotation.objectId
        selectedAnnotation = annotation
        Log.d("AnnotationPDFView", "selection committed: $reason")
        if (redraw) invalidate()
        // The editor shows the menu of the new selection, as after a lasso.
        if (notify) (owner as? com.belvirix.flexcilnote.writingView.WritingFragment)?.onAnnotationChanged()
    }

    fun commitObject(annotation: app.shape.TextAnnotation?, notify: Boolean, redraw: Boolean, reason: String) =
        commitAnnotation(annotation, notify, redraw, reason)

    /**
     * Erases, undoably, the masking marks a closed scribble encloses on its page; false when it
     * starts off the pages or encloses no masking.
     */
    fun eraseByTrajectory(trajectory: app.gesture.PointBounds): Boolean {
        val (pageIndex, inPage) = convertToPageCoordinates(trajectory) ?: return false
        val model = getPageModel(pageIndex) ?: return false
        val pageSize = getPageSize(pageIndex)
        val width = if (pageSize.width == 0f) 1f else pageSize.width
        // The lasso test takes points in page-width units.
        val points = ArrayList(inPage.points.map { PointF(it.x / width, it.y / width) })
        val hit = model.findAnnotationsInPath(points, getPageSizeInfo(pageIndex), true, true, false) ?: return false
        val keys = hit.objects.filterIsInstance<annotation.ShapeInformation>().map { it.key }
        if (keys.isEmpty()) return false
        val docKey = curDocumentKey ?: return false
        val pageKey = pdfDocumentItem?.getPageKey(pageIndex) ?: return false
        performUndoableAction(undo.RemoveObjectCommand(keys, docKey, pageKey))
        refreshView("eraseByTrajectory", true)
        return true
    }

    /** The key of the page's annotations (its page key), for the side panel's annotation list. */
    fun getPageAnnotationId(pageIndex: Int): String? = pdfDocumentItem?.getPageKey(pageIndex)

    /** The page of a long-press selection; null when the selection is not one. */
    val longPressedSelectionPageIndex: Int?
        get() = (selectedAnnotation as? app.annotation.selection.LongPressSelection)?.index

    /** Puts a selected image into crop mode, where its handles move the crop edges. */
    fun startCropInSelection() {
        val selection = selectedAnnotation as? app.annotation.selection.AnnotationSelectionView ?: return
        if (selection.annotationData !is com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject) return
        selection.mode = app.annotation.selection.AnnotationSelectionView.SelectionMode.CROP
        invalidate()
    }

    // ---- Marks on selected PDF text ----

    /** The runs of the PDF text selection, first to last; empty when no text is selected. */
    private fun selectedTextRuns(): List<app.shape.TextAnnotation> =
        (selectedAnnotation as? app.shape.AnnotationTextItem)?.textItems
            ?: listOfNotNull(selectedAnnotation as? app.shape.TextAnnotation)

    /**
     * Highlights the selected PDF text in [color]: one highlight annotation over the line runs
     * (page-width units), holding the text, as the page keeps text highlights (an ink annotation
     * of type annotationHighlighter; a stroke of that type is not kept); one undoable step. The
     * text selection then ends.
     */
    fun addHighlightFromSelection(color: Int) = addTextMarkup(app.drawing.model.AnnotationType.annotationHighlighter, color, app.drawing.model.LineStyle.LINE.value)

    /** The ink annotation of [type] (highlight or underline) over the selected text's line runs. */
    private fun addTextMarkup(type: app.drawing.model.AnnotationType, color: Int, dashType: Int) {
        val runs = selectedTextRuns()
        val pageIndex = runs.firstOrNull()?.index ?: return
        val docKey = curDocumentKey ?: return
        val pageKey = pdfDocumentItem?.getPageKey(pageIndex) ?: return
        val size = getPageSize(pageIndex)
        val rotation = getPageRotation(pageIndex).toInt()
        val frames = ArrayList(runs.flatMap { it.getTextRects(SizeF(size.width, size.height), SizeF(1f, 1f), rotation) })
        val first = frames.firstOrNull() ?: return
        val marker = ViewMetrics.getMarkerRect(PointF(first.left, first.top), true, app.pagestore.MarkerType.text)
        val markup = annotation.InkAnnotation(type, color, 0f, runs.joinToString("\n") { it.getText() }, frames, marker, 0.0)
        markup.dashType = dashType
        performUndoableAction(AddObjectCommand(docKey, pageKey, listOf(markup), null))
        refreshView(type.name, true)
    }

    /**
     * Masks the selected PDF text in [color] to memorise it: one masking annotation over the line
     * runs (page-width units), holding the text, with its check marker at the first run's
     * top-left corner; added as one undoable step. The text selection then ends.
     */
    fun addMaskingFromSelection(color: Int) {
        val runs = selectedTextRuns()
        val pageIndex = runs.firstOrNull()?.index ?: return
        val docKey = curDocumentKey ?: return
        val pageKey = pdfDocumentItem?.getPageKey(pageIndex) ?: return
        val size = getPageSize(pageIndex)
        val rotation = getPageRotation(pageIndex).toInt()
        val frames = ArrayList<RectF>()
        for (run in runs) {
            frames.addAll(run.getTextRects(SizeF(size.width, size.height), SizeF(1f, 1f), rotation))
        }
        val first = frames.firstOrNull() ?: return
        val marker = ViewMetrics.getMarkerRect(PointF(first.left, first.top), true, app.pagestore.MarkerType.text)
        val masking = annotation.QuizAnnotation(
            app.drawing.model.AnnotationType.annotationMasking,
            app.drawing.model.MarkerStyle.CHECK,
            color,
            runs.joinToString("\n") { it.getText() },
            frames,
            marker
        )
        performUndoableAction(AddObjectCommand(docKey, pageKey, listOf(masking), null))
        refreshView("addMaskingFromSelection", true)
    }

    // ---- Page history and page moves ----

    /**
     * The editor's undo: takes back the latest annotation change. [annotationIndex] is the page
     * the editor's history recorded for it; the view keeps one history for the document, so
     * neither index narrows it. [refresh] redraws the pages afterwards.
     */
    fun applyUndo(pageIndex: Int, annotationIndex: Int, refresh: Boolean) {
        undo(pageIndex)
        if (refresh) refreshView("applyUndo", true)
    }

    // Called by WritingFragment's selection menu (add bookmark).
    /** Bookmarks page [pageIndex] of the open document under [name]; the page's mark is drawn anew. */
    fun addBookmark(name: String, pageIndex: Int): bookmark.Bookmark? =
        getPdfDocumentItem()?.addBookmark(name, pageIndex)?.also { refreshPageBookmarks(pageIndex) }

    /** The page's bookmarks changed: its drawing (with the bookmark mark) is made again. */
    fun refreshPageBookmarks(pageIndex: Int) {
        annotationCaches.remove(pageIndex)?.second?.release()
        invalidate()
    }

    /** Before the view is moved to another page: a text edit is kept and the selection ends. */
    fun prepareForPageMove() {
        commitEditing()
        clearAnnotationSelection()
    }

    /** Zooms, animated, until the selection fills the view (within the view's zoom limits). */
    fun zoomAroundAnnotation() {
        val rect = selectionRectInView() ?: return
        if (rect.width() <= 0f || rect.height() <= 0f) return
        val fit = minOf(width / rect.width(), height / rect.height())
        val newZoom = (zoom * fit).coerceIn(minZoom, maxZoom)
        zoomWithAnimation(rect.centerX(), rect.centerY(), newZoom)
    }

    // ---- Text box editor and paste at a selection ----

    /** Shows the loaded text box editor at ([x], [y]) of this view and hands it the keyboard. */
    private fun showEditorAt(x: Float, y: Float) {
        editingTextBox.x = x
        editingTextBox.y = y
        editingTextBox.visibility = VISIBLE
        editingTextBox.requestFocus()
        TextBoxEditorManager.attachEditor(editingTextBox)
        // The editing has the focus: the fragment shows the keyboard bar, and the editor gets its menu.
        TextBoxEditorManager.resetSelectionMenu()
    }

    /** Opens the text box editor over the selected text box, loaded with its text and style. */
    fun startEditingTextbox() {
        val selection = selectedAnnotation as? app.annotation.selection.AnnotationSelectionView ?: return
        val textBox = selection.annotationData as? annotation.TextBox ?: return
        val docKey = curDocumentKey ?: return
        // Over the box where the page draws it: its frame is in units of the page width.
        val page = getPageRect(selection.index)
        val frame = textBox.getFrame().toRectF()
        editingTextBox.loadTextInfo(docKey, selection.index, textBox, zoom, page.width())
        showEditorAt(page.left + frame.left * page.width(), page.top + frame.top * page.width())
    }

    /** Opens the editor of the selected object; text boxes are the ones this view edits in place. */
    fun editSelectedTextbox() = startEditingTextbox()

    /**
     * The long-press point (this view's pixels, as touches are) and its page; null unless the
     * selection is a long press on a page.
     */
    private fun longPressPlace(): Pair<Int, PointF>? {
        val selection = selectedAnnotation as? app.annotation.selection.LongPressSelection ?: return null
        val point = selection.getPoint()
        val pageIndex = selection.index.takeIf { it >= 0 } ?: findPageIndex(point).takeIf { it >= 0 } ?: return null
        return pageIndex to point
    }

    /**
     * A long press on a page selects the place (its bounds the point, for the menu) and shows the
     * long-press menu; off the pages nothing is selected.
     */
    override fun onPageLongPressed(point: PointF): Boolean {
        val pageIndex = findPageIndex(point).takeIf { it >= 0 } ?: return false
        // The long-press menu's Add image places its picture here (PdfViewLongPressListener), after
        // the picker's popup has closed and taken the selection: the page and the point on it.
        annotationPage = pageIndex
        lastTouchPoint = PointF(point.x - getPageRect(pageIndex).left, point.y - getPageRect(pageIndex).top)
        selectedAnnotation = app.annotation.selection.LongPressSelection(pageIndex, point).also {
            it.index = pageIndex
            it.bounds = RectF(point.x, point.y, point.x, point.y)
        }
        (owner as? com.belvirix.flexcilnote.writingView.WritingFragment)?.onAnnotationChanged()
        return true
    }

    /** Starts a new, empty text box at the long-pressed place, in the text box editor. */
    fun onLongPressTextBox() {
        val (pageIndex, point) = longPressPlace() ?: return
        val docKey = curDocumentKey ?: return
        // A new box has no key yet and starts in the default style.
        val style = app.drawing2.TextStyle.TextStyleFactory.getDefault()
        editingTextBox.applyEditingText(docKey, pageIndex, "", "", style, getPageRect(pageIndex).width())
        showEditorAt(point.x, point.y)
    }

    /**
     * Pastes the clipboard at the long-pressed place: an image (a clip item's URI) as an image
     * object centred there, else objects copied in the app, else the clip's text as a new text box placed by
     * [app.writing.callbacks.PdfViewPasteTextRunnable].
     */
    fun pasteFromClipboard() {
        val (pageIndex, point) = longPressPlace() ?: return
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager)?.primaryClip ?: return
        val pageRect = getPageRect(pageIndex)
        val inPage = PointF(point.x - pageRect.left, point.y - pageRect.top)
        for (i in 0 until clip.itemCount) {
            val uri = clip.getItemAt(i).uri ?: continue
            val bitmap = try {
                context.contentResolver.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            } ?: continue
            pasteImage(pageIndex, inPage, bitmap, true)
            clearAnnotationSelection()
            return
        }
        // Objects copied in the app (copyObjectsToClipboard) come as an intent of their own type.
        if (clip.getItemAt(0)?.intent?.type == ObjectClipboard.MIME_TYPE && pasteCopiedObjects(pageIndex, inPage)) {
            clearAnnotationSelection()
            return
        }
        val text = clip.getItemAt(0)?.coerceToText(context)?.toString()
        if (text.isNullOrEmpty()) return
        editingTextBox.setText(text)
        // Measured here: the hidden editor is never laid out, and the box is sized by its lines.
        editingTextBox.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        // The page as drawn at zoom 1: the unit of the runnable's inset, divided out to page widths.
        val orgSize = SizeF(pageRect.width() / zoom, pageRect.height() / zoom)
        clearAnnotationSelection()
        app.writing.callbacks.PdfViewPasteTextRunnable(pageRect, this, orgSize, pageIndex, orgSize.width, inPage, true).run()
    }

    /**
     * Underlines the selected PDF text in [color] with line style [dashType]: an underline ink
     * annotation (type annotationBallPen, whose segments run along the lines' bottoms) over the
     * line runs, as the page keeps it; the ink annotation draws its own width, so [width] is not
     * used. One undoable step.
     */
    fun applySelectionHighlight(width: Float, color: Int, dashType: Int) =
        addTextMarkup(app.drawing.model.AnnotationType.annotationBallPen, color, dashType)

    // ---- Gestures, trajectories and selection edits, as the writing fragment calls them ----

    /**
     * The view zoomed (about [focus]) while a pen stroke was under way: the stroke is dropped, as
     * the page it was drawn on moved from under it.
     */
    fun applyStrokeEdits(focus: PointF) {
        if (penView.pageIndex < 0) return
        penView.reset()
        penView.setPage(-1)
    }

    /**
     * A closed stroke on page [pageIndex] ([points] in page-width units) that encloses some of the
     * page's objects (those the lasso settings let be selected): true, and with [select] they
     * become the selection.
     */
    fun matchClosedCurve(pageIndex: Int, points: List<PointF>, select: Boolean): Boolean {
        val hit = getPageModel(pageIndex)?.findAnnotationsInPath(ArrayList(points), getPageSizeInfo(pageIndex), false, true, false)
        if (hit == null || hit.objects.isEmpty()) return false
        if (!select) return true
        val docKey = curDocumentKey ?: return false
        val types = app.drawing.model.AnnotationType.values().filter { t -> hit.objects.any { it.type == t.value } }
        // A lone text box is selected as itself (its menu offers Edit), scaled to points as selectionScale takes it.
        val textBox = hit.objects.singleOrNull() as? annotation.TextBox
        selectedAnnotation = (if (textBox != null) app.annotation.selection.AnnotationSelectionView(docKey, pageIndex, getPageSizeInfo(pageIndex).width, textBox)
        else app.annotation.selection.SelectionBox(
            // Scale 1: the box keeps its objects' page-width units (see selectionScale).
            docKey, pageIndex, 1f, hit.bounds ?: RectF(), hit.maxStrokeWidth,
            ArrayList(hit.objects), ArrayList(types)
        )).also { it.index = pageIndex }
        invalidate()
        return true
    }

    /**
     * A rectangle drawn on a page ([trajectory] in this view's pixels) selects what it encloses:
     * the page's objects, else the PDF text it covers. True when something was selected.
     */
    fun matchRectangle(trajectory: app.gesture.PointBounds): Boolean {
        val (pageIndex, inPage) = convertToPageCoordinates(trajectory) ?: return false
        val width = getPageSize(pageIndex).width.let { if (it == 0f) 1f else it }
        return matchClosedCurve(pageIndex, inPage.points.map { PointF(it.x / width, it.y / width) }, true) ||
            selectTextIn(pageIndex, inPage.bounds, "matchRectangle")
    }

    /** A corner bracket drawn by text ([trajectory] in this view's pixels) selects the text it spans. */
    fun handleGestureTrajectory(trajectory: app.gesture.PointBounds): Boolean {
        val (pageIndex, inPage) = convertToPageCoordinates(trajectory) ?: return false
        return selectTextIn(pageIndex, inPage.bounds, "handleGestureTrajectory")
    }

    /**
     * Makes the page's PDF text from the first text run meeting [area] (page units, as
     * [getPageSize]) to the last, in reading order, the selection; false when no run meets it or
     * the page's text is not analysed yet (see [loadPageText]).
     */
    private fun selectTextIn(pageIndex: Int, area: RectF, reason: String): Boolean {
        var node: app.render.RenderNode? = getPageResult(pageIndex)?.rootNode
        var first: app.render.TextRenderNode? = null
        var last: app.render.TextRenderNode? = null
        while (node != null) {
            if (node is app.render.TextRenderNode && !node.collapsed && RectF.intersects(node.bounds, area)) {
                if (first == null) first = node
                last = node
            }
            node = node.nextInTreeOrder()
        }
        val from = first ?: return false
        val to = last ?: return false
        val range = app.config.SelectionRange(
            app.render.TreeCursor(from, app.render.TreeCursor.Location.startOfObject),
            app.render.TreeCursor(to, app.render.TreeCursor.Location.endOfObject)
        )
        val bounds = app.render.SelectionBounds.unionBounds(from, to) ?: RectF(from.bounds).apply { union(to.bounds) }
        commitAnnotation(app.shape.TextAnnotation(pageIndex, range, bounds), true, true, reason)
        return true
    }

    /** Page of [currentTrajectory]. */
    private var trajectoryPage = -1

    /**
     * The PDF text selection a long press drags out: its points relative to the page's top-left
     * corner in this view's pixels (as [common.PageGeometry.toPagePoint] gives them). A long press
     * on a page starts it at the pressed point, and has the page's text analysed; null while no
     * long press is dragging.
     */
    var currentTrajectory: app.gesture.PointBounds? = null
        get() {
            if (field == null) longPressPlace()?.let { (pageIndex, point) ->
                loadPageText(pageIndex)
                trajectoryPage = pageIndex
                field = app.gesture.PointBounds().apply {
                    points.add(common.PageGeometry.toPagePoint(point, getPageRect(pageIndex), getPageRotation(pageIndex)))
                }
            }
            return field
        }

    /** Whether a long press is dragging out a PDF text selection, which pen moves extend. */
    val longPressTextSelection: Boolean get() = currentTrajectory != null

    /** The text from the drag's first point to its latest becomes the selection, as the drag goes on. */
    fun applyBracketGesture() = selectTrajectoryText("applyBracketGesture")

    /** The drag ended, its last point added: the text it spans stays selected. */
    fun commitTrajectory() = selectTrajectoryText("commitTrajectory")

    /** A drag over no text leaves the selection (the long press's own) as it is. */
    private fun selectTrajectoryText(reason: String) {
        val trajectory = currentTrajectory ?: return
        val scale = if (zoom == 0f) 1f else zoom
        val a = trajectory.getFirstPoint()
        val b = trajectory.getLastPoint()
        val area = RectF(minOf(a.x, b.x) / scale, minOf(a.y, b.y) / scale, maxOf(a.x, b.x) / scale, maxOf(a.y, b.y) / scale)
        selectTextIn(trajectoryPage, area, reason)
    }

    /**
     * A crop handle drag moved: the dragged edges of the selected image's crop box follow the
     * touch ([point], writing view coordinates), kept inside the image's frame. [editMode] is the
     * writing fragment's ObjectEditMode, read by name as in [onDragUpdate].
     */
    fun applyCropDrag(editMode: Enum<*>, point: PointF) {
        val selection = selectedAnnotation as? app.annotation.selection.AnnotationSelectionView ?: return
        val image = selection.annotationData as? com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject ?: return
        val frame = image.getFrame().toRectF()
        if (frame.width() <= 0f || frame.height() <= 0f) return
        // The touch in page-width units (the frame's), then as a fraction of the frame, as the crop box holds it.
        val scale = getPageRect(selection.index).width().let { if (it == 0f) 1f else it }
        val offset = pageOffsetFor(selection.index, zoom)
        val p = toLocal(point)
        val fx = (((p.x - offset.x) / scale - frame.left) / frame.width()).coerceIn(0f, 1f)
        val fy = (((p.y - offset.y) / scale - frame.top) / frame.height()).coerceIn(0f, 1f)
        val crop = image.getCropRect()
        when (editMode.name) {
            "RESIZING_LT" -> { crop.left = fx; crop.top = fy }
            "RESIZING_RT" -> { crop.right = fx; crop.top = fy }
            "RESIZING_LB" -> { crop.left = fx; crop.bottom = fy }
            "RESIZING_RB" -> { crop.right = fx; crop.bottom = fy }
            "RESIZING_L" -> crop.left = fx
            "RESIZING_T" -> crop.top = fy
            "RESIZING_R" -> crop.right = fx
            "RESIZING_B" -> crop.bottom = fy
            else -> return
        }
        crop.sort()
        // The drag is recorded for undo when it ends (onDragFinished), from the state taken here.
        if (selection.dragState == 0) manipulationBegin()
        image.setCropBox(PageRect(crop.left, crop.top, crop.width(), crop.height()))
        invalidatePages(true)
    }

    /**
     * A touch on the selection may drag it out to another place: a single selected image gets its
     * drag image under the touch ([point], writing view coordinates), through the editor owning
     * this view. [byLongPress] does not change that.
     */
    fun checkActionMode(point: PointF, byLongPress: Boolean) {
        val editor = owner as? com.belvirix.flexcilnote.writingView.WritingFragment ?: return
        app.dispatch2.DispatchTask(editor, 17, PointF(point.x, point.y)).run()
    }

    /**
     * Whether the long-pressed page already starts an outline entry, so that an outline added
     * there goes in as its child.
     */
    val isInCompletedArea: Boolean
        get() {
            val pageKey = longPressedSelectionPageIndex?.let { pdfDocumentItem?.getPageKey(it) } ?: return false
            return pdfDocumentItem?.outlines?.any { it.link == pageKey } == true
        }

    /** Told after the object menu's filter toggled a type, with whether that type is now selected. */
    private var typeChangeCallback: ((Boolean) -> Unit)? = null

    fun setTypeChangeCallback(callback: (Boolean) -> Unit) {
        typeChangeCallback = callback
    }

    /**
     * The object menu's filter: objects of [type] in a multi-selection leave it, or come back when
     * left out before. Types the selection never held are not toggled.
     */
    fun toggleSelectionFilter(type: app.drawing.model.AnnotationType) {
        val box = selectedAnnotation as? app.annotation.selection.SelectionBox ?: return
        if (type !in box.selectedObjectTypes) return
        val selected = !box.selectedTypeValues.remove(type.value)
        if (selected) box.selectedTypeValues.add(type.value)
        box.updateBounds()
        typeChangeCallback?.invoke(selected)
        invalidatePages(true)
    }

    /**
     * The object menu's colour, line style or width for the selected pens and shapes, as
     * [updateAnnotation] writes them (a null value is left as it is); [strokeWidth] is in view
     * pixels at the page's size. With [save] the page's changed objects are saved.
     */
    fun applyAnnotationStyle(isColorChanged: Boolean, alpha: Int?, color: Int?, dashType: Int?, fillColor: Int?, strokeWidth: Float?, save: Boolean) {
        val pageIndex = selectedAnnotation?.index ?: return
        val pageWidth = getPageSize(pageIndex).width.let { if (it == 0f) 1f else it }
        updateAnnotation(this, isColorChanged, alpha, color, fillColor, strokeWidth?.let { it / pageWidth }, dashType)
        if (save) getPageModel(pageIndex)?.saveObjects(selectedAnnotationObjects().map { it.type }.toSet(), true, false)
    }
}
