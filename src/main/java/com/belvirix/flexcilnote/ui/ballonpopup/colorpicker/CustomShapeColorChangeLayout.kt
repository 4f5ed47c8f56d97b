/*
 * A popup panel for editing a shape's stroke color, fill color, dash style, stroke width and
 * opacity. It keeps the edited values in its own fields and reports them to a
 * ShapeEditingListener. After inflation, onFinishInflate finds the child views and wires the two
 * color pickers, the preset list, the dash buttons, the width controls and the stroke seekbar.
 * Each of these edits updates the fields and redraws the preview bitmap, and a swatch pick also
 * calls onColorsChanged at once. Callers seed the state through setColorsAndOpacity,
 * setSectionVisibility and initStrokeWidth, and the seekbar reports width changes only after
 * initStrokeWidth has run. On close, onPopupClosed saves the colors to the preset stores and sends
 * the final values, with null for each value that was not changed.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.colorpicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import app.colorpicker.ColorPickerController
import app.colorpicker.ColorPresetStore
import app.colorpicker.ColorSwatchListener
import app.colorpicker.RecentColorStore
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.shape.ShapeEdtingLayout
import app.control.DrawingResources.createStrokePreview
import app.control.ViewMetrics.formatPercent
import app.control.ViewMetrics.formatPx
import app.control.ViewMetrics.getAvailableHeight
import app.control.ViewMetrics.isCompactLayout
import app.control.DrawingResources.slideUpPopoverMarginBottom
import app.control.DrawingResources.slideUpPopoverMarginTop
import app.control.ViewMetrics.toOpaqueColor
import app.drawing.model.LineStyle
import app.popup3.AudioOptionsView

/**
 * Of AudioOptionsView, only onPopupClosed is overridden here, and that is where the finished edit
 * is reported.
 */
