/*
 * Writes an image stamp into a PDF page, or draws it onto the page canvas when a cropped-image
 * model object is attached. In the PDF case, draw derives the cropped frame from frame and the
 * fractional cropBox, and sizes the annotation rectangle to that frame's bounds after rotation. It
 * then copies the cropped pixels of bitmap into a new bitmap. Finally it places that bitmap with a
 * matrix combining the item's rotation and the page's saved rotation.
 */
package app.annotation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.Size
import app.drawing2.PageRect
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfPage
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.PdfRotation
import com.belvirix.androidpdfium.util.MatrixD
import com.belvirix.androidpdfium.util.Rect
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import tordadex.ImageCache

class ImageStampAnnotation(val docKey: String, val bitmap: Bitmap?, var frame: PageRect, var cropBox: PageRect, val rotation: Double): AnnotationBase() {

	override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
		val documentRef2 = documentRef ?: return
		val pageRef2 = pageRef ?: return

		info?.let { pageUnit ->
			(annotationRef?.get() as? CroppedImageObject)?.let { croppedImageObject ->

				val paint = Paint()
				ImageCache.drawCroppedImage(docKey, pageUnit.canvas, paint, croppedImageObject, pageUnit.mediaBox.width().toFloat())
				return
			}
		}

		// A missing page, annotation, document, image object or bitmap ends the call with nothing
		// appended.
		val pdfPage = pageRef2.get() as? PdfPage ?: return
		val pdfAnnot = pdfPage.createAnnot(PdfAnnotationSubTypes.STAMP) ?: return
		val pdfDocument = documentRef2.get() as? PdfDocument
		val imageObject = pdfDocument?.createImageObject() ?: return

		val srcBitmap = this.bitmap ?: return

		// frame
		val frame = this.frame
		val rectInPage = this.cropBox

		val sx = frame.getWidth()
		val sy = frame.getHeight()

		// cropBox is a fraction of the frame's size. For example, frame (10,20) sized 100×50 with
		// cropBox (0.1,0.2) sized 0.5×0.5 gives (10,10,60,35), which the offset moves to
		// (20,30,70,55).
		var newRect = RectF(
			rectInPage.getX() * sx,
			rectInPage.getY() * sy,
			(rectInPage.getX() + rectInPage.getWidth()) * sx,
			(rectInPage.getY() + rectInPage.getHeight()) * sy
		)
		newRect.offset(frame.getX(), frame.getY())
		val frameInPage = PageRect(newRect)

		newRect = RectF(frameInPage.toRectF())

		// PdfRotation
		val savedRotation = pageInfo.savedRotation
		// savedRotation.value times π/2 gives the page turn in radians, so value 1 gives π/2.
		val deg = savedRotation.value * Math.PI
		val pageRotate = deg / 2.0f

		var mat = Matrix()
		// rotation is in radians and is converted to negative degrees. mapRect replaces newRect
		// with the axis-aligned bounds of the turned frame, so the annotation rectangle encloses
		// the whole rotated image.
		mat.setRotate((-rotation / Math.PI * 180.0f).toFloat(), newRect.centerX(), newRect.centerY())
		mat.mapRect(newRect)

		val nr = PageRect(newRect)
		val viewRect = nr?.let { CoordinateConverter.toRect(nr) }
		val pdfRect = viewRect?.let { CoordinateConverter.convertViewRectToPdf(viewRect, pageInfo, viewBound) }
		pdfRect?.let { pdfAnnot.setRect(it) }
		// The stored crop value is the unit rectangle's string, written only when that string is
		// non-empty. The crop itself is applied to the pixels below.
		PageRect(0f, 0f,1f,1f).toRectString().let {
			if (it.isNotEmpty()) {
				pdfAnnot.setStringValue("BelvirixCropBox", it)
			}
		}
		pdfAnnot.setNumberValue("BelvirixRotate", rotation.toFloat())

		val origSize = Size(srcBitmap.width, srcBitmap.height)

