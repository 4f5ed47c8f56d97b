/*
 * Converts an image stamp annotation into a CroppedImageObject carrying the stamp's bitmap, frame,
 * rotation and crop box. Its bounds start as the annotation rect mapped to view space. When a
 * Belvirix crop box or rotation key exists, the bounds are instead rebuilt from the image object's
 * matrix. That rebuild undoes the stored angle, then applies the page rotation. The final frame is
 * divided by the page width and combined with the crop box into the object's frame.
 */
package annotation2

import android.graphics.Matrix
import android.graphics.RectF

import app.drawing2.PageRect
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject

import com.belvirix.androidpdfium.PdfAnnotation
import com.belvirix.androidpdfium.PdfImageObject
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.PdfRotation
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Rect

import java.util.Locale
import java.util.UUID

import kotlin.math.cos
import kotlin.math.sin

object StampConverter {

    fun createImageAnnotation(
        pageInfo: PdfPageInfo,
        viewBounds: Rect,
        annotation: PdfAnnotation
    ): CroppedImageObject? {
        val annotationBoundary = Rect(0f, 0f, 0f, 0f)
        annotation.getRect(annotationBoundary)

        var boundsInView = TransformationHelper.convertPDFRectToViewRect(annotationBoundary, pageInfo, viewBounds) ?: return null

        // The first object must be an image; otherwise there is nothing to convert.
        val imageObject = annotation.getObject(0) as? PdfImageObject ?: return null

        val scale = pageInfo.width
        // The default crop box 0, 0, 1, 1 stays when the key's string is null or fails to parse.
        var cropBox = PageRect(0f, 0f, 1f, 1f)
        var calculatedBoundary = false
        if (annotation.hasKey("BelvirixCropBox")) {
            val cropString = annotation.getStringValue("BelvirixCropBox")
            if (cropString != null) {
                PageRect.RectParser.parse(cropString)?.let { cropBox = it }
            }
            // The key's presence alone triggers the matrix-based bounds, even when no crop box was
            // parsed.
            calculatedBoundary = true
        }

        var angle = 0.0
        if (annotation.hasKey("BelvirixRotate")) {
            // The angle is used in radians below and is stored unchanged as the object's rotation.
            angle = annotation.getNumberValue("BelvirixRotate").toDouble()
            calculatedBoundary = true
        }

        if (calculatedBoundary) {
            val rotation = pageInfo.savedRotation
            val angleShift = rotation.value.toDouble() * Math.PI
            // For rotation value 0 and angle 0.5, adjustedAngle is 2π − 0.5.
            val adjustedAngle = 2 * Math.PI - angle + angleShift / 2

            // The center is taken in PDF coordinates, the same space as the image matrix.
            val centerX = (annotationBoundary.left + annotationBoundary.right) / 2.0
            val centerY = (annotationBoundary.top + annotationBoundary.bottom) / 2.0

            val matrix = imageObject.matrix
            // Without a matrix, the bounds stay the annotation rect mapped to view space.
            if (matrix != null) {
                // recover the unrotated image size and origin from the image matrix
                val width = (matrix.a + matrix.b) / (cos(adjustedAngle) + sin(adjustedAngle))
                val height = (matrix.c + matrix.d) / (-sin(adjustedAngle) + cos(adjustedAngle))

                // The matrix origin (e, f) is rotated about the annotation center by
                // −adjustedAngle; at 2π it stays (e, f).
                val newX = (matrix.e - centerX) * cos(-adjustedAngle) - (matrix.f - centerY) * sin(-adjustedAngle) + centerX
                val newY = (matrix.e - centerX) * sin(-adjustedAngle) + (matrix.f - centerY) * cos(-adjustedAngle) + centerY

                // Top is newY + height and bottom is newY, matching the edge order that
                // convertPDFRectToViewRect receives here.
                val mgdRectL = Rect(
                    newX.toFloat(),
                    (newY + height).toFloat(),
                    (newX + width).toFloat(),
                    newY.toFloat()
                )

                if (rotation == PdfRotation.ROTATION_0) {
                    val convertedRect = TransformationHelper.convertPDFRectToViewRect(mgdRectL, pageInfo, viewBounds)
                        ?: return null
                    boundsInView = convertedRect
                } else {
                    val mgdRect = RectF(
                        mgdRectL.left,
                        mgdRectL.top,
                        mgdRectL.right,
                        mgdRectL.bottom
                    )
                    val matrixRotation = Matrix()
                    val rotationDegrees = (-(angleShift / 2) / Math.PI * 180.0).toFloat()
                    matrixRotation.setRotate(
                        rotationDegrees,
                        mgdRect.centerX(),
                        mgdRect.centerY()
                    )
                    matrixRotation.mapRect(mgdRect)
                    val rotatedRect = Rect(
                        mgdRect.left,
                        mgdRect.top,
                        mgdRect.right,
                        mgdRect.bottom
                    )
                    val converted = TransformationHelper.convertPDFRectToViewRect(rotatedRect, pageInfo, viewBounds)
                        ?: return null
                    boundsInView = converted
                }
            }
        }

        // The bitmap is checked only after the bounds work, and a missing bitmap yields null.
        val bitmap = imageObject.bitmap ?: return null

        val frame = RectF(
            boundsInView.left,
            boundsInView.top,
            boundsInView.right,
            boundsInView.bottom
        )

        var baseScale = scale
        // Zero width falls back to 1, so the frame divisions below are safe.
        if (baseScale == 0f) baseScale = 1f

        val normalizedRect = RectF(
            frame.left / baseScale,
            frame.top / baseScale,
            frame.right / baseScale,
            frame.bottom / baseScale
        )

        val boxRect = CroppedImageObject.CropUtils.computeCropFrame(
            PageRect(normalizedRect),
            cropBox
        )

        // Any exception from building the object yields null instead of propagating.
        return try {
            // Each call gets a fresh random key in upper case.
            val uuid: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)

            val croppedImage = CroppedImageObject(
                key = uuid,
                frame = PageRect(boxRect),
                copyrightText = null,
                rotation = angle,
                cropBox = cropBox
            )
            croppedImage.cachedBitmap = bitmap

            croppedImage
        } catch (e: Exception) {
            null
        }
    }
}