class CustomShapeColorChangeLayout : LinearLayout, AudioOptionsView {
    private var strokeColorPicker: ShapeColorPickerLayout? = null
    private var fillColorPicker: ShapeColorPickerLayout? = null
    private var colorPresetLayout: ShapeColorPresetLayout? = null
    private var presetContainer: LinearLayout? = null
    private var fillColorPickerContainer: LinearLayout? = null
    private var lineFeatureContainer: LinearLayout? = null
    private var solidLineButton: ImageButton? = null
    private var dashLineButton: ImageButton? = null
    private var dotLineButton: ImageButton? = null
    @JvmField
    var dashType = 0
    /**
     * Written only by setSectionVisibility's showExtendedOpacity flag and read only by
     * minMaxStrokeWidth.
     */
    private var isExtendedStrokeRange = false
    private var opacityContainer: LinearLayout? = null
    @JvmField
    var opacityText: TextView? = null
    private var opacitySeekBar: SeekBar? = null
    /**
     * Set once in the constructor from float components and read only in onPopupClosed.
     */
    private val transparentColor: Int
    private var isFillVisible = false
    private var strokeContainer: View? = null
    /**
     * Width in px in steps of 0.1. The stroke seekbar's progress is this value times ten.
     */
    private var strokeWidth = 1.0f
    private var isStrokeVisible = false
    private var strokeWidthText: TextView? = null
    private var strokeWidthSeekBar: SeekBar? = null
    private var strokePreviewView: ImageView? = null
    /**
     * Set by either color setter. Nothing in this class clears it or the stroke and fill flags
     * below, so they stay set until the object is discarded.
     */
    @JvmField
    var isColorChanged = false
    private var isStrokeWidthChanged = false
    /**
     * These two flags decide whether listener calls carry the color or null.
     */
    @JvmField
    var isStrokeColorChanged = false
    @JvmField
    var isFillColorChanged = false
    /**
     * Stays false until initStrokeWidth has placed the seekbar. This keeps setup-time progress
     * changes from being reported as user edits.
     */
    private var isInitialized = false
    @JvmField
    var mStrokeColor = Color.BLACK
    @JvmField
    var fillColor = 0
    @JvmField
    var changeListener: ShapeEditingListener? = null
    private var customEditingListener: ColorPickerRequestListener? = null
    /**
     * Recomputed from the current stroke color's alpha on every color pick and applied to both
     * stroke and fill. setColorsAndOpacity also sets it directly.
     */
    @JvmField
    var strokeAlpha = 0
    /**
     * -1 means no preset is selected. setRgb stores the chosen index and clear() resets it. Both
     * ColorPresetStore update calls receive it, so picks made after choosing a preset are written
     * against that slot.
     */
    private var presetIndex = -1

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        dashType = LineStyle.LINE.getValue()
        transparentColor = Color.argb(1.0f, 0.0f, 0.0f, 0.0f)
    }

    /**
     * Gives 1 to 40 when the extended range is on, else 0.1 to 20. increaseStrokeWidth and
     * decreaseStrokeWidth apply their own fixed bounds of 40 and 0.1.
     */
    val minMaxStrokeWidth: Pair<Float, Float>
        get() = if (this.isExtendedStrokeRange) {
            Pair(1f, 40.0f)
        } else {
            Pair(0.1f, 20.0f)
        }

    /**
     * Routed through updateDashSelection so the button states and the preview follow the new type.
     */
    fun setDashType(type: Int) {
        updateDashSelection(type)
    }

    fun setColorsAndOpacity(
        alpha: Int,
        strokeColor: Int,
        fillColor: Int,
        opacity: Int
    ) {
        // The fields keep the colors with their alpha as given. The pickers receive opaque copies
        // from toOpaqueColor for their titles and swatch highlight.
        this.mStrokeColor = strokeColor
        this.fillColor = fillColor
        if (this.strokeColorPicker != null) {
            val opaqueStrokeColor: Int = toOpaqueColor(strokeColor)
            val strokePicker: ShapeColorPickerLayout? = this.strokeColorPicker
            strokePicker?.selectedStrokeColor = (opaqueStrokeColor)
            if (strokePicker != null) {
                val mStrokeColorText: TextView? = strokePicker.titleTextView
                if (mStrokeColorText != null) {
                    mStrokeColorText.setText(strokePicker.strokeTitle)
                }
            }
            strokePicker?.colorAdapter?.refreshStrokeSelection(opaqueStrokeColor)
        }
        if (this.fillColorPicker != null) {
            val opaqueFillColor: Int = toOpaqueColor(this.fillColor)
            val fillPicker: ShapeColorPickerLayout? = this.fillColorPicker
            fillPicker?.selectedFillColor = (opaqueFillColor)
            if (fillPicker != null) {
                val mFillColorText: TextView? = fillPicker.titleTextView
                if (mFillColorText != null) {
                    mFillColorText.setText(fillPicker.fillTitle)
                }
            }
            fillPicker?.updateFillSelection(opaqueFillColor)
        }
        this.strokeAlpha = alpha
        // Clamped to the opacity seekbar range: 5 becomes 10, 150 becomes 100, and 55 stays 55.
        val opacityClamped: Int = kotlin.math.max(10, kotlin.math.min(100, opacity))
        this.opacityText?.setText(formatPercent(opacityClamped))
        configureOpacitySeekBar(opacityClamped)
        refreshPreview()
    }

    fun setSectionVisibility(
        showFillPicker: Boolean,
        showColorPresets: Boolean,
        showLineFeature: Boolean,
        showExtendedOpacity: Boolean
    ) {
        // Besides showing or hiding the section, this drives _editingFillColor, so a hidden fill
        // is drawn and matched as 0.
        this.isFillVisible = showFillPicker
        // One flag controls both the opacity section and the wider stroke range.
        this.isExtendedStrokeRange = showExtendedOpacity
        this.fillColorPickerContainer?.setVisibility(if (showFillPicker) View.VISIBLE else View.GONE)
        this.presetContainer?.setVisibility(if (showColorPresets) View.VISIBLE else View.GONE)
        this.lineFeatureContainer?.setVisibility(if (showLineFeature) View.VISIBLE else View.GONE)
        this.opacityContainer?.setVisibility(if (showExtendedOpacity) View.VISIBLE else View.GONE)
    }

    /**
     * Any unknown value selects the solid button, but dashType still stores the value as given.
     * For example, type 7 highlights solid and leaves dashType at 7.
     */
    private fun updateDashSelection(dashType: Int) {
        if (dashType == LineStyle.LINE.getValue()) {
            this.solidLineButton?.setSelected(true)
            this.dashLineButton?.setSelected(false)
            this.dotLineButton?.setSelected(false)
        } else if (dashType == LineStyle.DASH.getValue()) {
            this.solidLineButton?.setSelected(false)
            this.dashLineButton?.setSelected(true)
            this.dotLineButton?.setSelected(false)
        } else if (dashType == LineStyle.DOT.getValue()) {
            this.solidLineButton?.setSelected(false)
            this.dashLineButton?.setSelected(false)
            this.dotLineButton?.setSelected(true)
        } else {
            this.solidLineButton?.setSelected(true)
            this.dashLineButton?.setSelected(false)
            this.dotLineButton?.setSelected(false)
        }
        this.dashType = dashType
        refreshPreview()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Reset so that seekbar events during and after inflation stay unreported until
        // initStrokeWidth runs.
        isInitialized = false
        strokeContainer = findViewById<View>(R.id.id_stroke_container)
        // isStrokeVisible is false unless initStrokeWidth has already run, so the width section
        // normally starts hidden and initStrokeWidth shows it.
        strokeContainer?.setVisibility(if (this.isStrokeVisible) View.VISIBLE else View.GONE)
        strokeWidthText = findViewById<View>(R.id.id_stroke_width_textview) as? TextView
        strokeWidthSeekBar = findViewById<View>(R.id.id_stroke_width_seekbar) as? SeekBar
        if (strokeWidthSeekBar != null) {
            strokeWidthSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // snap the progress to the nearest stroke width step
                    val progressStep: Float =
                        (ShapeEdtingLayout.StrokeWidthHelper.getStrokeWidthStep() *
                            Math.round(progress.toFloat() / ShapeEdtingLayout.StrokeWidthHelper.getStrokeWidthStep())).toFloat()
                    // The progress is in tenths of a px. For example, if the step were 5, progress
                    // 37 would snap to 35, giving a width of 3.5.
                    strokeWidth = progressStep / 10f
                    strokeWidthText?.setText(formatPx(strokeWidth))
                    isStrokeWidthChanged = true
                    refreshPreview()
                    refreshPreview()
                    // Only the seekbar path notifies the listener of width changes. The plus and
                    // minus buttons reach this through setProgress.
                    if (isInitialized && changeListener != null) {
                        changeListener?.onStrokeWidthChanged(strokeWidth)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            })
        }
        lineFeatureContainer = findViewById<View>(R.id.id_linefeature_container) as? LinearLayout
        solidLineButton = findViewById<View>(R.id.id_dashtype_linebtn) as? ImageButton
        solidLineButton?.setOnClickListener { updateDashSelection(LineStyle.LINE.getValue()) }
        dashLineButton = findViewById<View>(R.id.id_dashtype_dashbtn) as? ImageButton
        dashLineButton?.setOnClickListener { updateDashSelection(LineStyle.DASH.getValue()) }
        dotLineButton = findViewById<View>(R.id.id_dashtype_dotbtn) as? ImageButton
        dotLineButton?.setOnClickListener { updateDashSelection(LineStyle.DOT.getValue()) }
        opacityContainer = findViewById<View>(R.id.id_opacity_container) as? LinearLayout
        opacityText = findViewById<View>(R.id.id_opacity_textview) as? TextView
        opacitySeekBar = findViewById<View>(R.id.id_opacity_seekbar) as? SeekBar
        if (opacitySeekBar != null) {
            // The opacity range of 10 to 100 matches the clamp in setOpacity and
            // setColorsAndOpacity. configureOpacitySeekBar sets it again on every update.
            opacitySeekBar?.setMin(10)
        }
        if (opacitySeekBar != null) {
            opacitySeekBar?.setMax(100)
        }
        strokePreviewView = findViewById<View>(R.id.id_preview_strokecolor) as? ImageView
        strokeColorPicker = findViewById<View>(R.id.id_figure_editing_stroke_color_picker) as? ShapeColorPickerLayout
        // A swatch tap in onColorSelected is applied and reported at once. onItemClick instead
        // hands off to customEditingListener to open another picker, whose result comes back
        // through ColorSelectionListener.
        strokeColorPicker?.setColorPickerListener(object : ColorSwatchListener {
            override fun onColorSelected(color: Int) {
                setStrokeColorFromPicker(color)
                refreshPreview()
                if (changeListener != null) {
                    // Only the color whose flag is set is sent. The other is sent as null so the
                    // receiver keeps its own value.
                    changeListener?.onColorsChanged(
                        strokeAlpha,
                        if (isStrokeColorChanged) mStrokeColor else null,
                        if (isFillColorChanged) fillColor else null,
                        dashType
                    )
                }
                // Re-highlights the matching preset against the new colors and the current preset
                // index.
                colorPresetLayout?.updatePresetSelection(
                    mStrokeColor,
                    fillColor,
                    presetIndex
                )
            }

            // With no customEditingListener set, the click does nothing. A color chosen this way
            // is not sent to changeListener here and reaches it only at close.
            override fun onItemClick(view: View, colorSwatch: Int?) {
                if (customEditingListener != null) {
                    customEditingListener?.onPickColor(view, colorSwatch, object :
                        ColorSelectionListener {
                        override fun onColorSelected(selectedColor: Int) {
                            setStrokeColorFromPicker(selectedColor)
                            refreshPreview()
                            colorPresetLayout?.updatePresetSelection(
                                mStrokeColor,
                                fillColor,
                                presetIndex
                            )
                            // The swatch list is re-highlighted so a color chosen outside it is
                            // shown as selected when it matches.
                            val picker: ShapeColorPickerLayout? = strokeColorPicker
                            if (picker != null) {
                                picker.colorAdapter?.refreshStrokeSelection(mStrokeColor)
                            }
                        }
                    })
                }
            }
        })
        fillColorPickerContainer =
            findViewById<View>(R.id.id_figure_editing_fill_color_picker_container) as? LinearLayout
        fillColorPicker =
            findViewById<View>(R.id.id_figure_editing_fill_color_picker) as? ShapeColorPickerLayout
        fillColorPicker?.setColorPickerListener(object : ColorSwatchListener {
            override fun onColorSelected(color: Int) {
                // Follows the same flow as the stroke picker, but for the fill color.
                setFillColorFromPicker(color)
                refreshPreview()
                if (changeListener != null) {
                    changeListener?.onColorsChanged(
                        strokeAlpha,
                        if (isStrokeColorChanged) mStrokeColor else null,
                        if (isFillColorChanged) fillColor else null,
                        dashType
                    )
                }
                colorPresetLayout?.updatePresetSelection(
                    mStrokeColor,
                    fillColor,
                    presetIndex
                )
            }

            override fun onItemClick(view: View, colorSwatch: Int?) {
                if (this@CustomShapeColorChangeLayout.customEditingListener != null) {
                    this@CustomShapeColorChangeLayout.customEditingListener
                        ?.onPickColor(view, colorSwatch, object :
                            ColorSelectionListener {
                            override fun onColorSelected(selectedColor: Int) {
                                setFillColorFromPicker(selectedColor)
                                refreshPreview()
                                colorPresetLayout?.updatePresetSelection(
                                    mStrokeColor,
                                    fillColor,
                                    presetIndex
                                )
                                fillColorPicker?.updateFillSelection(fillColor)
                            }
                        })
                }
            }
        })
        presetContainer =
            findViewById<View>(R.id.id_figure_editing_color_preset_container) as? LinearLayout
        colorPresetLayout =
            findViewById<View>(R.id.id_figure_editing_color_preset) as? ShapeColorPresetLayout
        colorPresetLayout?.setColorPresetSelectorListener(object : ColorPickerController {
            // Always answers 0 to the preset layout.
            override fun getColor(): Int? = 0

            override fun clear() {
                // With the index back at -1, later picks are stored against -1 rather than the
                // previous preset slot.
                this@CustomShapeColorChangeLayout.presetIndex = -1
            }

            // The index is stored first so both updatePreset calls below refer to this preset.
            override fun setRgb(stroke: Int, fill: Int, index: Int) {
                this@CustomShapeColorChangeLayout.presetIndex = index
                // Stroke is set before fill. setFillColorFromPicker reads alpha from mStrokeColor,
                // which the stroke setter has just rewritten with the same alpha, so both colors
                // share one alpha.
                setStrokeColorFromPicker(stroke)
                setFillColorFromPicker(fill)
                refreshPreview()
                if (strokeColorPicker != null) {
                    val strokePicker: ShapeColorPickerLayout? = strokeColorPicker
                    val opaqueStrokeColor: Int = toOpaqueColor(mStrokeColor)
                    strokePicker?.colorAdapter?.refreshStrokeSelection(opaqueStrokeColor)
                }
                // A zero fill, meaning no fill or a hidden fill section, is passed unchanged. Any
                // other fill is made opaque first.
                if (this@CustomShapeColorChangeLayout._editingFillColor != 0) {
                    if (fillColorPicker != null) {
                        fillColorPicker?.updateFillSelection(
                            toOpaqueColor(this@CustomShapeColorChangeLayout._editingFillColor)
                        )
                    }
                } else if (fillColorPicker != null) {
                    fillColorPicker?.updateFillSelection(this@CustomShapeColorChangeLayout._editingFillColor)
                }
                colorPresetLayout?.updatePresetSelection(
                    mStrokeColor,
                    fillColor,
                    presetIndex
                )
            }
        })
        // These buttons step the width by 0.1 each way.
        val strokeMinusButton: ImageButton? = findViewById<View>(R.id.id_stroke_minus_btn) as? ImageButton
        strokeMinusButton?.setOnClickListener { decreaseStrokeWidth() }
        val strokePlusButton: ImageButton? = findViewById<View>(R.id.id_stroke_plus_btn) as? ImageButton
        strokePlusButton?.setOnClickListener { increaseStrokeWidth() }
        // In the compact layout, the scroll view's height is set to the available height minus the
        // popover's top and bottom margins, so the content scrolls inside that space.
        if (isCompactLayout()) {
            val scrollView: ScrollView? = findViewById<View>(R.id.id_scroll_view) as? ScrollView
            val params: ViewGroup.LayoutParams? = scrollView?.getLayoutParams()
            if (params != null) {
                params.height = (getAvailableHeight() - slideUpPopoverMarginTop - slideUpPopoverMarginBottom).toInt()
            }
        }
    }

    fun setCustomShapeEditingListener(listener: ColorPickerRequestListener) {
        this.customEditingListener = listener
    }

    /**
     * Sets the seekbar range in tenths of a px. The minimum is one step, and the maximum is 400,
     * which is 40 px times ten.
     */
    fun initStrokeWidth(width: Float, showMainStrokeWidth: Boolean) {
        this.isStrokeVisible = true
        this.strokeWidth = width
        strokeContainer?.setVisibility(View.VISIBLE)
        val step: Float = ShapeEdtingLayout.StrokeWidthHelper.getStrokeWidthStep().toFloat() / 10f
        val minLevel: Int = (step * 10f).toInt()
        strokeWidthSeekBar?.setMin(minLevel)
        val maxLevel: Int = (10f * 40.0f).toInt()
        strokeWidthSeekBar?.setMax(maxLevel)
        // Runs while isInitialized is still false, so the listener's snap-and-update triggered by
        // setProgress is not reported.
        setStrokeWidthToSeekValue(width)
        // Cleared because the setProgress call above can run onProgressChanged, which sets this
        // flag.
        isStrokeWidthChanged = false
        isInitialized = true
    }

    fun setListener(changeListener: ShapeEditingListener?) {
        this.changeListener = changeListener
    }

    /**
     * Moving up from 39.95 gives 40.05, which is over 40 and rejected. The change reaches
     * changeListener only through the seekbar listener that setProgress triggers.
     */
    fun increaseStrokeWidth() {
        val step: Float = getCurrentPenWidthStep()
        val newWidth: Float = this.strokeWidth + step
        if (40.0f < newWidth) {
            return
        }
        this.strokeWidth = newWidth
        strokeWidthText?.setText(formatPx(newWidth))
        setStrokeWidthToSeekValue(newWidth)
        refreshPreview()
        this.isStrokeWidthChanged = true
    }

    fun decreaseStrokeWidth() {
        val step: Float = getCurrentPenWidthStep()
        // truncated to three decimals to avoid float drift
        val newWidth: Float =
            ((this.strokeWidth - step + 0.0005f) * 1000).toInt() / 1000.0f
        // From 0.2: 0.2 - 0.1 + 0.0005 = 0.1005, which truncates to 0.1 and is accepted. From 0.1
        // the result truncates to 0.0 and is rejected, so 0.1 is the floor.
        if (0.1f > newWidth) {
            return
        }
        this.strokeWidth = newWidth
        strokeWidthText?.setText(formatPx(newWidth))
        setStrokeWidthToSeekValue(newWidth)
        refreshPreview()
        this.isStrokeWidthChanged = true
    }

    /**
     * Only the text and the slider are updated. strokeAlpha and the preview are left as they are.
     */
    fun setOpacity(opacity: Int) {
        val opacityClamped: Int = kotlin.math.max(10, kotlin.math.min(100, opacity))
        opacityText?.setText(formatPercent(opacityClamped))
        configureOpacitySeekBar(opacityClamped)
    }

    private fun setStrokeWidthToSeekValue(width: Float) {
        // The truncation plus rounding snaps to a step multiple. For example, width 2.37 gives 23,
        // and with a step of 5 that becomes progress 25.
        val value: Int = (width * 10).toInt()
        val progress: Int = Math.round(
            (value.toFloat() / ShapeEdtingLayout.StrokeWidthHelper.getStrokeWidthStep())
        ) * ShapeEdtingLayout.StrokeWidthHelper.getStrokeWidthStep()
        strokeWidthSeekBar?.setProgress(progress)
    }

    private fun getCurrentPenWidthStep(): Float {
        // A fixed 0.1 whatever the layout or range setting.
        return 0.1f
    }

    fun refreshPreview() {
        // The fill comes from _editingFillColor, so a hidden fill section draws as 0.
        val strokePreview: Bitmap = createStrokePreview(
            mStrokeColor,
            this._editingFillColor,
            this.strokeWidth,
            this.dashType,
            context
        )
        strokePreviewView?.setImageBitmap(strokePreview)
    }

    /**
     * 0 is stored as is to mean no fill. Any other RGB takes the stroke's alpha. For example,
     * stroke 0x80000000 and pick 0xFFFF0000 give 0x80FF0000. The preset store receives the raw
     * pick.
     */
    fun setFillColorFromPicker(rgb: Int) {
        if (rgb == 0) {
            setEditingFillColor(rgb)
        } else {
            this.strokeAlpha = Color.alpha(this.mStrokeColor)
            val newFillColor: Int = Color.argb(
                this.strokeAlpha,
                Color.red(rgb),
                Color.green(rgb),
                Color.blue(rgb)
            )
            setEditingFillColor(newFillColor)
        }
        this.isColorChanged = true
        this.isFillColorChanged = true
        ColorPresetStore.updatePresetFill(rgb, this.presetIndex)
    }

    /**
     * The stroke keeps its previous alpha. For example, 0x80112233 with pick 0xFF00FF00 becomes
     * 0x8000FF00. presetIndex is -1 when no preset is chosen.
     */
    fun setStrokeColorFromPicker(rgb: Int) {
        this.strokeAlpha = Color.alpha(this.mStrokeColor)
        val newStrokeColor: Int = Color.argb(
            this.strokeAlpha,
            Color.red(rgb),
            Color.green(rgb),
            Color.blue(rgb)
        )
        this.mStrokeColor = newStrokeColor
        this.isColorChanged = true
        this.isStrokeColorChanged = true
        ColorPresetStore.updatePresetStroke(rgb, this.presetIndex)
    }

    /**
     * Returns 0 whenever the fill section is hidden, whatever fillColor holds.
     */
    private val _editingFillColor: Int
        get() = if (this.isFillVisible) this.fillColor else 0

    fun setEditingFillColor(argb: Int) {
        this.fillColor = argb
    }

    /**
     * Stores the opaque stroke as a recent color and the fill as a favorite, with 0 passed
     * unchanged. It then reports all values, with null for each one not changed.
     */
    override fun onPopupClosed() {
        val strokeOpaqueColor: Int = toOpaqueColor(this.mStrokeColor)
        ColorPresetStore.addRecentColor(strokeOpaqueColor)
        val fillOpaqueColor: Int = if (fillColor != 0) {
            toOpaqueColor(this.fillColor)
        } else {
            fillColor
        }
        ColorPresetStore.addFavoriteColor(fillOpaqueColor)
        if (changeListener != null) {
            changeListener?.onPropertiesChanged(
                this.isColorChanged,
                this.strokeAlpha,
                if (this.isStrokeColorChanged) mStrokeColor else null,
                if (this.isFillColorChanged) fillColor else null,
                if (this.isStrokeWidthChanged) strokeWidth else null,
                dashType
            )
        }
        // Runs only if a stroke or fill color was picked during this popup session.
        if (this.isColorChanged) {
            RecentColorStore.add2(toOpaqueColor(this.transparentColor))
        }
    }

    private fun configureOpacitySeekBar(opacity: Int) {
        opacitySeekBar?.setMin(10)
        opacitySeekBar?.setMax(100)
        // The progress is set before the new listener is attached, so only a listener installed by
        // an earlier call sees this change. Each call attaches a fresh listener instance.
        opacitySeekBar?.setProgress(opacity)
        // The listener applies the slider to the stroke and fill alpha and reports it.
        opacitySeekBar?.setOnSeekBarChangeListener(CustomShapeColorSeekBarListener(this))
    }

    /**
     * onStrokeWidthChanged comes from the stroke seekbar after setup. onColorsChanged comes from
     * swatch picks in either picker. onPropertiesChanged comes once per close. A null argument
     * means that value was not changed.
     */
    interface ShapeEditingListener {
        fun onStrokeWidthChanged(width: Float)

        fun onPropertiesChanged(
            isColorChanged: Boolean,
            alpha: Int,
            strokeColor: Int?,
            fillColor: Int?,
            strokeWidth: Float?,
            dashType: Int?
        )

        fun onColorsChanged(alpha: Int, strokeColor: Int?, fillColor: Int?, dashType: Int?)
    }

    interface ColorSelectionListener {
        fun onColorSelected(selectedColor: Int)
    }

    /**
     * Implemented by the host to open its own color chooser. It must call listener.onColorSelected
     * with the chosen color for the panel to apply it.
     */
    interface ColorPickerRequestListener {
        fun onPickColor(view: View, color: Int?, listener: ColorSelectionListener)
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