		// the frame is scaled by the bitmap width on both axes
		val scale = srcBitmap.width.toFloat()

		val frameConverted = frame.toRectF()
		val originLeft = frameConverted.left * scale
		val originTop = frameConverted.top * scale
		val originRect = RectF(
			originLeft,
			originTop,
			frameConverted.width() * scale + originLeft,
			frameConverted.height() * scale + originTop,
		)

		val originRect2 = RectF(
			rectInPage.getX() * originRect.width(),
			rectInPage.getY() * originRect.height(),
			(rectInPage.getX() + rectInPage.getWidth()) * originRect.width(),
			(rectInPage.getY() + rectInPage.getHeight()) * originRect.height()
		)
		originRect2.offset(originRect.left, originRect.top)

		// Only the fractional left and top of the bitmap-scaled cropped frame are kept. They serve
		// as a sub-pixel offset when the crop is copied.
		val leftDecimal = originRect2.left - originRect2.left.toInt().toFloat()
		val topDecimal = originRect2.top - originRect2.top.toInt().toFloat()

		// This is the crop in bitmap pixels, truncated to integers. If it has zero width or
		// height, the whole bitmap is used uncropped.
		val sourceRect = android.graphics.Rect(
			(rectInPage.getX() * origSize.width).toInt(),
			(rectInPage.getY() * origSize.height).toInt(),
			((rectInPage.getX() + rectInPage.getWidth()) * origSize.width).toInt(),
			((rectInPage.getY() + rectInPage.getHeight()) * origSize.height).toInt()
		)

		var sourceBitmap = srcBitmap

		if (sourceRect.width() > 0 && sourceRect.height() > 0) {
			sourceBitmap = Bitmap.createBitmap(sourceRect.width(), sourceRect.height(), Bitmap.Config.ARGB_8888).also { output ->
				val canvas = Canvas(output)
				canvas.drawBitmap(srcBitmap, sourceRect, RectF(leftDecimal, topDecimal, sourceRect.width().toFloat(), sourceRect.height().toFloat()), Paint())
			}
		}

		imageObject.setBitmap(sourceBitmap)

		// The placement rectangle starts again from the unrotated cropped frame. Only the page's
		// saved rotation is applied here, while the item's rotation goes into the matrix.
		newRect = RectF(PageRect(frameInPage).toRectF())
		if (savedRotation != PdfRotation.ROTATION_0) {
			mat = Matrix()
			mat.setRotate((pageRotate / Math.PI * 180.0f).toFloat(), newRect.centerX(), newRect.centerY())
			mat.mapRect(newRect)
		}

		PageRect(newRect).let { CoordinateConverter.toRect(it) }.let { CoordinateConverter.convertViewRectToPdf(it, pageInfo, viewBound) }?.let { resultRect ->
			val rotatedRotation = 6.283185307179586 - rotation + pageRotate

			val width = Math.abs(resultRect.right - resultRect.left).toDouble()
			val height = Math.abs(resultRect.bottom - resultRect.top).toDouble()
			val centerX = (resultRect.left + resultRect.right) / 2.0
			val centerY = (resultRect.top + resultRect.bottom) / 2.0
			val sine = Math.sin(rotatedRotation)
			val cosine = Math.cos(rotatedRotation)

			// The matrix scales the image's unit square to width × height, turns it by
			// rotatedRotation about the rectangle's centre, and pins its corner at (left, bottom).
			// For an angle with cosine 1 and sine 0 it reduces to (width, 0, 0, height, left,
			// bottom).
			imageObject.setMatrix(
				MatrixD(
					width * cosine,
					width * sine,
					-sine * height,
					cosine * height,
					(resultRect.left - centerX) * cosine - (resultRect.bottom - centerY) * sine + centerX,
					(resultRect.bottom - centerY) * cosine + (resultRect.left - centerX) * sine + centerY
				)
			)
		}

		// appendObject comes before close, which is the last call made on pdfAnnot here.
		pdfAnnot.appendObject(imageObject)
		pdfAnnot.close()
	}
}
