/*
 * Converts a PDF link annotation into a LinkAnnotation holding its rect as page-width fractions
 * plus an action type and destination. The annotation's own action is read first and tried as a
 * URL, then a go-to, then a launch action. Only when there is no action is the annotation's direct
 * destination used. Go-to targets are turned into page keys by index into pageKeys. Any result
 * other than url, goto or launch yields null.
 */
package annotation2

import android.graphics.RectF
import android.util.SizeF

import annotation.LinkAnnotation
import app.drawing.model.ActionType
import app.drawing2.PageRect

import com.belvirix.androidpdfium.PdfAnnotation
import com.belvirix.androidpdfium.PdfGoToAction
import com.belvirix.androidpdfium.PdfLaunchAction
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.PdfUrlAction
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Rect

import kotlin.math.max

object LinkConverter {

    fun createLinkAnnotation(
        pageKeys: ArrayList<String>,
        pageInfo: PdfPageInfo,
        viewBounds: Rect,
        annotation: PdfAnnotation
    ): LinkAnnotation? {
        val annotationBoundary = Rect(0f, 0f, 0f, 0f)
        val hasBounds = annotation.getRect(annotationBoundary)
        // Unlike the other converters, a failed rect read rejects the link outright.
        if (!hasBounds) {
            return null
        }

        val boundaryInView = TransformationHelper.convertPDFRectToViewRect(annotationBoundary, pageInfo, viewBounds)
            ?: return null

        val scale = pageInfo.width
        // Only the width of this size is used, as the divisor below.
        val pageSize = SizeF(scale, scale)

        val rectInView = RectF(
            boundaryInView.left,
            boundaryInView.top,
            boundaryInView.right,
            boundaryInView.bottom
        )

        var type = ActionType.none
        var destination = ""

        val action = annotation.getAction()

        if (action != null) {
            val uriAction = action as? PdfUrlAction
            // A URL action with a null url leaves the type as none, so the link is dropped at the
            // type check.
            if (uriAction != null) {
                val url = uriAction.url
                if (url != null) {
                    type = ActionType.url
                    destination = url
                }
            } else {
                val goToAction = action as? PdfGoToAction
                if (goToAction != null) {
                    // Negative page indexes clamp to 0. An index past the end of pageKeys keeps
                    // the type goto with an empty destination; e.g. index 5 with three keys gives
                    // "".
                    val pageNumber = max(goToAction.pageIndex, 0)
                    type = ActionType.goto
                    destination = pageKeys.getOrNull(pageNumber) ?: destination
                } else {
                    val launchAction = action as? PdfLaunchAction
                    if (launchAction != null) {
                        val relativePath = launchAction.relativePath
                        if (relativePath != null) {
                            type = ActionType.launch
                            destination = relativePath
                        }
                    }
                }
            }
        } else {
            // With no action, the annotation's destination is resolved to a page key the same way.
            val annotationActionDest = annotation.getDestination()
            if (annotationActionDest != null) {
                val pageNumber = max(annotationActionDest.pageIndex, 0)
                type = ActionType.goto
                destination = pageKeys.getOrNull(pageNumber) ?: destination
            }
        }

        // Links whose action is unrecognised or unusable are dropped here.
        if (!(type == ActionType.url ||
                    type == ActionType.goto ||
                    type == ActionType.launch)
        ) {
            return null
        }

        val scaleValue = if (pageSize.width == 0f) 1f else pageSize.width

        // View coordinates become page-width fractions; e.g. left 150 on a 600-wide page gives
        // 0.25.
        val recF = RectF(
            rectInView.left / scaleValue,
            rectInView.top / scaleValue,
            rectInView.right / scaleValue,
            rectInView.bottom / scaleValue
        )

        return LinkAnnotation(
            PageRect(recF),
            type,
            destination
        )
    }
}
