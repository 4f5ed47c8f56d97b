/*
 * A panel for editing shape drawing settings: the shape type, stroke width, opacity, line style,
 * and stroke and fill colors. It shows a live stroke preview as these change. The settings are not
 * kept per view but in the companion object, so every instance reads and writes the same five
 * values. Before use, call loadSettings, which copies them from PenManager.shapeItem and finishes
 * with setShapeType, which sets the seek bar range. The controls then change the shared values and
 * redraw the preview through refreshPreview. onPopupClosed writes the result back into PenManager
 * and saves it.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.shape

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import app.colorpicker.ColorPickerController
import app.colorpicker.ColorPresetStore
import app.colorpicker.ColorSwatchListener
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ShapeColorPickerLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ShapeColorPresetLayout
import com.belvirix.flexcilnote.ui.slideup.SlideUpContentController
import app.control.DrawingResources
import app.control.ViewMetrics
import drawing.ShapeItem
import kotlin.math.max
import kotlin.math.min
import app.shape.listener.ShapeArrowClickListener
import app.shape.listener.ShapeLineClickListener
import app.shape.listener.ShapeOutlineClickListener
import app.shape.listener.ShapePolygonClickListener
import app.drawing.model.LineStyle
import app.drawing.model.ShapeType
import writing.pen.PenManager
import app.popup3.AudioOptionsView
import app.settings.ConfigManager

/**
 * Implements AudioOptionsView only through onPopupClosed, which turns the current edit into a
 * saved ShapeItem.
 */
