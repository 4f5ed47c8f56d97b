/*
 * Changes or restores the stroke color, fill, width and dashType of a list of page objects, each
 * found by the id and key kept in a PenItem. applyNew writes the values passed to the constructor.
 * applyOriginal writes back what each PenItem recorded, with most restores gated on which new
 * values are non-null. Every object is tried as a pen or highlighter stroke, as a masking shape
 * and as a drawing shape, and only the casts that match are changed. Both methods then save the
 * four pen-related types and redraw the page. A missing page cache makes them return at once.
 */
package undo

import android.graphics.Color
import annotation.DrawingShape
import annotation.Shape
import annotation.ShapeInformation
import app.control.ViewMetrics
import app.drawing.model.AnnotationType
import app.pagestore.PageCacheManager
import app.reference.AnnotationItem
import app.reference.ReferenceAction
import app.writing.WritingActivityRegistry

class PenStyleUpdate(documentKey: String, pageKey: String, objList: ArrayList<PenItem>,
                     color: Int?, penColor: Int?, highlightColor: Int?, width: Float?, alpha: Int?, allColor: Boolean) : AnnotationItem(documentKey, pageKey)
{
    val refresh = true
    val items: List<PenItem> = objList
    /**
     * Passed as the alpha argument of Color.argb in applyNew, not as a full color. When it is
     * null, drawing shapes take their alpha from their current stroke.
     */
    var strokeColor = color
    val penColor = penColor
    val highlightColor = highlightColor
    /**
     * penRed, penGreen and penBlue are split from penColor once in init. They stay 0 when penColor
     * is null, but then they are unread, because the highlighter branch needs penColor.
     */
    var penRed = 0
    var penGreen = 0
    var penBlue = 0
    val penWidth = width
    val opacity = alpha
    /**
     * When true, a highlighter's new alpha comes from its current stroke color instead of from
     * penColor.
     */
    val keepColor = allColor

    init {
        // PenColor 값 분리하여 저장함
        penColor?.let {
            penRed = Color.red(it)
            penGreen = Color.green(it)
            penBlue = Color.blue(it)
        }
    }

    override fun applyOriginal()
    {
        val targetPageCache = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        items.forEach { info ->
            val objId = info.objectId
            val element = info.objectKey
            // The PenItem's objectId is passed as the type argument of getObject, the slot that
            // AnnotationType values fill in PenLayoutUpdate.
            val shpe = targetPageCache.getObject(objId, element) as? Shape

            // The local strokeColor shadows the field and holds penColor. The field is reached
            // through this.strokeColor.
            val width = penWidth
            val strokeColor = penColor
            val fncOrgColor = info.color
            val fncOrgWidth = info.width

            // 펜 및 형광펜 처리
            shpe?.let { shape ->
                if(strokeColor != null || this.strokeColor != null) {
                    // The recorded color is restored when either the pen color or the alpha was
                    // changed.
                    shape.strokeColor = fncOrgColor
                }
                width?.let {
                    // 폭 처리
                    if(fncOrgWidth != null) {
                        // The factor is the recorded width over the current lineWidth: a recorded
                        // 2 and a current 4 give a factor of 0.5.
                        val strength = fncOrgWidth / shape.lineWidth
                        shape.scalePoints(strength)
                    }
                    else {
                        // With no recorded width the factor is 1 / penWidth, e.g. 0.25 for a width
                        // of 4.
                        shape.scalePoints(1.0f / it)
                    }
                }
            }
            // 마스킹(도형) 처리
            val maskInfo = targetPageCache.getObject(objId, element) as? ShapeInformation
            maskInfo?.let { shape ->
                if(strokeColor != null) {
                    shape.strokeColor = fncOrgColor
                }
                width?.let {
                    // 폭 처리
                    if(fncOrgWidth != null) {
                        val strength = fncOrgWidth / shape.strokeWidth
                        shape.scaleWidth(strength)
                    }
                    else {
                        shape.scaleWidth(1.0f / it)
                    }
                }
            }
            // 일반 도형 처리
            val shp = targetPageCache.getObject(objId, element) as? DrawingShape
            shp?.let { shape ->
                if(strokeColor != null) {
                    shape.strokeColor = fncOrgColor
                }
                val fill = highlightColor
                val orgFill = info.fillColor;
                fill?.let { _ ->
                    shape.fillColor = orgFill
                }
                // When only the alpha was set, applyNew still rewrote both stroke and fill with
                // that alpha, so both are restored here.
                if(strokeColor == null && highlightColor == null && this.strokeColor != null) {
                    shape.strokeColor = fncOrgColor
                    shape.fillColor = orgFill
                }

                width?.let {
                    // 폭 처리
                    if(fncOrgWidth != null) {
                        val strength =  fncOrgWidth / shape.lastPointSize
                        shape.scalePoints(strength)
                    }
                    else {
                        shape.scalePoints(1.0f / it)
                    }
                }
                opacity?.let {
                    // The recorded alpha goes back into dashType, the field that applyNew fills
                    // from opacity.
                    shape.dashType = info.alpha
                }
            }
        }
        // Saves the same types as applyNew, so restored shape styles are kept too.
        if (refresh) {
            targetPageCache.saveObjects(setOf(AnnotationType.drawingBallPen.value, AnnotationType.drawingHighlighter.value, AnnotationType.masking.value, AnnotationType.shape.value), true, false)
        }

        WritingActivityRegistry.refreshPage(pageKey)
    }

    override fun applyNew()
    {
        val targetPageCache = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        items.forEach { info ->
            val objId = info.objectId
            val element = info.objectKey
            val shpe = targetPageCache.getObject(objId, element) as? Shape

            val color = penColor
            val widt = penWidth

            // 펜 및 형광펜 처리
            shpe?.let { shape ->
                color?.let {
                    // 색상 처리
                    val newColor =  if(shape.type == AnnotationType.drawingHighlighter.value)
                    {
                        // 형광펜은 유효 알파를 구해 펜 색상에 적용한다.
                        val alpha = ViewMetrics.getEffectiveAlpha(if(keepColor) shape.strokeColor else color)
                        // Highlighters keep penColor's RGB and take an effective alpha, from their
                        // current stroke when keepColor is set and from penColor otherwise.
                        Color.argb(alpha, penRed, penGreen, penBlue)
                    }
                    else ViewMetrics.toOpaqueColor(color)
                    // Other strokes take penColor made opaque by toOpaqueColor.
                    shape.strokeColor = newColor
                } ?: run {
                    // This run block executes only when penColor is null, because the let block
                    // returns Unit otherwise. In that case only highlighters change: their current
                    // RGB gets strokeColor as its alpha.
                    if(strokeColor != null)
                    {
                        if(shape.type == AnnotationType.drawingHighlighter.value)
                        {
                            // 형광펜의 경우 알파값만 처리한다.
                            val drwColor = shape.strokeColor
                            // 개별 색상을 분리해냄
                            val r = Color.red(drwColor)
                            val g = Color.green(drwColor)
                            // The field is a var, so the null check above cannot smart-cast it,
                            // and the argb call below uses strokeColor!!.
                            val b = Color.blue(drwColor)
                            // 알파 값중 강도만 추출하여 모든 알파에 동일하게 적용함.
                            val newColor = Color.argb(strokeColor!!, r, g, b)
                            shape.strokeColor = newColor
                        }
                    }
                }
                // 폭 처리
                widt?.let {
                    // The factor is the new width over firstWidth, e.g. 6 / 3 gives 2.
                    val strength = it / shape.firstWidth
                    shape.scalePoints(strength)
                }
            }
            // Masking shapes take penColor as it is, with none of the opaque or alpha handling
            // that strokes get. Their width scales by the new width over strokeWidth.
            val info = targetPageCache.getObject(objId, element) as? ShapeInformation
            info?.let { shape ->
                color?.let {
                    // 색상 처리
                    shape.strokeColor = it
                }
                widt?.let {
                    // 폭 처리
                    val strength = it / shape.strokeWidth
                    shape.scaleWidth(strength)
                }
            }
            val shp = targetPageCache.getObject(objId, element) as? DrawingShape
            shp?.let { shape ->
                // 캐시에서 fill을 가져오고, highlightColor가 null이면 기존 fill 색을 기준으로 함
                val fill = highlightColor
                val orgFill = shape.fillColor
                // A local, so each DrawingShape without a set alpha keeps its own.
                var strokeAlpha = strokeColor
                if(strokeAlpha == null) {
                    // stroke 는 항상 오브젝트 색상에서 추출함
                    strokeAlpha = ViewMetrics.getEffectiveAlpha(shape.strokeColor)
                }

                // 색상 처리
                val stroke = color ?: shape.strokeColor
                // New RGB (or current RGB when color is null) combined with strokeAlpha.
                shape.strokeColor = Color.argb(strokeAlpha, Color.red(stroke), Color.green(stroke), Color.blue(stroke))

                // This runs when the shape already has a fill or a fill color was given. A shape
                // with fill 0 and no highlightColor is left with no fill.
                if(orgFill != 0 || fill != null)
                {
                    var newfill = fill
                    // 투명(0)이 지정되면 그대로 사용하고, 그 외에는 알파를 적용함
                    if(fill == null || fill != 0)
                    {
                        // The fill takes the stroke's alpha: strokeAlpha 128 and fill 0xFF00FF00
                        // give 0x8000FF00. A given fill of exactly 0 skips this step and is stored
                        // as 0.
                        val fillColor = fill ?: shape.fillColor
                        // 개별 색상을 분리해냄
                        val r = Color.red(fillColor)
                        val g = Color.green(fillColor)
                        val b = Color.blue(fillColor)
                        // 알파 값중 강도만 추출하여 모든 알파에 동일하게 적용함.
                        newfill = Color.argb(strokeAlpha, r, g, b)
                    }
                    newfill?.let {
                        shape.fillColor = it
                    }
                }
                widt?.let {
                    // 폭 처리
                    val strength =  it / shape.lastPointSize
                    // Drawing shapes scale by the new width over lastPointSize, not over
                    // firstWidth.
                    shape.scalePoints(strength)
                }
                opacity?.let {
                    // The opacity argument is stored in dashType.
                    shape.dashType = it
                }
            }
        }
        if (refresh) {
            targetPageCache.saveObjects(setOf(AnnotationType.drawingBallPen.value, AnnotationType.drawingHighlighter.value, AnnotationType.masking.value, AnnotationType.shape.value), true, false)
        }

        WritingActivityRegistry.refreshPage(pageKey)
    }

    /**
     * Returns null, so this item yields no separate undo action.
     */
    override fun createUndo(): ReferenceAction? {
        return null
    }
}
