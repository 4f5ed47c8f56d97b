/*
 * Places an image picked by a long press on a PDF page as a cropped-image annotation centred on
 * the last touch point, then selects it. onLongPressed only refreshes the view, and only when the
 * current selection is a long-press selection. onImageReady refreshes the same way when the bitmap
 * is null; otherwise it sizes, positions, adds and selects the image.
 */
package app.writing.callbacks

import android.graphics.Bitmap
import android.graphics.RectF
import app.annotation.selection.AnnotationSelectionView
import app.annotation.selection.LongPressSelection
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import ue.ResultCallback

class PdfViewLongPressListener(val pdfView: AnnotationPDFView) :
    ResultCallback {
    override fun onLongPressed() {
        if (pdfView.selectedAnnotation is LongPressSelection) {
            pdfView.refreshView("onLongPressedPointAddImage", true)
        }
    }

    override fun onImageReady(bitmap: Bitmap?) {
        if(bitmap == null) {
            pdfView.refreshView("onLongPressedPointAddImage", true)
            return
        }
        // The page rectangle's width is the divisor that makes the crop rectangle relative to the
        // page.
        val pageRect = pdfView.getPageRect(pdfView.annotationPage)
        bitmap.let {
            val selectCropSize = pdfView.computeBitmapSize(pdfView.annotationPage, it)

            // The crop extends half the computed size on each side of the touch point. For
            // example, a 200×100 size centred at (300, 400) spans (200, 350) to (400, 450).
            val unitW = selectCropSize.width  / 2
            val unitH = selectCropSize.height / 2

            val center = pdfView.lastTouchPoint
            val ptLeft   = center.x - unitW
            val ptTop    = center.y - unitH
            val ptRight  = center.x + unitW
            val ptBottom = center.y + unitH

            val selectCropRect = RectF(ptLeft, ptTop, ptRight, ptBottom)
            var invScale = pageRect.width()
            // A zero width would make the divisions below give infinities or NaN, so it falls back
            // to 1 and the coordinates stay unscaled.
            if (invScale == 0f) invScale = 1f

            val relLeft = selectCropRect.left / invScale
            val relTop = selectCropRect.top / invScale
            val relRight = selectCropRect.right / invScale
            val relBot = selectCropRect.bottom / invScale
            val relCrop = RectF(relLeft, relTop, relRight, relBot)

            val newCroppedImage = CroppedImageObject(relCrop, null)
            newCroppedImage.frame.setFrom(pageRect)
            newCroppedImage.cachedBitmap = it

            pdfView.addImageInformation(pdfView.annotationPage, newCroppedImage, null, false)

            // The selection takes the page's size in points (its scale), as a lassoed object's does.
            val pageSize = pdfView.getPageSizeInfo(pdfView.annotationPage)

            // Without a current document key the method returns here. The image annotation has
            // already been added by then, so it stays on the page unselected.
            val annotationSelectionView = AnnotationSelectionView(
                pdfView.curDocumentKey ?: return,
                pdfView.annotationPage,
                pageSize.width,
                newCroppedImage,
            )
            annotationSelectionView.index = pdfView.annotationPage

            pdfView.applyAnnotation(
                annotationSelectionView,
                true,
                true,
                "onLongPressedPointAddImage"
            )
        }
    }
}