class ShapeEdtingLayout(
    context: Context, attrs: AttributeSet?
): LinearLayout(context, attrs), AudioOptionsView {
    /**
     * Receives the color chosen in a full picker opened by the host through
     * ShapeEditingListener.onColorPickerRequested.
     */
    fun interface ColorSelectionCallback {
        fun onColorSelected(color: Int)
    }

    private var listener: ShapeEditingListener? = null
    private var colorPresetLayout: ShapeColorPresetLayout? = null
    private var opacitySeekBar: SeekBar? = null
    private var strokeWidthTextView: TextView? = null
    private var opacityTextView: TextView? = null
    private var strokeWidthSeekBar: SeekBar? = null
    private var strokePreview: ImageView? = null

    private var fillColorContainer: ViewGroup? = null

    private var curveButton: ImageButton? = null
    private var lineFigureButton: ImageButton? = null
    private var freeFigureButton: ImageButton? = null
    private var ellipseButton: ImageButton? = null
    private var triangleButton: ImageButton? = null
    private var rectangleButton: ImageButton? = null
    private var arrowButton: ImageButton? = null
    private var polygonButton: ImageButton? = null
    private var strokeColorPicker: ShapeColorPickerLayout? = null
    private var fillColorPicker: ShapeColorPickerLayout? = null
    private var lineButton: ImageButton? = null
    private var dashButton: ImageButton? = null
    private var dotButton: ImageButton? = null
    /**
     * The preset slot being edited, or -1 when none is chosen. setStrokeColor and setFillColor
     * pass it to ColorPresetStore.
     */
    private var presetIndex = -1

    override fun onFinishInflate() {
        super.onFinishInflate()

        strokeWidthTextView =
            findViewById<View?>(R.id.id_stroke_width_textview) as? TextView
        strokeWidthSeekBar =
            findViewById<View?>(R.id.id_stroke_width_seekbar) as? SeekBar
        strokeWidthSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?, progress: Int, fromUser: Boolean
            ) {
                // Progress is the width in tenths of a pixel, snapped to a whole number of steps.
                // With step 5, progress 23 gives 4.6 ticks, which rounds to 5, so 25 and a width
                // of 2.5px.
                val ticks = Math.round(progress.toFloat() / strokeWidthStep)
                // setStrokeWidth also clamps the width to between one step and 40px.
                setStrokeWidth((strokeWidthStep * ticks).toFloat() / 10)
                strokeWidthTextView?.text = ViewMetrics.formatPx(strokeWidth)
                refreshPreview()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        findViewById<View?>(R.id.id_opacity_container) as? LinearLayout
        opacityTextView = findViewById<View?>(R.id.id_opacity_textview) as? TextView
        opacitySeekBar = findViewById<View?>(R.id.id_opacity_seekbar) as? SeekBar
        // Opacity is limited to 10–100 percent, so the stroke can never become fully invisible.
        opacitySeekBar?.min = 10
        opacitySeekBar?.max = 100
        opacitySeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?, progress: Int, fromUser: Boolean
            ) {
                // setOpacity rewrites the alpha of both the stroke and the visible fill, and
                // updates the percent label.
                setOpacity(progress)
                refreshPreview()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        strokePreview = findViewById<View?>(R.id.id_preview_strokecolor) as? ImageView

        findViewById<View?>(R.id.id_linefeature_container) as? LinearLayout
        findViewById<View?>(R.id.id_dashtype_container) as? ViewGroup
        fillColorContainer =
            findViewById<View?>(R.id.id_figure_editing_fill_color_container) as? ViewGroup

        // The second argument selects which handler the shared listener runs.
        lineButton = findViewById<View?>(R.id.id_dashtype_linebtn) as? ImageButton
        lineButton?.setOnClickListener(ShapeLineClickListener(this, 0))
        dashButton = findViewById<View?>(R.id.id_dashtype_dashbtn) as? ImageButton
        dashButton?.setOnClickListener(ShapeLineClickListener(this, 1))
        dotButton = findViewById<View?>(R.id.id_dashtype_dotbtn) as? ImageButton
        dotButton?.setOnClickListener(ShapeOutlineClickListener(this, 1))

        strokeColorPicker =
            findViewById<View?>(R.id.id_figure_editing_stroke_color_picker) as? ShapeColorPickerLayout
        strokeColorPicker?.setColorPickerListener(object : ColorSwatchListener {
            override fun onColorSelected(color: Int) {
                setStrokeColor(color)
                refreshPreview()

                // Only a direct swatch tap writes the color into PenManager.shapeItem. A color
                // chosen through the full picker in onItemClick does not.
                PenManager.shapeItem.getStrokeColor = color
                colorPresetLayout?.updateVisiblePresets(strokeColor, _editingFillColor, presetIndex)

            }

            override fun onItemClick(
                swatchView: View, currentColor: Int?
            ) {
                // Nothing opens if setListener has not been called, because the listener is null.
                listener?.onColorPickerRequested(
                    swatchView, currentColor, object : ColorSelectionCallback {
                        override fun onColorSelected(color: Int) {
                            setStrokeColor(color)
                            refreshPreview()
                            colorPresetLayout?.updateVisiblePresets(strokeColor, _editingFillColor, presetIndex)
                            // Keeps the swatch list in step with the color chosen in the full
                            // picker.
                            strokeColorPicker?.setAdapterSelectedColor(strokeColor)
                        }
                    })
            }
        })

        fillColorPicker =
            findViewById<View?>(R.id.id_figure_editing_fill_color_picker) as? ShapeColorPickerLayout
        fillColorPicker?.setColorPickerListener(object : ColorSwatchListener {
            override fun onColorSelected(color: Int) {
                setFillColor(color)
                refreshPreview()

                PenManager.shapeItem.getFillColor = color

                colorPresetLayout?.updateVisiblePresets(strokeColor, _editingFillColor, presetIndex)
            }

            override fun onItemClick(
                swatchView: View, currentColor: Int?
            ) {
                listener?.onColorPickerRequested(
                    swatchView, currentColor, object : ColorSelectionCallback {
                        override fun onColorSelected(color: Int) {
                            setFillColor(color)
                            refreshPreview()
                            colorPresetLayout?.updateVisiblePresets(strokeColor, _editingFillColor, presetIndex)
                            // The effective fill is used, so the selection is cleared while the
                            // fill section is hidden.
                            fillColorPicker?.updateFillSelection(_editingFillColor)
                        }
                    })
            }
        })

        colorPresetLayout =
            findViewById<View?>(R.id.id_figure_editing_color_preset) as? ShapeColorPresetLayout
        colorPresetLayout?.setColorPresetSelectorListener(object :
            ColorPickerController {
            override fun getColor(): Int? = 0

            // presetIndex is set first because setStrokeColor and setFillColor pass it to
            // ColorPresetStore. Setting it later would record the colors against the previous
            // slot.
            override fun setRgb(stroke: Int, fill: Int, index: Int) {
                presetIndex = index
                this@ShapeEdtingLayout.setStrokeColor(stroke)
                this@ShapeEdtingLayout.setFillColor(fill)
                refreshPreview()
                strokeColorPicker?.setAdapterSelectedColor(ViewMetrics.toOpaqueColor(strokeColor))
                // A zero (no fill) is passed as it is rather than through toOpaqueColor, so "no
                // fill" stays distinct from a color.
                if (_editingFillColor != 0) {
                    fillColorPicker?.updateFillSelection(ViewMetrics.toOpaqueColor(_editingFillColor))
                } else {
                    fillColorPicker?.updateFillSelection(_editingFillColor)
                }

            }

            // After clear, color changes are stored with preset index -1.
            override fun clear() {     presetIndex = -1    }

        })

        val minusBtn = findViewById<View?>(R.id.id_stroke_minus_btn) as? ImageButton
        minusBtn?.setOnClickListener(ShapeArrowClickListener(this, 1))
        val plusBtn = findViewById<View?>(R.id.id_stroke_plus_btn) as? ImageButton
        plusBtn?.setOnClickListener(ShapePolygonClickListener(this, 1))
        freeFigureButton = findViewById<View?>(R.id.id_free_figure_btn) as? ImageButton
        freeFigureButton?.setOnClickListener(ShapeLineClickListener(this, 2))
        ellipseButton = findViewById<View?>(R.id.id_ellipse_figure_btn) as? ImageButton
        ellipseButton?.setOnClickListener(ShapeOutlineClickListener(this, 2))
        triangleButton = findViewById<View?>(R.id.id_triangle_figure_btn) as? ImageButton
        triangleButton?.setOnClickListener(ShapeArrowClickListener(this, 2))
        rectangleButton = findViewById<View?>(R.id.id_rectangle_figure_btn) as? ImageButton
        rectangleButton?.setOnClickListener(ShapePolygonClickListener(this, 2))
        curveButton = findViewById<View?>(R.id.id_curve_figure_btn) as? ImageButton
        curveButton?.setOnClickListener(ShapeLineClickListener(this, 3))
        lineFigureButton = findViewById<View?>(R.id.id_line_figure_btn) as? ImageButton
        lineFigureButton?.setOnClickListener(ShapeOutlineClickListener(this, 0))
        arrowButton = findViewById<View?>(R.id.id_arrow_figure_btn) as? ImageButton
        arrowButton?.setOnClickListener(ShapeArrowClickListener(this, 0))
        polygonButton = findViewById<View?>(R.id.id_polygon_figure_btn) as? ImageButton
        polygonButton?.setOnClickListener(ShapePolygonClickListener(this, 0))

        // Both lock indicators are always hidden here.
        val straightLineLock = findViewById<View?>(R.id.id_straightline_lock)
        val dashTypeLock = findViewById<View?>(R.id.id_dashtype_lock)
        straightLineLock?.visibility = GONE
        dashTypeLock?.visibility = GONE
    }

    fun setListener(listener: ShapeEditingListener) {
        this.listener = listener
    }

    /**
     * Copies the saved shape settings into the shared state and syncs every control to them. Call
     * it before the panel is shown.
     */
    fun loadSettings() {
        val shapeItem = PenManager.shapeItem
        // setStrokeWidth clamps the loaded width to the range allowed by the current step.
        setStrokeWidth(shapeItem.getWidth())
        strokeColor = shapeItem.getStrokeColor()
        fillColor = shapeItem.getFillColor()
        lineStyle = shapeItem.getLineStyle()
        // Converts the stroke alpha to a rounded percent. For example, an alpha of 128 gives 50.2
        // + 0.5, which truncates to 50. The result is then clamped to the seek bar's range of
        // 10–100.
        val opacityValue = (ViewMetrics.getEffectiveAlpha(strokeColor) * 100 / 255.0f + 0.5f).toInt()
        val normalizedOpacity = opacityValue.coerceIn(10, 100)
        opacityTextView?.text = ViewMetrics.formatPercent(normalizedOpacity)
        // If this changes the progress, the listener runs setOpacity. That re-derives the alpha
        // from the percent, so an alpha of 128 becomes 127 (50% of 255, truncated).
        opacitySeekBar?.progress = normalizedOpacity
        strokeColorPicker?.let { picker ->
            val color: Int? = ViewMetrics.toOpaqueColor(strokeColor)
            picker.selectedStrokeColor = color
            picker.titleTextView?.text = picker.strokeTitle
            picker.setAdapterSelectedColor(color)
        }

        // Fill visibility here is still whatever the previous setShapeType call left. setShapeType
        // only runs at the end of this method.
        if (_editingFillColor == 0) {
            fillColorPicker?.let { picker ->
                val color: Int? = _editingFillColor
                picker.selectedFillColor = color
                picker.titleTextView?.text = picker.fillTitle
                picker.updateFillSelection(color)
            }
        } else {
            fillColorPicker?.let { picker ->
                val color: Int? = ViewMetrics.toOpaqueColor(_editingFillColor)
                picker.selectedFillColor = color
                picker.titleTextView?.text = picker.fillTitle
                picker.updateFillSelection(color)
            }
        }
        // Runs last. Besides choosing the shape button, it sets the stroke seek bar's min and max
        // and its position.
        setShapeType(shapeItem.getShapeType())
    }

    /**
     * Highlights exactly one of the three style buttons. An unknown value falls back to the solid
     * line. It does not change lineStyle itself.
     */
    fun selectLineStyle(style: Int) {
        when (style) {
            LineStyle.LINE.value -> {
                lineButton?.isSelected = true
                dashButton?.isSelected = false
                dotButton?.isSelected = false
            }

            LineStyle.DASH.value -> {
                lineButton?.isSelected = false
                dashButton?.isSelected = true
                dotButton?.isSelected = false
            }

            LineStyle.DOT.value -> {
                lineButton?.isSelected = false
                dashButton?.isSelected = false
                dotButton?.isSelected = true
            }

            else -> {
                lineButton?.isSelected = true
                dashButton?.isSelected = false
                dotButton?.isSelected = false
            }
        }
        refreshPreview()
    }

    /**
     * Draws the preview from the shared stroke values and the effective fill, so a hidden fill is
     * drawn as transparent.
     */
    fun refreshPreview() {
        val bmp = DrawingResources.createStrokePreview(
            strokeColor, _editingFillColor, strokeWidth, lineStyle, context
        )
        strokePreview?.setImageBitmap(bmp)
    }

    // The fill color only applies while its container is shown.
    private val _editingFillColor: Int
        get() = fillColorContainer?.takeIf { it.visibility == VISIBLE }?.let { fillColor } ?: Color.TRANSPARENT

    /**
     * Stores the type, then resets every shape button and shows the fill section before marking
     * the matching one. This way no earlier selection or hidden state is left behind. It then
     * reapplies line style, width label, seek bar range and position, and redraws the preview.
     */
    fun setShapeType(type: ShapeType) {
        shapeType = type
        freeFigureButton?.isSelected = false
        ellipseButton?.isSelected = false
        triangleButton?.isSelected = false
        rectangleButton?.isSelected = false
        curveButton?.isSelected = false
        lineFigureButton?.isSelected = false
        arrowButton?.isSelected = false
        polygonButton?.isSelected = false
        // Line, curve and arrow hide the fill section below. That makes _editingFillColor
        // transparent for them.
        fillColorContainer?.visibility = VISIBLE
        when (shapeType) {
            ShapeType.line -> {
                lineFigureButton?.isSelected = true
                fillColorContainer?.visibility = GONE
            }

            ShapeType.ellipse -> ellipseButton?.isSelected = true
            // Both types share the free-figure button.
            ShapeType.shape, ShapeType.freeformpolygon -> freeFigureButton?.isSelected = true
            ShapeType.curve -> {
                curveButton?.isSelected = true
                fillColorContainer?.visibility = GONE
            }

            ShapeType.isoscelestriangle -> triangleButton?.isSelected = true
            ShapeType.rectangle -> rectangleButton?.isSelected = true
            ShapeType.polygon -> polygonButton?.isSelected = true
            ShapeType.arrow -> {
                arrowButton?.isSelected = true
                fillColorContainer?.visibility = GONE
            }

            else -> {}
        }
        listener?.onShapeTypeChanged(shapeType)
        selectLineStyle(lineStyle)
        strokeWidthTextView?.text = ViewMetrics.formatPx(strokeWidth)
        val seekBarStep = strokeWidthStep.toFloat()
        val stepScale = 10f
        val minWidth = seekBarStep / stepScale
        // With step 5 the minimum progress is 5 (0.5px). With step 1 it is 1 (0.1px). The maximum,
        // 400, matches the 40px cap in setStrokeWidth.
        strokeWidthSeekBar?.min = (minWidth * stepScale).toInt()
        strokeWidthSeekBar?.max = (stepScale * 40.0f).toInt()
        setStrokeWidthToSeekValue(strokeWidth)
        refreshPreview()
    }

    /**
     * Saves the stroke color as a recent color and the fill as a favorite. It then copies the
     * shared state into PenManager, records it as a new ShapeItem stamped with the current time,
     * and saves.
     */
    override fun onPopupClosed() {
        ColorPresetStore.addRecentColor(ViewMetrics.toOpaqueColor(strokeColor))
        // A transparent fill is stored as it is instead of through toOpaqueColor.
        val opaqueFillColor = fillColor.let { fc -> if (fc != Color.TRANSPARENT) ViewMetrics.toOpaqueColor(fc) else fc }
        ColorPresetStore.addFavoriteColor(opaqueFillColor)

        PenManager.shapeSettings.setLastShapeMode(shapeType.value, true)
        PenManager.lineStyle = lineStyle
        PenManager.strokeColor = strokeColor
        // PenManager gets the effective fill. The ShapeItem below stores fillColor itself, so a
        // fill hidden by the shape type is still kept in the saved item.
        PenManager.fillColor = _editingFillColor
        PenManager.penWidth = strokeWidth
        val shapeItem = ShapeItem(
            shapeType.value,
            strokeColor,
            fillColor,
            strokeWidth,
            lineStyle,
            System.currentTimeMillis()
        )
        PenManager.shapeSettings.addShape(shapeItem)
        // The pen width is set again from the item, after the earlier strokeWidth assignment.
        PenManager.penWidth = shapeItem.getWidth()
        PenManager.saveShapes()
    }

    /**
     * Applies one alpha to both stroke and fill. For example, a value of 50 gives 127.5, which
     * truncates to alpha 127. The label shows 127 × 100 / 255 + 0.5, which truncates to 50.
     */
    private fun setOpacity(value: Int) {
        val alpha = (value * 255 / 100.0f).toInt()
        val color = strokeColor
        val fill = _editingFillColor
        val strokeArgb = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
        val fillArgb = Color.argb(alpha, Color.red(fill), Color.green(fill), Color.blue(fill))
        strokeColor = strokeArgb
        // A transparent or hidden fill stays transparent. While the fill section is hidden, this
        // also replaces the stored fillColor with transparent.
        fillColor = if (_editingFillColor == Color.TRANSPARENT) {
            _editingFillColor
        } else {
            fillArgb
        }
        val displayValue = (alpha * 100 / 255.0f + 0.5f).toInt().coerceIn(10, 100)
        opacityTextView?.text = ViewMetrics.formatPercent(displayValue)
    }

    /**
     * Keeps the current alpha and takes only the red, green and blue of the new color. For
     * example, alpha 0x80 with 0xFFFF0000 gives 0x80FF0000, so a swatch tap does not undo the
     * opacity setting.
     */
    private fun setStrokeColor(color: Int) {
        strokeColor =
            Color.argb(Color.alpha(strokeColor), Color.red(color), Color.green(color), Color.blue(color))

        ColorPresetStore.updatePresetStroke(color, presetIndex)
    }

    /**
     * A non-transparent fill takes the stroke's alpha, so fill and stroke always share one
     * opacity.
     */
    private fun setFillColor(color: Int) {
        fillColor = if (color == Color.TRANSPARENT) {
            color
        } else {
            Color.argb(Color.alpha(strokeColor), Color.red(color), Color.green(color), Color.blue(color))
        }

        ColorPresetStore.updatePresetFill(color, presetIndex)
    }

    /**
     * Converts pixels to tenths and snaps to the nearest step. With step 5, 1.3px gives 13, then
     * 2.6 ticks, which rounds to 3, so progress 15. If the progress changes, the seek listener
     * runs and rewrites strokeWidth from the snapped value.
     */
    private fun setStrokeWidthToSeekValue(widthPx: Float) {
        val pxInt = (widthPx * 10).toInt()
        val ticks = Math.round(pxInt.toFloat() / strokeWidthStep)
        val snapped = strokeWidthStep * ticks
        strokeWidthSeekBar?.progress = snapped
    }

    /**
     * Holds the editing state shared by every instance for the life of the process. This is why
     * these static helpers can read strokeWidth directly and only need the layout to update its
     * label and seek bar.
     */
    companion object StrokeWidthHelper {
        private var shapeType: ShapeType = ShapeType.shape
        private var strokeWidth: Float = 1.5f
        private var strokeColor: Int = Color.BLACK
        private var fillColor: Int = Color.TRANSPARENT
        var lineStyle: Int = LineStyle.LINE.value

        /**
         * The explicit JVM name avoids a clash with getStrokeWidthStep, the getter generated for
         * the strokeWidthStep property.
         */
        @JvmName("strokeWidthStepNow")
        fun getStrokeWidthStep(): Int = strokeWidthStep

        /**
         * Read from the viewer settings on every access, so changing the setting affects the next
         * snap or clamp. The value is 1 or 5 tenths of a pixel.
         */
        val strokeWidthStep: Int
            get() = if (ConfigManager.viewerSettings.isFineStrokeStepEnabled()) {
                1
            } else {
                5
            }

        /**
         * Clamps to between one step and 40px. With step 5, 0.2 becomes 0.5 and 45 becomes 40.
         */
        fun setStrokeWidth(step: Float) {
            strokeWidth = min(
                40.0f,
                max((strokeWidthStep.toFloat() / 10), step)
            )
        }

        /**
         * Lowers the width by 0.1px. For example, 1.5 gives (1.4 + 0.005) × 100 = 140.5, which
         * truncates to 140, so 1.4px. With step 5 the seek bar then snaps to 15.
         */
        @JvmStatic
        fun decreaseStrokeWidth(layout: ShapeEdtingLayout) {
            // Adding 0.005 before truncating to hundredths keeps float error in the subtraction
            // from pulling the result just under the intended value. The clamp in setStrokeWidth
            // still applies.
            setStrokeWidth(((strokeWidth - 0.1f + 0.005f) * 100).toInt() / 100.0f)
            layout.strokeWidthTextView?.text = ViewMetrics.formatPx(strokeWidth)
            layout.setStrokeWidthToSeekValue(strokeWidth)
        }

        @JvmStatic
        fun increaseStrokeWidth(layout: ShapeEdtingLayout) {
            // Adds 0.1px, up to the 40px cap. The seek bar is snapped to the nearest step
            // afterward.
            setStrokeWidth(strokeWidth + 0.1f)
            layout.strokeWidthTextView?.text = ViewMetrics.formatPx(strokeWidth)
            layout.setStrokeWidthToSeekValue(strokeWidth)
        }
    }

    /**
     * Implemented by the host. It is told about shape type changes and asked to open a full color
     * picker, which reports back through the given callback.
     */
    interface ShapeEditingListener {
        fun onShapeTypeChanged(shapeType: ShapeType)
        fun onColorPickerRequested(
            swatchView: View, initialColor: Int?, callback: ColorSelectionCallback
        )
    }

    fun setSlideActionController(controller: SlideUpContentController?) {}
}
