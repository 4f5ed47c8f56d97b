/*
 * Binds a popup panel for editing a drawing color and a stroke width, and reports the edits
 * through ChangeListener. After inflation, onFinishInflate connects the stroke seek bar, the plus
 * and minus buttons and the color picker to the shared fields color, strokeWidth, colorChanged and
 * valueChanged. Each edit refreshes the fill and size previews through updatePreview. The host has
 * to call setUseOpacity and setMasking before setStrokeState, because those two flags choose the
 * width range and the step that setStrokeState applies to the seek bar. When the popup closes,
 * onPopupClosed sends the final values once and adds a changed color to RecentColorStore.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.colorpicker

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.colorpicker.ColorCallback
import app.colorpicker.RecentColorStore
import app.control.DrawingResources
import app.control.ViewMetrics
import app.popup3.AudioOptionsView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenEditingLayout
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class CustomColorChangeLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), AudioOptionsView {


    /**
     * onChangeFinished is called only from onPopupClosed, and its width is null unless the stroke
     * width changed after the last setStrokeState. onColorChanged fires on every picker selection.
     * onStrokeWidthChanged fires on every seek bar progress change once bound is true.
     */
    interface ChangeListener {
        fun onChangeFinished(colorChanged: Boolean, color: Int, width: Float?)
        fun onColorChanged(color: Int)
        fun onStrokeWidthChanged(width: Float)
    }



    var strokeContainer: View? = null
    private var strokeWidthText: TextView? = null
    private var strokeSeekBar: SeekBar? = null

    var opacityContainer: LinearLayout? = null
    @JvmField
    var opacityText: TextView? = null
    var opacitySeekBar: SeekBar? = null

    var strokePreview: CardView? = null
    var fillColorPreview: ImageView? = null

    var colorPicker: ColorPickerLayout? = null


    /**
     * Starts as opaque black. Picker selections replace only its red, green and blue parts.
     */
    @JvmField
    var color: Int = Color.argb(1.0f, 0.0f, 0.0f, 0.0f)
    var strokeVisible = false
    var strokeWidth: Float = 1.0f
    @JvmField
    var masking = false
    private var useOpacity = false



    /**
     * Set by the picker callback and read by onPopupClosed to decide whether to store the color.
     * Nothing in this class resets it.
     */
    @JvmField
    var colorChanged = false
    /**
     * Set by any stroke width change, including progress changes made in code. setStrokeState
     * clears it, so its initial seek bar sync does not count as an edit.
     */
    var valueChanged = false
    /**
     * Stays false from inflation until setStrokeState finishes. This keeps the seek bar from
     * notifying the listener while the initial width is being applied.
     */
    var bound = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        bound = false

        strokeContainer = findViewById(R.id.id_stroke_container)
        // strokeVisible is normally still false here, and
        // setStrokeState applies the real value later.
        this.strokeContainer?.visibility = if (strokeVisible) View.VISIBLE else View.GONE
        strokeWidthText = findViewById<View>(R.id.id_stroke_width_textview) as? TextView
        strokeSeekBar = findViewById<View>(R.id.id_stroke_width_seekbar) as? SeekBar
        this.strokeSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Worked example with a step of 5: progress 23 gives 23 / 5 = 4.6, which rounds to
                // 5, and 5 times 5 is 25. The width becomes 2.5 before it is clamped to the range
                // from minMaxStrokeWidth.
                val (first, second) = minMaxStrokeWidth
                // Snap the progress to the current step and clamp it to the allowed width range
                strokeWidth = min(second, max(first, ((progress.toFloat() / (if (useOpacity) PenEditingLayout.StrokeSettings.getHighlighterStrokeStep() else PenEditingLayout.StrokeSettings.getPenStrokeStep())).roundToInt() * (if (useOpacity) PenEditingLayout.StrokeSettings.getHighlighterStrokeStep() else PenEditingLayout.StrokeSettings.getPenStrokeStep())).toFloat() / 10.0f))
                strokeWidthText?.text =
                    ViewMetrics.formatPx(strokeWidth)
                valueChanged = true
                updatePreview()
                updatePreview()
                // Width changes made before bound is set are still stored and previewed, but they
                // reach the listener only after bound becomes true.
                if (bound) {
                    listener?.onStrokeWidthChanged(strokeWidth)
                }
            }
        })


        opacityContainer = findViewById<View>(R.id.id_opacity_container) as? LinearLayout
        opacityText = findViewById<View>(R.id.id_opacity_textview) as? TextView


        // Opacity is a whole percent from 10 to 100. setColor sets the same range again and
        // attaches the change listener.
        opacitySeekBar = (findViewById<View>(R.id.id_opacity_seekbar) as? SeekBar)?.apply {
            setMin(10)
            setMax(100)
        }


        strokePreview = findViewById<View>(R.id.id_stroke_preview) as? CardView
        fillColorPreview = findViewById<View>(R.id.id_preview_fillcolor) as? ImageView



        // A non-null tag on this layout selects the shape editing picker. Otherwise the pen
        // editing picker is used.
        colorPicker = if (tag != null) {
            findViewById<View>(R.id.id_shape_editing_color_picker) as? ColorPickerLayout
        } else {
            findViewById<View>(R.id.id_pen_editing_color_picker) as? ColorPickerLayout
        }


        val picker = colorPicker

        if(picker != null){
            // The picker is given the color with full alpha, because opacity is edited separately.
            picker.setSelectedColor(ViewMetrics.toOpaqueColor(color))
            picker

                .setColorPickerListener(object : ColorCallback {
                    override fun accept(selected: Int) {
                        colorChanged = true
                        // Only the hue comes from the selection. For example, a current color with
                        // alpha 128 and a picked pure red give red at alpha 128.
                        color = Color.argb(
                            android.graphics.Color.alpha(color),
                            android.graphics.Color.red(selected),
                            android.graphics.Color.green(selected),
                            android.graphics.Color.blue(selected)
                        )
                        updatePreview()
                        listener?.onColorChanged(color)
                    }
                })
        }

        (findViewById<View>(R.id.id_stroke_minus_btn) as? ImageButton)?.setOnClickListener(View.OnClickListener {
            // Inside this lambda, this refers to the layout, not to the button.
            decreaseStrokeWidth(this)

        })
        (findViewById<View>(R.id.id_stroke_plus_btn) as? ImageButton)?.setOnClickListener(View.OnClickListener {
            increaseStrokeWidth(this)
        })





        // On compact layouts the scroll view's height is fixed to the available height minus the
        // slide-up popover's top and bottom margins.
        if(ViewMetrics.isCompactLayout()){
            (findViewById<View>(R.id.id_scroll_view) as? ScrollView)?.layoutParams?.height =
                (ViewMetrics.getAvailableHeight().toFloat() - DrawingResources.slideUpPopoverMarginTop - DrawingResources.slideUpPopoverMarginBottom).toInt()
        }


    }

    /**
     * Bottom edge of the picker's visible area in global coordinates, or 100 when there is no
     * picker.
     */
    val colorPickerLayoutBottom: Float
        get() {

            colorPicker?.apply {
                val rect = Rect()
                getGlobalVisibleRect(rect)
                return rect.bottom.toFloat()
            }
            return 100.0f

        }





    /**
     * Converts a width to seek bar progress snapped to the step. With a step of 5, the width 2.37
     * times 10 truncates to 23, 23 / 5 = 4.6 rounds to 5, and the progress is 25. If that changes
     * the progress, onProgressChanged runs and sets strokeWidth to the snapped value 2.5.
     */
    private fun setStrokeWidthToSeekValue(value: Float) {


        strokeSeekBar?.progress = ((value * 10).toInt().toFloat() / (if (useOpacity) PenEditingLayout.StrokeSettings.getHighlighterStrokeStep() else PenEditingLayout.StrokeSettings.getPenStrokeStep())).roundToInt() * (if (useOpacity) PenEditingLayout.StrokeSettings.getHighlighterStrokeStep() else PenEditingLayout.StrokeSettings.getPenStrokeStep())

    }

    override fun onPopupClosed() {

        // The color is passed every time, with colorChanged telling the listener whether it was
        // edited. The width is passed only if valueChanged is true.
        listener?.onChangeFinished(colorChanged, color, if (valueChanged) strokeWidth else null)
        if (colorChanged) {
            // The recent list stores the opaque form of the color.
            RecentColorStore.add2(ViewMetrics.toOpaqueColor(color))
        }

    }


    fun setColor(value: Int) {
        color = value

        colorPicker?.setSelectedColor(ViewMetrics.toOpaqueColor(value))



        // Converts alpha to a percent, rounded half up and clamped to 10..100. An effective alpha
        // of 128 gives 12800 / 255 = 50.2, and adding 0.5 then truncating gives 50. An effective
        // alpha of 0 becomes 10.
        val effectiveAlpha = ViewMetrics.getEffectiveAlpha(color)

        val alphaPercent =
            Math.max(10, Math.min(100, (effectiveAlpha * 100 / 255.0f + 0.5f).toInt()))

        opacityText?.text = ViewMetrics.formatPercent(alphaPercent)

        opacitySeekBar?.setMin(10)
        opacitySeekBar?.setMax(100)

        // The listener is attached only after the progress is set, so on the first call setting
        // the progress reports nothing.
        opacitySeekBar?.progress = alphaPercent


        opacitySeekBar?.setOnSeekBarChangeListener(CustomColorSeekBarListener(this))


        updatePreview()


    }


    fun updatePreview() {

        fillColorPreview?.apply {
            // The oval mask image sits over a background of the current color, including its
            // alpha.
            setImageBitmap(DrawingResources.ovalMaskBitmap)

            setBackgroundColor(color)

        }


        // The stroke preview is a square whose side is the width in dp converted to whole pixels.
        // For example, width 2.5 at density 2 gives 5 px.
        val round = (strokeWidth * ViewMetrics.density).toInt()
        strokePreview?.apply {
            layoutParams?.width = round
            layoutParams?.height = round
            requestLayout()
        }


    }


    /**
     * Call this after setUseOpacity and setMasking. The seek bar range is the width range times
     * 10, so 0.1..20 becomes 1..200 and 1..40 becomes 10..400.
     */
    fun setStrokeState(width: Float, visible: Boolean) {

        strokeVisible = visible
        strokeWidth = width
        strokeContainer?.visibility = if (visible) View.VISIBLE else View.GONE

        val (first, second) = minMaxStrokeWidth
        strokeSeekBar?.min = (first * 10).toInt()
        strokeSeekBar?.max = (second * 10).toInt()
        setStrokeWidthToSeekValue(width)
        // valueChanged is cleared after the sync above, which may have set it. bound is set last,
        // so that sync did not reach the listener.
        valueChanged = false
        bound = true
    }

    /**
     * Masking or opacity mode allows widths from 1 to 40, and every other mode allows 0.1 to 20.
     * The seek bar range and the plus and minus buttons both depend on this.
     */
    val minMaxStrokeWidth: Pair<Float, Float>
        get() {

            val minStrokeWidth: Float


            val maxStrokeWidth: Float


            if (masking || useOpacity) {
                minStrokeWidth = 1f
                maxStrokeWidth = 40f

            } else {
                minStrokeWidth = 0.1f
                maxStrokeWidth = 20f
            }



            return Pair(minStrokeWidth, maxStrokeWidth)
        }

    @JvmField
    var listener: ChangeListener? = null

    fun setListener(changeListener: ChangeListener?) {
        listener = changeListener
    }


    /**
     * This flag also picks the highlighter step instead of the pen step for every width
     * conversion.
     */
    fun setUseOpacity(enabled: Boolean) {


        useOpacity = enabled
        opacityContainer?.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    fun setMode(mode: Boolean) {
        colorPicker?.setShape(mode)

    }


    fun setMasking(enabled: Boolean) {
        masking = enabled
    }

    companion object {
        /**
         * Adds the step divided by 10, so a step of 5 adds 0.5. The new width is written first and
         * then synced to the seek bar. That sync can re-snap strokeWidth to the step and, once
         * bound is true, notify the listener through onProgressChanged.
         */
        fun increaseStrokeWidth(cv: CustomColorChangeLayout) {
            val step = if (cv.useOpacity) PenEditingLayout.StrokeSettings.getHighlighterStrokeStep() else PenEditingLayout.StrokeSettings.getPenStrokeStep()
            val delta = (step.toFloat() / 10)
            val newWidth = cv.strokeWidth + delta
            // The upper limit here is the maximum for the current mode, and a step that would
            // pass it is ignored.
            if (!(cv.minMaxStrokeWidth.second < newWidth)) {
                cv.strokeWidth = newWidth
                cv.strokeWidthText?.text = ViewMetrics.formatPx(newWidth)

                cv.setStrokeWidthToSeekValue(newWidth)
                cv.updatePreview()
                cv.valueChanged = true
            }

        }


        /**
         * Works like increaseStrokeWidth in the other direction. A step of 5 subtracts 0.5, and
         * the result goes through the same seek bar sync.
         */
        fun decreaseStrokeWidth(cv: CustomColorChangeLayout) {
            val step = if (cv.useOpacity) PenEditingLayout.StrokeSettings.getHighlighterStrokeStep() else PenEditingLayout.StrokeSettings.getPenStrokeStep()
            val delta = step.toFloat() / 10
            // Rounded to three decimals to avoid float drift
            val newWidth = ((cv.strokeWidth - delta + 0.005f) * 1000).toInt().toFloat() / 1000
            // A step that would go below the current mode's minimum is ignored, so the width
            // never drops under it.
            if (!(cv.minMaxStrokeWidth.first > newWidth)) {
                cv.strokeWidth = newWidth
                cv.strokeWidthText?.text = ViewMetrics.formatPx(newWidth)
                cv.setStrokeWidthToSeekValue(newWidth)
                cv.updatePreview()
                cv.valueChanged = true
            }

        }
    }
}
