/*
 * Draws a blurred shadow and a white page box behind a thumbnail child, plus an optional selection
 * frame. onFinishInflate finds the child and builds the blur filter, so onDraw draws nothing until
 * it has run. Each draw maps the drawable's bounds into layout coordinates, widens them for the
 * shadow, then narrows them for the box and frame. useShadow, useTranslate and drawSelectedFrame
 * switch those parts on and off.
 */
package app.documents

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.control.ViewMetrics
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.belradex.navgations.AnnotatedThumbnailImageView

open class ThumbnailFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var thumbnailView: AnnotatedThumbnailImageView? = null
    val thumbnailRect = RectF()
    var paint = Paint()
    var shadowOffset = 8f
    private var selectionStrokeWidth = 4f
    var blurFilter: BlurMaskFilter? = null
    var drawSelectedFrame: Boolean = false
    var useShadow: Boolean = true
    var useTranslate: Boolean = false

    init {
        // Replaces the 8f default, so density 2 gives 4.
        shadowOffset = 2 * ViewMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val thumbnail = thumbnailView ?: return

        // The style is reset on each draw because a selection frame leaves the shared paint in
        // STROKE.
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(0.5f, 0.7f, 0.7f, 0.7f)

        // drawable이 없으면 그리지 않음
        val drawable = (thumbnail?.drawable) ?: return
        thumbnailRect.set(
            0f,
            0f,
            drawable.intrinsicWidth.toFloat(),
            drawable.intrinsicHeight.toFloat()
        )

        // A drawable with zero intrinsic width falls back to the thumbnail's page rect, and
        // drawing stops if that rect is null.
        if (thumbnailRect.width() > 0f) {
            thumbnail.imageMatrix?.mapRect(thumbnailRect)
        } else {
            val fallbackRect = thumbnail?.getPageRect() ?: return
            thumbnailRect.set(fallbackRect)
        }

        // Moves the rect from the child's own coordinates into this layout's coordinates by the
        // child's position.
        thumbnailRect.offset(thumbnail.x, thumbnail.y)

        // 그림자 영역만큼 바깥으로 확장
        thumbnailRect.inset(-shadowOffset, -shadowOffset)

        if (useShadow) {
            paint.maskFilter = blurFilter
            canvas.drawRoundRect(
                thumbnailRect,
                shadowOffset / 3f,
                shadowOffset / 3f,
                paint
            )
            // Cleared so the white box and the frame are drawn sharp.
            paint.maskFilter = null
        }

        val dx = if (useTranslate) {
            shadowOffset / 2
        } else {
            0f
        }
        val dy = if (useTranslate) {
            shadowOffset / 2
        } else {
            0f
        }

        // 그림자 영역을 제외한 썸네일 영역으로 되돌림
        thumbnailRect.inset(shadowOffset, shadowOffset)

        // 박스(흰색) 영역을 안쪽으로 조금 줄인다.
        val colorBoxInset = ViewMetrics.density
        // At density 2, the shadow rect is widened by 4 on each side with a corner radius of 4/3,
        // then narrowed by 4 and by 2 more. The box therefore sits 2 inside the thumbnail, shifted
        // 2 up and left when useTranslate is set.
        thumbnailRect.inset(colorBoxInset, colorBoxInset)

        paint.color = Color.argb(1.0f, 1.0f, 1.0f, 1.0f)

        // useTranslate이면 shadowOffset/2 만큼 왼쪽 위로 옮긴 위치에 흰 사각형을 그린다.
        canvas.translate(-dx, -dy)
        canvas.drawRect(thumbnailRect, paint)
        canvas.translate(dx, dy)

        if (drawSelectedFrame) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = selectionStrokeWidth
            // 선택 프레임은 선 두께만큼 바깥쪽으로 그린다.
            val strokeInset = -selectionStrokeWidth * 1f
            // The rect grows by the stroke width, which is 4 at density 2, and the stroke is
            // centred on that edge.
            thumbnailRect.inset(strokeInset, strokeInset)
            paint.color = context.resources?.getColor(R.color.color_writing_sidemenu_nav_selected_frame, null)
                ?: Color.argb(0.8f, 0.3f, 0.3f, 0.3f)
            canvas.drawRect(thumbnailRect, paint)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        thumbnailView = findViewById<View?>(R.id.id_nav_thumbnail) as? AnnotatedThumbnailImageView
        selectionStrokeWidth = 2 * ViewMetrics.density

        blurFilter = BlurMaskFilter(shadowOffset, BlurMaskFilter.Blur.NORMAL)
    }
}
