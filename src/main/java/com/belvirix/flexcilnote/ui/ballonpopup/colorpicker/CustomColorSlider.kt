/*
 * Renders a vertical color strip with a selector frame and reports the color the user picks by
 * vertical position. setGradientColors fills colors with colorCount entries between two colors and
 * paints the strip as a matching gradient background, while onDraw draws only the white selector
 * outline. colorRects splits the height into one band per color, and updateSelectorRect centers
 * selectionRect on the selected band. Touches drive selectAt, which maps y to an index, moves the
 * selector and calls the listener only when the index changes.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.control.ViewMetrics

class CustomColorSlider(context: Context, attrs: AttributeSet?) : View(context, attrs) {





    interface SelectionListener {
        fun onColorSelected(color: Int)
    }


    /**
     * Empty until setColors or setGradientColors runs. getSelectedColor indexes into it and throws
     * while it is empty.
     */
    @JvmField
    var colors = intArrayOf()

    /**
     * The fixed number of gradient entries, and also the scale selectAt uses to turn y into an
     * index.
     */
    val colorCount = 256

    val horizontalInset = ViewMetrics.density * 2.0f

    val selectorHeight = ViewMetrics.density * 13.0f

    var colorRects = arrayOf<Rect>()

    var selectionRect: RectF? = null

    var selectedIndex: Int = 0

    @JvmField
    var listener: SelectionListener? = null


    val strokePaint = Paint().apply {

        val strokeWidth = ViewMetrics.density * 2.0f

        style = Paint.Style.STROKE

        color = Color.WHITE

        setStrokeWidth(strokeWidth)
    }



    var dragging = false


    fun setListener(selectionListener: SelectionListener?) {
        listener = selectionListener
    }


    /**
     * Each band is height / colors.size tall, with its edges truncated to whole pixels. A 512 px
     * view with 256 colors gives bands 2 px tall. With no colors the array is empty.
     */
    private fun updateRects() {
        val w = measuredWidth.toFloat()
        val h = measuredHeight.toFloat()
        val rectHeight = h / colors.size

        colorRects = Array(colors.size) {
            Rect(0, (it * rectHeight).toInt(), w.toInt(), ((it + 1) * rectHeight).toInt())
        }
    }


    /**
     * Null or empty input is ignored and leaves the current colors in place.
     */
    fun setColors(newColors: IntArray?) {
        if (newColors != null) {
            if (newColors.size >= 1) {
                colors = newColors
                updateRects()
                invalidate()
            }
        }
    }

    fun setGradientColors(selectedColor: Int, firstColor: Int, secondColor: Int) {
        val fromColorA = android.graphics.Color.alpha(firstColor).toFloat()
        val fromColorR = android.graphics.Color.red(firstColor).toFloat()
        val fromColorG = android.graphics.Color.green(firstColor).toFloat()
        val fromColorB = android.graphics.Color.blue(firstColor).toFloat()
        val toColorA = android.graphics.Color.alpha(secondColor).toFloat()
        val toColorR = android.graphics.Color.red(secondColor).toFloat()
        val toColorG = android.graphics.Color.green(secondColor).toFloat()
        val toColorB = android.graphics.Color.blue(secondColor).toFloat()
        // Each channel moves by 1/256 of its range per index. Red from 0 to 255 steps by about
        // 0.996, so index 255 reaches only 254, which is why the last entry is replaced by
        // secondColor below.
        val aStep = (toColorA - fromColorA) / colorCount
        val rStep = (toColorR - fromColorR) / colorCount
        val gStep = (toColorG - fromColorG) / colorCount
        val bStep = (toColorB - fromColorB) / colorCount
        colors = IntArray(colorCount)
        for (color in colors.indices) {
            colors[color] = android.graphics.Color.argb(
                (fromColorA + aStep * color).toInt(),
                (fromColorR + rStep * color).toInt(),
                (fromColorG + gStep * color).toInt(),
                (fromColorB + bStep * color).toInt()
            )
        }
        if (colors.isNotEmpty()) {
            colors[colors.size - 1] = secondColor
        }
        colorRects = Array(colors.size) { Rect() }
        updateRects()
        // The visible strip is this gradient background. The colors array only backs index lookups
        // and follows the same two colors.
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(firstColor, secondColor)).apply { cornerRadius =
            ViewMetrics.density * 5.0f
        }
        setSelectorColor(selectedColor)
    }

    /**
     * Looks for an exact match. If none is found, selectedIndex keeps its old value, but the
     * selector is still recomputed and redrawn.
     */
    fun setSelectorColor(color: Int) {
        for (index in colors.indices)
            if (colors.getOrNull(index) == color) {
                selectedIndex = index
                break
            }

        updateSelectorRect()
        invalidate()
    }

    /**
     * An index at or past the end is ignored. Only selectedIndex changes here, and selectionRect
     * keeps its position until setSelectorColor or selectAt recomputes it.
     */
    fun setSelection(index: Int) {
        if (index >= colors.size) {
            return
        }
        selectedIndex = index
        invalidate()
    }



    private fun updateSelectorRect() {
        // The selector is selectorHeight tall, inset horizontally and centered on the center of
        // its band. Near an edge it is shifted back inside the view. For example, a 13 px selector
        // centered at y 2 has a top of -4.5 and is moved down by 4.5.
        val hh = selectorHeight / 2.0f
        for (i in colorRects.indices) {
            if (i == selectedIndex) {
                colorRects.getOrNull(i)?.run {

                    val y = centerY()
                    selectionRect = RectF(
                        horizontalInset, y - hh,
                        width - horizontalInset, y + hh
                    )

                    // Keep the selector inside the view bounds
                    selectionRect?.apply {
                        if (selectionRect!!.top < 0) {
                            offset(0f, -selectionRect!!.top)
                        }

                        if (selectionRect!!.bottom > height) {
                            offset(0f, height - selectionRect!!.bottom)
                        }
                    }
                }

            }
        }
    }


    /**
     * Worked example: on a view 512 px tall, y 100 gives 100 * 256 / 512 = 50. A y outside the
     * view clamps to 0 or 255.
     */
    fun selectAt(y: Float) {
        val index = (y * colorCount / height).toInt()
        val newIndex = index.coerceAtMost(colorCount - 1).coerceAtLeast(0)

        var hasChanged = false
        if (selectedIndex != newIndex) {
            selectedIndex = newIndex
            hasChanged = true
        }
        updateSelectorRect()
        if (hasChanged) {
            invalidate()
            // The listener is notified only when the index changes, so repeated moves within one
            // band send nothing.
            listener?.onColorSelected(colors[selectedIndex])
        }


    }


    fun getSelectedColor(): Int {
        return colors[selectedIndex]
    }


    fun getSelectedItem(): Int {
        return selectedIndex
    }


    /**
     * Only the selector outline is drawn here. The strip itself comes from the background set in
     * setGradientColors.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        selectionRect?.apply {
            canvas.drawRoundRect(
                /* rect = */ this,
                /* rx = */ ViewMetrics.density * 3.0f,
                /* ry = */ ViewMetrics.density * 3.0f,
                /* paint = */ strokePaint
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The view takes the full size offered by the measure specs and then rebuilds the bands
        // for that size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        updateRects()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return super.onTouchEvent(event)
        }
        when (event.action) {



            // Dragging starts only when the touch point falls inside the current selector. A down
            // event is always consumed, so the later move and up events arrive here.
            MotionEvent.ACTION_DOWN -> {
                dragging = false
                val result = PointF(event.x, event.y)
                val rect = RectF(
                    /* left = */ if (Float.MAX_VALUE > result.x) result.x else Float.MAX_VALUE,
                    /* top = */ if (Float.MAX_VALUE > result.y) result.y else Float.MAX_VALUE,

                    /* right = */ if (Float.MIN_VALUE < result.x) result.x else Float.MIN_VALUE,
                    /* bottom = */ if (Float.MIN_VALUE < result.y) result.y else Float.MIN_VALUE
                )

                if (selectionRect?.intersect(rect) == true) {
                    dragging = true
                }
                return if (!dragging) {
                    true
                } else {
                    // Keeps the parent from intercepting the gesture while the selector is being
                    // dragged.
                    parent.requestDisallowInterceptTouchEvent(true)
                    true
                }
            }





            MotionEvent.ACTION_MOVE -> {
                return if (dragging) {
                    parent.requestDisallowInterceptTouchEvent(true)
                    selectAt(event.y)
                    return true
                } else {
                    true
                }
            }

            // Lifting the finger selects at its y even without a drag, so a tap anywhere on the
            // strip selects there. The parent is allowed to intercept touches again.
            MotionEvent.ACTION_UP -> {
                parent.requestDisallowInterceptTouchEvent(false)
                selectAt(event.y)
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return false
    }


}
