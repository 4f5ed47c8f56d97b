/*
 * Builds 2D affine matrices stored as six values a, b, c, d, e, f, where a point (x, y) maps to
 * (x·a + y·c + e, x·b + y·d + f), and composes them with multiply. createImageMatrix fits the unit
 * square onto a rectangle for a page rotation, and createMatrix narrows that result to floats. The
 * convert functions pass page and view coordinates to the native library with rotation ROTATION_0
 * and return its nullable result unchanged.
 */
package com.belvirix.androidpdfium

import com.belvirix.androidpdfium.util.Matrix
import com.belvirix.androidpdfium.util.MatrixD
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.Rect
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class TransformationHelper {

    companion object {

        /**
         * Applies no shift; for example, scaleMatrix(2f, 3f) sends (1, 1) to (2, 3).
         */
        fun scaleMatrix(
            scaleX: Float,
            scaleY: Float
        ): Matrix {
            return Matrix(
                scaleX, 0f,
                0f, scaleY,
                0f, 0f
            )
        }

        fun translationMatrix(
            translateX: Float,
            translateY: Float
        ): Matrix {
            return Matrix(
                1f, 0f,
                0f, 1f,
                translateX, translateY
            )
        }

        /**
         * angle is in radians, as kotlin.math takes it. (1, 0) goes to (cos, sin), so π/2 sends it
         * to about (0, 1); cos keeps a tiny nonzero residue after the Float cast.
         */
        fun rotationMatrix(
            angle: Double
        ): Matrix {
            return Matrix(
                cos(angle).toFloat(), sin(angle).toFloat(),
                -sin(angle).toFloat(), cos(angle).toFloat(),
                0f, 0f
            )
        }

        /**
         * Applies left first, then right. The linear part is left·right, and the shift is left's
         * shift passed through right's linear part, plus right's shift. Example: left =
         * translation (5, 0) and right = scale (2, 2) gives e = 10. Swapping the two arguments
         * gives e = 5.
         */
        fun multiply(
            left: Matrix,
            right: Matrix
        ): Matrix {
            val transformationMatrix = Matrix(
                0f, 0f, 0f, 0f, 0f, 0f
            )
            transformationMatrix.a = left.a * right.a + left.b * right.c
            transformationMatrix.b = left.a * right.b + left.b * right.d
            transformationMatrix.c = left.c * right.a + left.d * right.c
            transformationMatrix.d = left.c * right.b + left.d * right.d
            transformationMatrix.e = left.e * right.a + left.f * right.c + right.e
            transformationMatrix.f = left.e * right.b + left.f * right.d + right.f
            return transformationMatrix
        }

        /**
         * sx and sy are the rectangle's side lengths, swapped for 90 and 270. (x, y) is the corner
         * where the origin lands. Example at ROTATION_0 with left 10, bottom 20, right 110, top
         * 220: the result is (100, 0, 0, 200, 10, 20), so (1, 1) lands on (110, 220).
         */
        fun createImageMatrix(
            pdfRect: Rect,
            pageRotation: PdfRotation
        ): MatrixD {
            var x = 0.0
            var y = 0.0
            var sx = 0.0
            var sy = 0.0
            var angle = 0.0
            // A rotation not listed here leaves every entry at zero. For ROTATION_90, c = −sy
            // sends (0, 1) to about (left, bottom).
            when (pageRotation) {
                PdfRotation.ROTATION_0 -> {
                    x = pdfRect.left.toDouble()
                    y = pdfRect.bottom.toDouble()
                    sx = abs(pdfRect.right - pdfRect.left).toDouble()
                    sy = abs(pdfRect.bottom - pdfRect.top).toDouble()
                    angle = 0.0
                }
                PdfRotation.ROTATION_90 -> {
                    x = pdfRect.right.toDouble()
                    y = pdfRect.bottom.toDouble()
                    sx = abs(pdfRect.bottom - pdfRect.top).toDouble()
                    sy = abs(pdfRect.right - pdfRect.left).toDouble()
                    angle = Math.PI / 2
                }
                PdfRotation.ROTATION_180 -> {
                    x = pdfRect.right.toDouble()
                    y = pdfRect.top.toDouble()
                    sx = abs(pdfRect.right - pdfRect.left).toDouble()
                    sy = abs(pdfRect.bottom - pdfRect.top).toDouble()
                    angle = Math.PI
                }
                PdfRotation.ROTATION_270 -> {
                    x = pdfRect.left.toDouble()
                    y = pdfRect.top.toDouble()
                    sx = abs(pdfRect.bottom - pdfRect.top).toDouble()
                    sy = abs(pdfRect.right - pdfRect.left).toDouble()
                    angle = 3 * Math.PI / 2
                }
                else -> {}
            }

            return MatrixD(
                sx * cos(angle),
                sx * sin(angle),
                -sy * sin(angle),
                sy * cos(angle),
                x,
                y
            )
        }

        /**
         * Narrows each entry from Double to Float, so large coordinates lose precision.
         */
        fun createMatrix(pdfRect: Rect, rotation: PdfRotation): Matrix {
            val matrix = createImageMatrix(pdfRect, rotation)
            return Matrix(
                matrix.a.toFloat(),
                matrix.b.toFloat(),
                matrix.c.toFloat(),
                matrix.d.toFloat(),
                matrix.e.toFloat(),
                matrix.f.toFloat()
            )
        }

        /**
         * viewBounds is passed as integers truncated by toInt, so a width of 99.7 becomes 99. The
         * rotation argument stays fixed at ROTATION_0.
         */
        fun convertPDFPointToViewPoint(pdfPoint: Point,
                                       pageInfo: PdfPageInfo,
                                       viewBounds: Rect,
        ): Point? {
            return PdfLibrary.nativePageToDevice(
                pageInfo.page.pagePtr,
                viewBounds.left.toInt(),
                viewBounds.top.toInt(),
                viewBounds.width.toInt(),
                viewBounds.height.toInt(),
                PdfRotation.ROTATION_0.value,
                pdfPoint.x.toDouble(),
                pdfPoint.y.toDouble()
            )
        }

        /**
         * Goes from view to page coordinates, with the same truncated bounds and fixed rotation.
         */
        fun convertViewPointToPDFPoint(viewPoint: Point,
                                       pageInfo: PdfPageInfo,
                                       viewBounds: Rect,
        ): Point? {
            return PdfLibrary.nativeDeviceToPage(
                pageInfo.page.pagePtr,
                viewBounds.left.toInt(),
                viewBounds.top.toInt(),
                viewBounds.width.toInt(),
                viewBounds.height.toInt(),
                PdfRotation.ROTATION_0.value,
                viewPoint.x.toDouble(),
                viewPoint.y.toDouble()
            )
        }

        /**
         * Sends all four edges in left, top, right, bottom order, with bounds handled as in the
         * point conversions.
         */
        fun convertPDFRectToViewRect(pdfRect: Rect,
                                     pageInfo: PdfPageInfo,
                                     viewBounds: Rect
        ): Rect? {
            return PdfLibrary.nativePageRectToDevice(
                pageInfo.page.pagePtr,
                viewBounds.left.toInt(),
                viewBounds.top.toInt(),
                viewBounds.width.toInt(),
                viewBounds.height.toInt(),
                PdfRotation.ROTATION_0.value,
                pdfRect.left.toDouble(),
                pdfRect.top.toDouble(),
                pdfRect.right.toDouble(),
                pdfRect.bottom.toDouble()
            )
        }

        fun convertViewRectToPDFRect(viewRect: Rect,
                                     pageInfo: PdfPageInfo,
                                     viewBounds: Rect
        ): Rect? {
            return PdfLibrary.nativeDeviceRectToPage(
                pageInfo.page.pagePtr,
                viewBounds.left.toInt(),
                viewBounds.top.toInt(),
                viewBounds.width.toInt(),
                viewBounds.height.toInt(),
                PdfRotation.ROTATION_0.value,
                viewRect.left.toDouble(),
                viewRect.top.toDouble(),
                viewRect.right.toDouble(),
                viewRect.bottom.toDouble()
            )
        }
    }
}
