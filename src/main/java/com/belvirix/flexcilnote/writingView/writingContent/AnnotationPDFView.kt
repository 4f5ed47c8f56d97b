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
    PdfView(context, attrs) {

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

    fun finishEditing() {
        TextBoxEditorManager.detachEditor()
    }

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
    fun setDragPopupListener(listener: DragCallback?) {
        dragPopupListener = listener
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
        return PageCacheManager.getPageCache(docKey, pageKey)
    }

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
        return true
    }

    fun redo(): Boolean {
        val item = redoStack.removeLastOrNull() ?: return false
        item.redo()
        undoStack.addLast(item)
        refreshView()
        return true
    }

    /**
     * Undo as asked for the page on show; the view keeps one history for the whole document, so
     * the page does not narrow it.
     */
    fun undo(pageIndex: Int): Boolean = undo()

    fun redo(pageIndex: Int): Boolean = redo()

    fun refreshPageDrawing(pageIndex: Int, layer: DrawingLayer, redrawObjects: Boolean, redrawThumbnail: Boolean) {
        annotationCaches.remove(pageIndex)?.second?.release()
        if (pageIndex in displayPageIndexes) invalidate()
    }

    /** Each page's annotations drawn for the area on screen, with the page rect they were made for. */
    private val annotationCaches = HashMap<Int, Pair<RectF, ScreenCache>>()

    /** Draws the page's annotations (its PageModel's objects) over the PDF content. */
    override fun drawPageContent(canvas: Canvas, pageIndex: Int, pageRect: RectF) {
        searchHighlight?.takeIf { it.first == pageIndex }?.let { (_, hit) ->
            canvas.drawRect(RectF(hit).apply { offset(pageRect.left, pageRect.top) }, searchPaint)
        }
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
     * annotations from their models. The reason is for logs only.
     */
    fun refreshView(reason: String, redrawAnnotations: Boolean) {
        Log.d("AnnotationPDFView", "refreshView: $reason")
        clearAnnotationSelection()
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
            val rect = RectF(sel.getBoundary())
            val origin = IntArray(2)
            getLocationOnScreen(origin)
            rect.offset(origin[0].toFloat(), origin[1].toFloat())
            return rect
        }

    /** Ends text editing and, when asked, drops the selection. The reason is for logs only. */
    fun cancelEditing(reason: String = "cancelEditing", clearSelection: Boolean = true) {
        Log.d("AnnotationPDFView", "cancelEditing: $reason")
        if (isTextEditing()) finishEditing()
        if (clearSelection) clearAnnotationSelection()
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

    // Names the editor calls these members by.
    fun findPageIndexAt(point: PointF): Int = findPageIndex(point)

    fun executeCommand(item: AnnotationItem) = performUndoableAction(item)

    @JvmName("selectionGlobalRectForPopupMenuOf")
    fun getSelectionGlobalRectForPopupMenu(): RectF? = selectionGlobalRectForPopupMenu

    /** The page as it is drawn on screen (PDF content only), or null before it is rendered. */
    fun getPageBitmap(pageIndex: Int): Bitmap? {
        val rect = getPageRect(pageIndex)
        if (rect.width() <= 0f || rect.height() <= 0f) return null
        val bitmap = Bitmap.createBitmap(rect.width().toInt(), rect.height().toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.translate(-rect.left, -rect.top)
        draw(canvas)
        return bitmap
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
}
