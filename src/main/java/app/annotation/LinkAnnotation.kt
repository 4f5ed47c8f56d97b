/*
 * Writes a PDF link annotation over a view-space frame. Only the goto and url action types create
 * anything. For goto, target holds a page index; for url, target is passed on as the address.
 */
package app.annotation

import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Rect
import app.drawing2.PageRect
import app.drawing.model.ActionType

/**
 * The constructor values are copied into the mutable properties in init, replacing their defaults.
 */
class LinkAnnotation (actionType: Int, link: String, frame: PageRect): AnnotationBase() {
    var actionType: Int = ActionType.none.value
    var target: String = ""
    var frame: PageRect = PageRect(0.0f, 0.0f, 0.0f, 0.0f)

    init{
        this.actionType = actionType
        this.target = link
        this.frame = frame
    }

    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        val docRef = documentRef?:return
        val pgRef = pageRef?:return

        if (this.actionType == ActionType.goto_.value || this.actionType == ActionType.url.value) {
            val annotation = pgRef.get()?.createAnnot(PdfAnnotationSubTypes.LINK)?:return

            // frame is stored as an origin and a size, so the far edges are sums; for example, x
            // 10 with width 50 gives left 10 and right 60.
            val rect = com.belvirix.androidpdfium.util.Rect(frame.x, frame.y, frame.x+frame.width, frame.y+frame.height)
            TransformationHelper.convertViewRectToPDFRect(rect, pageInfo, viewBound)?.let {
                annotation.setRect(it)
            }

            if (this.actionType == ActionType.goto_.value) {
                // For goto, target must be a decimal integer, or Integer.parseInt throws
                // NumberFormatException.
                val pageIndex = Integer.parseInt(target)
                val action = docRef.get()?.createGoToAction(pageIndex)
                // When docRef no longer resolves or no action is created, the annotation is still
                // closed, with its rect but without an action.
                if (action != null) {
                    annotation.setAction(action)
                }
            } else if (this.actionType == ActionType.url.value) {
                val action = docRef.get()?.createUrlAction(target)
                if (action != null) {
                    annotation.setAction(action)
                }
            }

            annotation.close()
        }
    }
}
