package com.belvirix.flexcilnote.derivedproduct.dreammakers.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.control.ViewMetrics

/**
 * Rounded bar that fills from the left in proportion to a clamped progress value.
 */
class DMCLearningProgressView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var progress: Float = 0f // 진행 정도, 최소값: 0, 최대값: 1
    private val backgroundColor: Int = Color.WHITE // 바탕색: 하얀색 (255, 255, 255)
    private val progressColor: Int = Color.argb(255, 255, 211, 61) // 진행 블럭: RGBA(255, 211, 61, 255)
    private val cornerRadius = 3 * ViewMetrics.density  // 둥근 모서리 반지름
    
    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }
    
    /**
     * 진행 정도를 설정합니다.
     * @param progress 0.0 ~ 1.0 사이의 값
     */
    fun setProgress(progress: Float) {
        // Clamping here keeps onDraw from drawing past the track.
        this.progress = progress.coerceIn(0f, 1f)
        invalidate() // 뷰를 다시 그림
    }
    
    private fun getClientRect(): RectF {
        // 전체 영역 (includePadding 제외)
        return RectF(0f, 0f, width.toFloat(), height.toFloat())
    }
    
    private fun getProgressDrawingArea(): RectF {
        val rect = getClientRect()
        val verticalInset = 2 * ViewMetrics.density
        // The horizontal inset equals the corner radius so the rounded fill stays inside the
        // background's rounded ends; vertically it leaves a 2dp margin.
        rect.inset(cornerRadius, verticalInset)
        return rect
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        // 바탕색 그리기
        paint.color = backgroundColor
        val bgRect = getClientRect()
        canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, paint)
        
        // 진행 블록 그리기 (progress > 0일 때)
        if (progress > 0.0001f) {
            paint.color = progressColor
            
            // 그려질 전체 길이
            val drawingArea = getProgressDrawingArea()
            
            // 그려질 길이
            val drawingWidth = progress.coerceIn(0f, 1f) * drawingArea.width()
            
            // rect로 다시 기록 (left + drawingWidth)
            drawingArea.right = drawingArea.left + drawingWidth
            
            canvas.drawRoundRect(drawingArea, cornerRadius, cornerRadius, paint)
        }
    }
}
