package com.belvirix.flexcilnote.writingView.writingContent

import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import android.util.SizeF
import annotation.StickyNote
import app.control.ViewMetrics
import app.drawing2.PageRect
import app.pagestore.PageModel
import tracking.PageChangeTracker
import types.AnnotationType
import undo.AddObjectCommand

class AnnotationPDFView {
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

            view.performUndoableAction(AddObjectCommand(view.curDocumentKey, pageKey, listOf(fixedNote), null))
            // Marking the page changed after the undoable add keeps change tracking in step with
            // the page contents.
            PageChangeTracker.instance.markPageChanged(view.curDocumentKey, pageKey)
            view.refreshPageDrawing(pageIndex, AnnotationType.STICKYNOTE, true, false)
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
