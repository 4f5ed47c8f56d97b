/*
 * Builds the drag shadow for a page thumbnail. Up to four stacked white cards with grey borders
 * are drawn behind the thumbnail, then the view itself is drawn shifted right and down with a
 * border. onProvideShadowMetrics enlarges the shadow by 24 density units so the shifted stack
 * fits, and centres the touch point.
 */
package app.documents

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.view.View
import app.control.ViewMetrics
import com.belvirix.flexcilnote.filemanager.documents.DocsPageThumbnailImageView

class PageDragShadowBuilder(
    view: DocsPageThumbnailImageView,
    private val stackCount: Int,
    adapter: DocsGridListItemAdapter
) : View.DragShadowBuilder(view) {

    /**
     * Reused on each draw. With no drawable it keeps its previous bounds, which are empty before
     * the first draw, and the final border is drawn from those bounds.
     */
    private val thumbRect = RectF()
    private val shadowRect = RectF()
    private val shadowPaint = Paint()

    override fun onDrawShadow(canvas: Canvas) {
        val paint = shadowPaint
        paint.setStrokeWidth(ViewMetrics.density)
        paint.isAntiAlias = true

        val density = ViewMetrics.density
        val offset = density * 2
        val view = this.view as? DocsPageThumbnailImageView
        val thumbRect = this.thumbRect

        if (view != null && view.drawable != null) {
            thumbRect.set(
                0f,
                0f,
                view.drawable.intrinsicWidth.toFloat(),
                view.drawable.intrinsicHeight.toFloat()
            )

            // The intrinsic drawable bounds are mapped through the image matrix into view
            // coordinates. With zero width, the unmapped rect is kept.
            if (thumbRect.width() > 0.0f) {
                view.imageMatrix?.mapRect(thumbRect)
            }

            val shadowRect = this.shadowRect
            shadowRect.set(thumbRect)

            // A stackCount of 0 or less draws no cards.
            val count = minOf(4, stackCount)
            val shadowOffset = 3 * ViewMetrics.density
            // offset은 기본 오프셋, shadowOffset은 스택 카드 한 장당 시프트량
            // 초기 시프트 = offset + shadowOffset*count
            val startOffset = offset + (shadowOffset * count)
            // With density 2 and stackCount 3, offset is 4, shadowOffset is 6 and startOffset is
            // 22. Cards are drawn at 22, 16 and 10, each 3 density units up and left of the one
            // before, and the last card still sits 6 beyond the thumbnail at 4.
            shadowRect.offset(startOffset, startOffset)

            // 맨 뒤 카드부터 왼쪽 위로 옮겨 가며 하나씩 그림
            for (i in 0 until count) {
                paint.style = Paint.Style.FILL
                paint.color = Color.argb(1.0f, 1.0f, 1.0f, 1.0f)
                canvas.drawRect(shadowRect, paint)

                paint.style = Paint.Style.STROKE
                paint.color = Color.argb(0.8f, 0.3f, 0.3f, 0.3f)
                canvas.drawRect(shadowRect, paint)

                shadowRect.offset(-(ViewMetrics.density * 3), -(ViewMetrics.density * 3))
            }
        }

        // 그림자 translate: offset만큼 오른쪽 아래 이동
        canvas.translate(offset, offset)
        super.onDrawShadow(canvas)

        paint.style = Paint.Style.STROKE
        paint.color = Color.argb(0.8f, 0.3f, 0.3f, 0.3f)
        canvas.drawRect(thumbRect.left, thumbRect.top, thumbRect.right, thumbRect.bottom, paint)
        canvas.translate(-offset, -offset)
    }

    override fun onProvideShadowMetrics(shadowSize: Point?, touchPoint: Point?) {
        super.onProvideShadowMetrics(shadowSize, touchPoint)

        val viewWidth = view.width
        val viewHeight = view.height
        // At density 2, a 100 by 150 view gives a 148 by 198 shadow with the touch point at (74,
        // 99).
        val addDimen = (ViewMetrics.density * 24).toInt()

        // 그림자 크기 = 뷰 크기 + addDimen (오른쪽/아래 여백 포함)
        val shadowWidth = viewWidth + addDimen
        val shadowHeight = viewHeight + addDimen

        shadowSize?.set(shadowWidth, shadowHeight)
        touchPoint?.set(shadowWidth / 2, shadowHeight / 2)
    }
}
