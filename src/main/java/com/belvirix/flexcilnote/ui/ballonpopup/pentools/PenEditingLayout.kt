/*
 * Pen settings panel that edits one pen's type, stroke width, opacity, colour, straight-line flag
 * and dash style, all held in companion-object statics shared by every instance. Each control
 * handler writes the statics, then applyPenSettings copies them into the PenManager pen at
 * currentPenIndex, mirrors them into PenManager's active tool when that pen is selected, notifies
 * view listeners and saves. refreshControls, updatePreviewBitmaps and updatePreviewColor read the
 * same statics back into the widgets and preview images. The statics must be set before inflation,
 * because onFinishInflate reads them to choose between adding a new pen and deleting the edited
 * one.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.pentools

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.u_2
import androidx.appcompat.widget.UiStepRunnable
import androidx.cardview.widget.CardView
import app.listeners.ViewAnimationUpdater
import app.colorpicker.ColorCallback
import app.colorpicker.RecentColorStore
import com.amplifyframework.devmenu.TargetClickListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ColorPickerLayout
import app.settings.ConfigManager
import app.control.DrawingResources
import app.control.ViewMetrics
import app.mainui.ViewClickDispatcher
import app.drawing.model.LineStyle
import app.drawing.model.PenType
import app.drawing.model.ToolMode
import writing.pen.PenManager
import cc.PenFountainClickListener
import cc.PenOptionClickListener
import cc.PenStyleClickListener
import cc.PenSwitchListener
import cc.PenToolClickListener
import cc.PenTouchListener
import app.popup3.AudioOptionsView
import app.popup3.PopupCallback

/**
 * Layout built from XML through the only constructor, the two-argument one; child views are bound
 * in onFinishInflate, so every view field stays null until then.
 */
class PenEditingLayout : LinearLayout, AudioOptionsView {
    /**
     * Editing state lives here rather than on the instance, so handlers, static helpers and other
     * classes read and write one shared copy; width is stored per pen family, so changing
     * drawingMode makes getStrokeWidth return that family's own last width.
     */
    companion object StrokeSettings {
        /**
         * Index into PenManager's pen list of the pen being edited; a negative value means a new
         * pen is being composed, so applyPenSettings writes nothing, and a negative or
         * out-of-range value makes onFinishInflate show the add button.
         */
        @JvmField
        var currentPenIndex = -1

        /**
         * Straight-line flag, copied to the pen's isStraightLine and drawn as the ruler layer in
         * the preview image.
         */
        @JvmField
        var straightLineEnabled = false
        /**
         * Current pen type; selects which width field, step size, width range and preview bitmaps
         * apply.
         */
        @JvmField
        var drawingMode: PenType = PenType.ballPen

        /**
         * ARGB colour; highlighter-family pens, masking included, keep its alpha as opacity, while
         * other types have it stripped with toOpaqueColor whenever it is applied or shown.
         */
        @JvmField
        var penColor = Color.WHITE

        /**
         * One-shot opacity percentage for the next refreshControls of a highlighter; -1 means
         * none, and refreshControls resets it to -1 after using it.
         */
        @JvmField
        var pendingOpacity = -1
        /**
         * LineStyle value, honoured only for the ball pen (see getLineStyle).
         */
        @JvmField
        var lineStyle = LineStyle.LINE.value

        /**
         * Stored widths per family, in the units shown in the width text; the seek bar works in
         * tenths of these, so 1.5 is progress 15.
         */
        @JvmField
        var ballPenWidth = 1.5f
        @JvmField
        var highlighterWidth = 5.0f
        @JvmField
        var maskingWidth = 15.0f

        /**
         * True for both highlighters and the masking pen; this groups masking with highlighters
         * for colour alpha and width step, while getStrokeWidth and setStrokeWidth still give
         * masking its own width field.
         */
        @JvmStatic
        fun isHighlighterMode(): Boolean {
            return drawingMode == PenType.highlighter || drawingMode == PenType.highlighter_squre || drawingMode == PenType.masking
        }

        /**
         * Steps the active family's width down by one getWidthStep, truncating to three decimal
         * places, and setStrokeWidth clamps at the range minimum. Moving the seek bar afterwards
         * can fire its change listener, which snaps the width to the step grid and applies it
         * before applyPenSettings runs here again.
         */
        @JvmStatic
        fun decreaseStrokeWidth(view: PenEditingLayout) {
            val step = getWidthStep()
            setStrokeWidth(((getStrokeWidth() - step + 0.005f) * 1000).toInt() / 1000.0f)
            view.strokeWidthText?.text = ViewMetrics.formatPx(getStrokeWidth())
            view.setStrokeWidthToSeekValue(getStrokeWidth())
            applyPenSettings()
        }

        /**
         * Adds one step with no rounding; setStrokeWidth clamps at the maximum, so a width of 19.8
         * with step 0.5 under a range maximum of 20 becomes 20.0.
         */
        @JvmStatic
        fun increaseStrokeWidth(view: PenEditingLayout) {
            val step = getWidthStep()
            setStrokeWidth(getStrokeWidth() + step)
            view.strokeWidthText?.text = ViewMetrics.formatPx(getStrokeWidth())
            view.setStrokeWidthToSeekValue(getStrokeWidth())
            applyPenSettings()
        }

        /**
         * Pushes the edited settings into the stored pen. Returns with no effect when no existing
         * pen is edited or PenManager.getPen yields null; the statics are first read into locals
         * so every write below uses one consistent set of values.
         */
        @JvmStatic
        fun applyPenSettings() {
            if (currentPenIndex < 0) return
            val actualColor = if (isHighlighterMode()) penColor else ViewMetrics.toOpaqueColor(penColor)
            val index = currentPenIndex
            val mode = drawingMode
            val width = getStrokeWidth()
            val straight = straightLineEnabled
            val style = getLineStyle()
            val pen = PenManager.getPen(index) ?: return
            pen.getType = mode
            pen.getWidth = width
            pen.getColor = actualColor
            pen.isStraightLine = straight
            pen.getDashType = style
            // PenManager's active tool fields are overwritten only when the edited pen is also the
            // selected one, so editing another saved pen leaves the current drawing tool
            // unchanged.
            if (index == PenManager.selectedIndex) {
                PenManager.toolMode = ToolMode.fromDrawingMode(mode)
                PenManager.lineStyle = style
                PenManager.strokeColor = actualColor
                PenManager.fillColor = 0
                PenManager.penWidth = width
                PenManager.fillEnabled = straight
            }
            // Listeners whose key no longer yields a referent are skipped; the rest are told which
            // pen index changed. Pens are saved on every call, including each seek-bar move.
            for ((key, listener) in PenManager.viewListeners) {
                if (key?.get() != null) {
                    listener?.onStrokeModeChanged(index)
                }
            }
            PenManager.savePens()
        }

        /**
         * Width change per plus or minus press, being the seek-bar step divided by 10: 0.1 for
         * every type in stylus mode, otherwise 0.5 for pens and 1.0 for highlighters and masking.
         */
        fun getWidthStep(): Float {
            return (if (drawingMode != PenType.highlighter && drawingMode != PenType.highlighter_squre && drawingMode != PenType.masking) {
                penWidthStep()
            } else {
                highlighterWidthStep()
            }).toFloat() / 10
        }

        /**
         * Dash and dot styles apply only to the ball pen; every other type is reported as a solid
         * line, whatever lineStyle holds.
         */
        fun getLineStyle(): Int {
            return if (drawingMode == PenType.ballPen) lineStyle else LineStyle.LINE.value
        }

        /**
         * Highlighters share one width field, masking has its own, and every other type uses
         * ballPenWidth.
         */
        fun getStrokeWidth(): Float {
            return when {
                drawingMode == PenType.highlighter || drawingMode == PenType.highlighter_squre -> highlighterWidth
                drawingMode == PenType.masking -> maskingWidth
                else -> ballPenWidth
            }
        }

        /**
         * Seek-bar step, in tenths, for highlighter-family widths: 1 in stylus mode, else 10,
         * which gives whole-unit widths.
         */
        fun highlighterWidthStep(): Int {
            if (ConfigManager.viewerSettings.isStylusMode()) {
                return 1
            }
            return 10
        }

        /**
         * Allowed width range: the lower bound follows the pen step (0.1 in stylus mode, else 0.5)
         * except for the types given a floor of 1.0, and the upper bound is 20 or 40.
         */
        fun getStrokeRange(mode: PenType): Pair<Float, Float> {
            val minimum = penWidthStep().toFloat() / 10
            // pen types at these enum positions allow widths up to 40
            return when (mode.ordinal) {
                4 -> Pair(minimum, 20.0f)
                1, 8, 6 -> Pair(1.0f, 40.0f)
                else -> Pair(minimum, 20.0f)
            }
        }

        /** The seek-bar steps under the names the colour editor reads them by. */
        fun getHighlighterStrokeStep(): Int = highlighterWidthStep()

        fun getPenStrokeStep(): Int = penWidthStep()

        /**
         * Seek-bar step, in tenths, for non-highlighter widths: 1 in stylus mode, else 5, which
         * gives half-unit widths.
         */
        fun penWidthStep(): Int {
            if (ConfigManager.viewerSettings.isStylusMode()) {
                return 1
            }
            return 5
        }

        /**
         * Clamps the value into getStrokeRange for the current type and stores it only in that
         * family's field; for a type with range 0.5..20, 0.2 is stored as 0.5 and 25 as 20. It
         * touches neither the UI nor the stored pen.
         */
        fun setStrokeWidth(value: Float) {
            val range = getStrokeRange(drawingMode)
            val isHighlighter = drawingMode == PenType.highlighter || drawingMode == PenType.highlighter_squre
            val minWidth = range.first
            val maxWidth = range.second
            if (isHighlighter) {
                highlighterWidth = minOf(maxWidth, maxOf(minWidth, value))
            } else if (drawingMode == PenType.masking) {
                maskingWidth = minOf(maxWidth, maxOf(minWidth, value))
            } else {
                ballPenWidth = minOf(maxWidth, maxOf(minWidth, value))
            }
        }
    }

    /**
     * View references bound in onFinishInflate; all are null before inflation, and any can stay
     * null if the layout lacks the id or holds a different view class, since lookups use as?
     * casts.
     */
    var strokeWidthText: TextView? = null
    var ballPenBtn: ImageButton? = null
    var vectorPenBtn: ImageButton? = null
    var highlighterBtn: ImageButton? = null
    var squareHighlighterBtn: ImageButton? = null
    var strokeWidthSeekBar: SeekBar? = null
    var straightLineSwitch: Switch? = null
    var opacitySeekBar: SeekBar? = null
    var opacityText: TextView? = null
    var strokePreviewCard: CardView? = null
    var previewColorView: ImageView? = null
    var opacityContainer: LinearLayout? = null
    var lineFeatureContainer: LinearLayout? = null
    var dashTypeContainer: ViewGroup? = null
    var solidLineBtn: ImageButton? = null
    var dashLineBtn: ImageButton? = null
    var dotLineBtn: ImageButton? = null
    var maskingBtn: ImageButton? = null
    var maskingHelpView: RelativeLayout? = null
    var colorPicker: ColorPickerLayout? = null
    var actionBtnContainer: View? = null
    var actionBtnText: TextView? = null
    var actionBtnIcon: ImageView? = null
    var vectorPenLockIcon: ImageView? = null
    var maskingLockIcon: ImageView? = null

    /**
     * Constructor used for inflation; nothing is set up here because the child views do not exist
     * until onFinishInflate.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

    }

    /**
     * Converts a width to seek-bar progress: tenths, truncated, then rounded to the nearest step
     * multiple. Outside stylus mode, a pen width of 1.7 gives 17, and 17/5 = 3.4 rounds to 3 for
     * progress 15; a highlighter width of 5.0 gives 50 and stays 50.
     */
    private fun setStrokeWidthToSeekValue(width: Float) {
        val scaledWidth = (width * 10).toInt().toFloat()
        val adjustedWidth = if (isHighlighterMode()) {
            highlighterWidthStep() * Math.round(scaledWidth / highlighterWidthStep())
        } else {
            penWidthStep() * Math.round(scaledWidth / penWidthStep())
        }
        // If this changes the progress, the stroke listener from onFinishInflate runs and writes
        // the snapped width back through setStrokeWidth and applyPenSettings.
        strokeWidthSeekBar?.setProgress(adjustedWidth)
    }

    /**
     * When an existing pen was edited and the colour picker reports a colour edit, the colour is
     * recorded in recent colours without its alpha; new pens are recorded in savePenAndClose
     * instead.
     */
    override fun onPopupClosed() {
        if (currentPenIndex != -1 && colorPicker?.editedColorFlag == true) {
            RecentColorStore.add2(ViewMetrics.toOpaqueColor(penColor))
        }
    }

    /**
     * Creates a new pen from the current statics. Both button listeners are detached first so a
     * second tap cannot add the pen twice.
     */
    fun savePenAndClose() {
        actionBtnContainer?.setOnClickListener(null)
        actionBtnText?.setOnClickListener(null)

        val width = getStrokeWidth()
        // Same colour rule as applyPenSettings: highlighter-family pens keep their alpha and the
        // others are made opaque.
        val color = if (isHighlighterMode()) penColor else ViewMetrics.toOpaqueColor(penColor)
        val straight = straightLineEnabled
        val style = getLineStyle()
        val currentTime = System.currentTimeMillis()
        PenManager.addPen(drawingMode, width, color, straight, style, currentTime, true, true, true)

        (parent as? PopupCallback)?.onSelect(null)

        // The opaque colour is recorded on every save, unlike onPopupClosed, which needs a colour
        // edit.
        RecentColorStore.add2(ViewMetrics.toOpaqueColor(penColor))
    }

    /**
     * Deletes the edited pen unless u_2.g is true, in which case the activity's premium feature
     * request runs with a no-op callback and nothing is removed; either way the popup is then
     * closed.
     */
    fun deletePen() {
        actionBtnContainer?.setOnClickListener(null)
        actionBtnText?.setOnClickListener(null)
        if (u_2.g) {
            val parentActivity = getContext() as? WritingViewActivity
            parentActivity?.requestPremiumFeature(NoOpCallback())
        } else {
            val index = currentPenIndex
            val penLength = PenManager.getPenCount()
            // An out-of-range index is refused, and the last remaining pen is never removed.
            if (index in 0..penLength - 1 && PenManager.getPenCount() > 1) {
                PenManager.getPens().removeAt(index)
                // If the deleted pen was selected, the previous one is selected, or index 0: with
                // 3 pens, deleting selected index 2 selects 1, and deleting selected index 0
                // selects the pen that moved into slot 0.
                if (PenManager.selectedIndex == index) {
                    PenManager.selectPen(maxOf(0, index - 1), false)
                }
                // Listeners are told the removed index before the list is saved.
                for ((key, listener) in PenManager.viewListeners) {
                    if (key?.get() != null) {
                        listener?.onPenSizeChanged(index)
                    }
                }
                PenManager.savePens()
            }
        }
        (parent as? PopupCallback)?.onSelect(null)
    }

    /**
     * Marks exactly one dash button as selected based on lineStyle; any unknown value falls back
     * to solid, the same as LINE.
     */
    fun updateLineStyleButtons() {
        if (lineStyle == LineStyle.LINE.value) {
            solidLineBtn?.setSelected(true)
            dashLineBtn?.setSelected(false)
            dotLineBtn?.setSelected(false)
        } else if (lineStyle == LineStyle.DASH.value) {
            solidLineBtn?.setSelected(false)
            dashLineBtn?.setSelected(true)
            dotLineBtn?.setSelected(false)
        } else if (lineStyle == LineStyle.DOT.value) {
            solidLineBtn?.setSelected(false)
            dashLineBtn?.setSelected(false)
            dotLineBtn?.setSelected(true)
        } else {
            solidLineBtn?.setSelected(true)
            dashLineBtn?.setSelected(false)
            dotLineBtn?.setSelected(false)
        }
    }

    /**
     * Bottom edge of the colour picker's visible rectangle in global coordinates, or 100 when the
     * picker was never bound.
     */
    fun getColorPickerLayoutBottom(): Float {
        if (colorPicker != null) {
            val colorPickerRect = Rect()
            colorPicker?.getGlobalVisibleRect(colorPickerRect)
            return colorPickerRect.bottom.toFloat()
        }
        return 100.0f
    }

    /**
     * Copies the statics into the width, opacity, straight-line and dash widgets, then into the
     * preview colour. Seek-bar min and max are set before progress because SeekBar clamps progress
     * to its current bounds, and a width range of 0.5..20 becomes 5..200.
     */
    fun refreshControls() {
        strokeWidthText?.text = ViewMetrics.formatPx(getStrokeWidth())
        val strokeRange = getStrokeRange(drawingMode)
        val strokeWidth = getStrokeWidth()
        val minWidth = strokeRange.first
        val maxWidth = strokeRange.second
        strokeWidthSeekBar?.setMin((minWidth * 10).toInt())
        strokeWidthSeekBar?.setMax((maxWidth * 10).toInt())
        setStrokeWidthToSeekValue(strokeWidth)
        // The straight-line switch is set for every type; the dash buttons are updated only for
        // the ball pen, and the opacity bar only for the two highlighters.
        when (drawingMode) {
            PenType.highlighter, PenType.highlighter_squre -> {
                straightLineSwitch?.setChecked(straightLineEnabled)
                val effectiveAlpha = ViewMetrics.getEffectiveAlpha(penColor)
                if (pendingOpacity == -1) {
                    // Opacity percent from alpha, rounded to nearest: alpha 128 gives 128*100/255
                    // = 50.2, plus 0.5, truncated to 50; the result is clamped to 10..100 like the
                    // seek bar.
                    val opacityPercentage = (effectiveAlpha * 100 / 255.0f + 0.5f).toInt()
                    val adjustedOpacity = maxOf(10, minOf(100, opacityPercentage))
                    opacityText?.text = ViewMetrics.formatPercent(adjustedOpacity)
                    opacitySeekBar?.setMin(10)
                    opacitySeekBar?.setMax(100)
                    // A changed progress fires the opacity listener, which rebuilds penColor's
                    // alpha from this percentage and reapplies the pen.
                    opacitySeekBar?.setProgress(adjustedOpacity)
                } else {
                    opacityText?.text = ViewMetrics.formatPercent(pendingOpacity)
                    val targetOpacity = pendingOpacity
                    opacitySeekBar?.setMin(10)
                    opacitySeekBar?.setMax(100)
                    opacitySeekBar?.setProgress(targetOpacity)
                    // Consumed here, so a later refresh goes back to deriving the percentage from
                    // the alpha.
                    pendingOpacity = -1
                }
            }
            PenType.ballPen -> {
                straightLineSwitch?.setChecked(straightLineEnabled)
                updateLineStyleButtons()
            }
            else -> {
                straightLineSwitch?.setChecked(straightLineEnabled)
            }
        }
        updatePreviewColor()
    }

    /**
     * Draws the selected-state image for the current pen type and moves that button into place.
     * All five buttons are first reset to their default images, so only the active type shows a
     * composed image.
     */
    fun updatePreviewBitmaps(lineStyleChanged: Boolean) {
        // A change made on the panel moves the buttons animated; a plain refresh places them.
        val animate = lineStyleChanged
        // Offset that non-selected buttons are moved to; the selected button goes to 0.
        val transLimitPoint = DrawingResources.penEditingUnselectingPos
        ballPenBtn?.setImageBitmap(DrawingResources.penBallpenUnselBitmap)
        vectorPenBtn?.setImageBitmap(DrawingResources.penVectorpenSelectedBitmap)
        highlighterBtn?.setImageBitmap(DrawingResources.penHighlightUnselBitmap)
        squareHighlighterBtn?.setImageBitmap(DrawingResources.penSquareHighlightUnselBitmap)
        maskingBtn?.setImageBitmap(DrawingResources.penMaskingUnselBitmap)

        // drawingMode.value is compared with each type's value to choose a bitmap set; the last
        // branch covers the ball pen and any type not matched earlier.
        val penTypeIndex = drawingMode.value
        val currentLineStyle = getLineStyle()
        var actualPenColor = penColor
        val straight = straightLineEnabled
        val paint = Paint()
        // only the masking pen lays its colour under the ruler and top image
        var colorBeforeTop = true
        paint.setAntiAlias(true)

        val mask: Bitmap?
        val bg: Bitmap?
        val top: Bitmap?
        val ruler: Bitmap?

        if (penTypeIndex == PenType.fountain.value) {
            // Each branch picks four bitmaps for one type: a mask marking where colour shows, a
            // small background, a top overlay and the shared ruler. Fountain and ball pen strip
            // alpha from the preview colour, while highlighters and masking keep it.
            mask = DrawingResources.penVectorpenMaskBitmap
            bg = DrawingResources.penVectorpenSmallBitmap
            top = DrawingResources.penVectorpenSelBitmap
            ruler = DrawingResources.penRulerBitmap
            actualPenColor = ViewMetrics.toOpaqueColor(actualPenColor)
            colorBeforeTop = false
        } else if (penTypeIndex == PenType.highlighter.value) {
            mask = DrawingResources.penHighlightMaskBitmap
            bg = DrawingResources.penHighlightSmallBitmap
            top = DrawingResources.penHighlightSelBitmap
            ruler = DrawingResources.penRulerBitmap
            colorBeforeTop = false
        } else if (penTypeIndex == PenType.highlighter_squre.value) {
            mask = DrawingResources.penSquareHighlightMaskBitmap
            bg = DrawingResources.penSquareSmallBitmap
            top = DrawingResources.penSquareHighlightSelBitmap
            ruler = DrawingResources.penRulerBitmap
            colorBeforeTop = false
        } else if (penTypeIndex == PenType.masking.value) {
            mask = DrawingResources.penMaskingMaskBitmap
            bg = DrawingResources.penMaskingSmallBitmap
            top = DrawingResources.penMaskingSelBitmap
            ruler = DrawingResources.penRulerBitmap
        } else {
            // The ball pen uses its base mask, with the dash or dot mask drawn over it into a new
            // bitmap when that style is active; solid lines use the base mask alone.
            bg = DrawingResources.penBallpenSmallBitmap
            top = DrawingResources.penBallpenSelBitmap
            ruler = DrawingResources.penRulerBitmap
            actualPenColor = ViewMetrics.toOpaqueColor(actualPenColor)

            val typeMask = when (currentLineStyle) {
                LineStyle.DASH.value -> DrawingResources.penDashLineMaskBitmap
                LineStyle.DOT.value -> DrawingResources.penDotLineMaskBitmap
                else -> null
            }

            val baseMask = DrawingResources.penBallpenMaskBitmap
            if (baseMask != null && typeMask != null) {
                // A new ARGB bitmap of the base mask's size; both masks are drawn at the origin
                // with default blending, so their covered areas combine.
                val combinedMask = Bitmap.createBitmap(baseMask.width, baseMask.height, Bitmap.Config.ARGB_8888)
                mask = combinedMask
                try {
                    val canvas = Canvas(combinedMask)
                    canvas.drawBitmap(baseMask, 0.0f, 0.0f, paint)
                    canvas.drawBitmap(typeMask, 0.0f, 0.0f, paint)
                } catch (e: Exception) {
                }
            } else {
                mask = baseMask
            }
            colorBeforeTop = false
        }

        var resultBitmap: Bitmap? = null
        // If any of the four bitmaps is missing, nothing is composed and the selected button falls
        // back to the ball-pen unselected bitmap.
        if (mask != null && bg != null && top != null && ruler != null) {
            // The canvas takes the mask's size; the background is drawn at its own size and every
            // other layer at the origin.
            val composedBitmap = Bitmap.createBitmap(mask.width, mask.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(composedBitmap)

            // Masking order is background, colour, optional ruler, then top, so the top image
            // covers the colour.
            if (colorBeforeTop) {
                canvas.drawBitmap(bg, Rect(0, 0, bg.width, bg.height),
                    RectF(0.0f, 0.0f, bg.width.toFloat(), bg.height.toFloat()), paint)
                // The colour layer is a full fill cut to the mask with DST_IN, which keeps the
                // fill only where the mask has alpha.
                val fillBitmap = Bitmap.createBitmap(mask.width, mask.height, Bitmap.Config.ARGB_8888)
                Canvas(fillBitmap).drawColor(actualPenColor)
                val colorStrokeBitmap = Bitmap.createBitmap(mask.width, mask.height, Bitmap.Config.ARGB_8888)
                val strokeCanvas = Canvas(colorStrokeBitmap)
                strokeCanvas.drawColor(actualPenColor)
                strokeCanvas.drawBitmap(fillBitmap, 0.0f, 0.0f, paint)
                paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_IN))
                strokeCanvas.drawBitmap(mask, 0.0f, 0.0f, paint)
                paint.setXfermode(null)
                canvas.drawBitmap(colorStrokeBitmap, 0.0f, 0.0f, paint)
                if (straight) {
                    // The ruler is drawn onto a copy of the mask with SRC_OUT, leaving ruler
                    // pixels only outside the mask's shape, so the ruler never covers the coloured
                    // area.
                    val rulerMask = Bitmap.createBitmap(fillBitmap.width, fillBitmap.height, Bitmap.Config.ARGB_8888)
                    val rulerCanvas = Canvas(rulerMask)
                    val rulerPaint = Paint()
                    rulerPaint.setAntiAlias(true)
                    rulerCanvas.drawBitmap(mask, 0.0f, 0.0f, rulerPaint)
                    rulerPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_OUT))
                    rulerCanvas.drawBitmap(ruler, 0.0f, 0.0f, rulerPaint)
                    rulerPaint.setXfermode(null)
                    canvas.drawBitmap(rulerMask, 0.0f, 0.0f, paint)
                }
                canvas.drawBitmap(top, 0.0f, 0.0f, paint)
            } else {
                // Other types use background, optional ruler and top, with the masked colour drawn
                // last so that it sits above the top image.
                canvas.drawBitmap(bg, Rect(0, 0, bg.width, bg.height),
                    RectF(0.0f, 0.0f, bg.width.toFloat(), bg.height.toFloat()), paint)
                if (straight) {
                    canvas.drawBitmap(ruler, 0.0f, 0.0f, paint)
                }
                canvas.drawBitmap(top, 0.0f, 0.0f, paint)
                val fillBitmap = Bitmap.createBitmap(mask.width, mask.height, Bitmap.Config.ARGB_8888)
                Canvas(fillBitmap).drawColor(actualPenColor)
                val colorStrokeBitmap = Bitmap.createBitmap(mask.width, mask.height, Bitmap.Config.ARGB_8888)
                val strokeCanvas = Canvas(colorStrokeBitmap)
                strokeCanvas.drawColor(actualPenColor)
                strokeCanvas.drawBitmap(fillBitmap, 0.0f, 0.0f, paint)
                paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_IN))
                strokeCanvas.drawBitmap(mask, 0.0f, 0.0f, paint)
                paint.setXfermode(null)
                canvas.drawBitmap(colorStrokeBitmap, 0.0f, 0.0f, paint)
            }
            resultBitmap = composedBitmap
        }

        // Per-type visibility: the opacity row shows only for the two highlighters, the dash row
        // only in the last branch (ball pen and any unmatched type), and the masking help only for
        // masking.
        val bitmapToUse = resultBitmap ?: DrawingResources.penBallpenUnselBitmap
        when (drawingMode) {
            PenType.highlighter -> {
                highlighterBtn?.setImageBitmap(bitmapToUse)
                opacityContainer?.visibility = View.VISIBLE
                lineFeatureContainer?.visibility = View.VISIBLE
                dashTypeContainer?.visibility = View.GONE
                maskingHelpView?.visibility = View.GONE
                if (animate) {
                    // The animated path moves each button's translationY over 200 ms; the plain
                    // path sets each button's Y position directly.
                    ObjectAnimator.ofFloat(ballPenBtn!!, "translationY", transLimitPoint).setDuration(200L).start()
                    ObjectAnimator.ofFloat(highlighterBtn!!, "translationY", 0.0f).setDuration(200L).start()
                    ObjectAnimator.ofFloat(squareHighlighterBtn!!, "translationY", transLimitPoint).setDuration(200L).start()
                    ObjectAnimator.ofFloat(vectorPenBtn!!, "translationY", transLimitPoint).setDuration(200L).start()
                    val animator = ObjectAnimator.ofFloat(maskingBtn!!, "translationY", transLimitPoint)
                    animator.setDuration(200L)
                    animator.start()
                } else {
                    ballPenBtn?.setY(transLimitPoint)
                    highlighterBtn?.setY(0.0f)
                    squareHighlighterBtn?.setY(transLimitPoint)
                    vectorPenBtn?.setY(transLimitPoint)
                    maskingBtn?.setY(transLimitPoint)
                }
            }
            PenType.highlighter_squre -> {
                squareHighlighterBtn?.setImageBitmap(bitmapToUse)
                opacityContainer?.visibility = View.VISIBLE
                lineFeatureContainer?.visibility = View.VISIBLE
                dashTypeContainer?.visibility = View.GONE
                maskingHelpView?.visibility = View.GONE
                if (animate) {
                    ObjectAnimator.ofFloat(ballPenBtn!!, "translationY", transLimitPoint).setDuration(200L).start()
                    ObjectAnimator.ofFloat(highlighterBtn!!, "translationY", transLimitPoint).setDuration(200L).start()
                    ObjectAnimator.ofFloat(squareHighlighterBtn!!, "translationY", 0.0f).setDuration(200L).start()
                    ObjectAnimator.ofFloat(vectorPenBtn!!, "translationY", transLimitPoint).setDuration(200L).start()
                    val animator = ObjectAnimator.ofFloat(maskingBtn!!, "translationY", transLimitPoint)
                    animator.setDuration(200L)
                    animator.start()
                } else {
                    ballPenBtn?.setY(transLimitPoint)
                    highlighterBtn?.setY(transLimitPoint)
                    squareHighlighterBtn?.setY(0.0f)
                    vectorPenBtn?.setY(transLimitPoint)
                    maskingBtn?.setY(transLimitPoint)
                }
            }
            PenType.fountain -> {
                vectorPenBtn?.setImageBitmap(bitmapToUse)
                opacityContainer?.visibility = View.GONE
                lineFeatureContainer?.visibility = View.VISIBLE
                dashTypeContainer?.visibility = View.GONE
                maskingHelpView?.visibility = View.GONE
                if (animate) {
                    ObjectAnimator.ofFloat(ballPenBtn!!, "translationY", transLimitPoint).setDuration(200L).start()
                    ObjectAnimator.ofFloat(highlighterBtn!!, "translationY", transLimitPoint).setDuration(200L).start()
                    ObjectAnimator.ofFloat(squareHighlighterBtn!!, "translationY", transLimitPoint).setDuration(200L).start()
                    ObjectAnimator.ofFloat(vectorPenBtn!!, "translationY", 0.0f).setDuration(200L).start()
                    val animator = ObjectAnimator.ofFloat(maskingBtn!!, "translationY", transLimitPoint)
                    animator.setDuration(200L)
                    animator.start()
                } else {
                    ballPenBtn?.setY(transLimitPoint)
                    highlighterBtn?.setY(transLimitPoint)
                    squareHighlighterBtn?.setY(transLimitPoint)
                    vectorPenBtn?.setY(0.0f)
                    maskingBtn?.setY(transLimitPoint)
                }
            }
            PenType.masking -> {
                maskingBtn?.setImageBitmap(bitmapToUse)
                opacityContainer?.visibility = View.GONE
                lineFeatureContainer?.visibility = View.VISIBLE
                dashTypeContainer?.visibility = View.GONE
                // Masking help stays visible until the shownMaskingHelp preference in
                // flexcilsettings holds a positive value; an absent or zero value shows it.
                val prefs: SharedPreferences? = getContext().getSharedPreferences("flexcilsettings", Context.MODE_PRIVATE)
                val shownTime = prefs?.getLong("shownMaskingHelp", 0L) ?: 0L
                if (shownTime > 0L) {
                    maskingHelpView?.visibility = View.GONE
                } else {
                    maskingHelpView?.visibility = View.VISIBLE
                }
                if (animate) {
                    ObjectAnimator.ofFloat(ballPenBtn!!, "translationY", transLimitPoint).setDuration(200L).start()
                    ObjectAnimator.ofFloat(highlighterBtn!!, "translationY", transLimitPoint).setDuration(200L).start()
                    ObjectAnimator.ofFloat(squareHighlighterBtn!!, "translationY", transLimitPoint).setDuration(200L).start()
                    ObjectAnimator.ofFloat(vectorPenBtn!!, "translationY", transLimitPoint).setDuration(200L).start()
                    val animator = ObjectAnimator.ofFloat(maskingBtn!!, "translationY", 0.0f)
                    animator.setDuration(200L)
                    animator.start()
                } else {
                    ballPenBtn?.setY(transLimitPoint)
                    highlighterBtn?.setY(transLimitPoint)
                    squareHighlighterBtn?.setY(transLimitPoint)
                    vectorPenBtn?.setY(transLimitPoint)
                    maskingBtn?.setY(0.0f)
                }
            }
            else -> {
                ballPenBtn?.setImageBitmap(bitmapToUse)
                opacityContainer?.visibility = View.GONE
                lineFeatureContainer?.visibility = View.VISIBLE
                dashTypeContainer?.visibility = View.VISIBLE
                maskingHelpView?.visibility = View.GONE
                if (animate) {
                    ObjectAnimator.ofFloat(ballPenBtn!!, "translationY", 0.0f).setDuration(200L).start()
                    ObjectAnimator.ofFloat(highlighterBtn!!, "translationY", transLimitPoint).setDuration(200L).start()
                    ObjectAnimator.ofFloat(squareHighlighterBtn!!, "translationY", transLimitPoint).setDuration(200L).start()
                    ObjectAnimator.ofFloat(vectorPenBtn!!, "translationY", transLimitPoint).setDuration(200L).start()
                    val animator = ObjectAnimator.ofFloat(maskingBtn!!, "translationY", transLimitPoint)
                    animator.setDuration(200L)
                    animator.start()
                } else {
                    ballPenBtn?.setY(0.0f)
                    highlighterBtn?.setY(transLimitPoint)
                    squareHighlighterBtn?.setY(transLimitPoint)
                    vectorPenBtn?.setY(transLimitPoint)
                    maskingBtn?.setY(transLimitPoint)
                }
            }
        }
    }

    /**
     * Highlighters show the ARGB colour, alpha included, behind the highlight preview image; other
     * types show the opaque colour with no image. The swatch card is made square at width times
     * density pixels, so 1.5 at density 2.0 gives 3 px.
     */
    fun updatePreviewColor() {
        when (drawingMode) {
            PenType.highlighter, PenType.highlighter_squre -> {
                previewColorView?.setImageBitmap(DrawingResources.penHighlightPreviewBitmap)
                previewColorView?.setBackgroundColor(penColor)
            }
            else -> {
                previewColorView?.setBackgroundColor(ViewMetrics.toOpaqueColor(penColor))
                previewColorView?.setImageBitmap(null)
            }
        }
        val previewSize = (getStrokeWidth() * ViewMetrics.density).toInt()
        strokePreviewCard?.layoutParams?.let { it.width = previewSize }
        strokePreviewCard?.layoutParams?.let { it.height = previewSize }
        strokePreviewCard?.requestLayout()
    }

    /**
     * Shows the disconnect-stylus row while a stylus is connected; otherwise hides it, either at
     * once or by animating its height from the current value to 0 over 250 ms, after which
     * CollapseAnimatorListener sets GONE. Does nothing if the row is not found as a ViewGroup.
     */
    fun updateStylusDisconnectView(animate: Boolean) {
        val connected = ConfigManager.viewerSettings.isStylusConnected()
        val disconnectContainer = findViewById<View>(R.id.id_action_disconnect_stylus) as? ViewGroup ?: return
        if (connected) {
            disconnectContainer.visibility = View.VISIBLE
            return
        }
        if (animate) {
            val layoutParams = disconnectContainer.getLayoutParams()
            if (layoutParams != null) {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            val animator = ValueAnimator.ofInt(disconnectContainer.height, 0)
            animator.addUpdateListener(ViewAnimationUpdater(2, disconnectContainer))
            animator.addListener(CollapseAnimatorListener(disconnectContainer))
            animator.setDuration(250L)
            animator.start()
        } else {
            disconnectContainer.visibility = View.GONE
        }
    }

    /**
     * When u_2.g is true, dims the action button with the dimmedFreeVersionLightDrawable
     * foreground and shows its lock image and the fountain and masking lock icons; otherwise
     * clears them. The straight-line and dash lock images are hidden in both cases.
     */
    fun updateLockViews() {
        val actionLockImage = findViewById<View>(R.id.id_action_btn_lock)
        val strokeLockImage = findViewById<View>(R.id.id_straightline_lock)
        val dashLockImage = findViewById<View>(R.id.id_dashtype_lock)
        if (u_2.g) {
            actionBtnContainer?.setForeground(DrawingResources.dimmedFreeVersionLightDrawable)
            actionLockImage?.setVisibility(View.VISIBLE)
            vectorPenLockIcon?.setVisibility(View.VISIBLE)
            maskingLockIcon?.setVisibility(View.VISIBLE)
        } else {
            actionBtnContainer?.setForeground(null)
            actionLockImage?.setVisibility(View.GONE)
            vectorPenLockIcon?.setVisibility(View.GONE)
            maskingLockIcon?.setVisibility(View.GONE)
        }
        strokeLockImage?.setVisibility(View.GONE)
        dashLockImage?.setVisibility(View.GONE)
    }

    /**
     * Binds every child view and installs the listeners, then syncs the UI from the statics;
     * because this runs right after inflation, the statics must already describe the pen to edit.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        ballPenBtn = findViewById<View>(R.id.id_pentype_ballpen_btn) as? ImageButton
        ballPenBtn?.setOnClickListener(PenToolClickListener(this, 0))
        vectorPenBtn = findViewById<View>(R.id.id_pentype_vector_btn) as? ImageButton
        vectorPenLockIcon = findViewById<View>(R.id.id_pentype_vector_btn_lock) as? ImageView
        vectorPenBtn?.setOnClickListener(PenFountainClickListener(this, 2))
        highlighterBtn = findViewById<View>(R.id.id_pentype_highlighter_btn) as? ImageButton
        highlighterBtn?.setOnClickListener(PenToolClickListener(this, 2))
        squareHighlighterBtn = findViewById<View>(R.id.id_pentype_squrehighlighter_btn) as? ImageButton
        squareHighlighterBtn?.setOnClickListener(PenStyleClickListener(this, 1))
        maskingBtn = findViewById<View>(R.id.id_pentype_maskingpen_btn) as? ImageButton
        maskingLockIcon = findViewById<View>(R.id.id_pentype_masking_btn_lock) as? ImageView
        maskingBtn?.setOnClickListener(PenOptionClickListener(this, 2))
        strokeWidthText = findViewById<View>(R.id.id_stroke_width_textview) as? TextView
        strokeWidthSeekBar = findViewById<View>(R.id.id_stroke_width_seekbar) as? SeekBar
        strokeWidthSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Converts progress to width by snapping to step multiples, dividing by 10 and
                // clamping to the range: outside stylus mode, pen progress 17 snaps to 15 (width
                // 1.5) and highlighter progress 47 snaps to 50 (width 5.0). It also runs for
                // programmatic setProgress calls, since fromUser is not checked.
                val range = getStrokeRange(drawingMode)
                val minWidth = range.first
                val maxWidth = range.second
                val actualProgress = if (isHighlighterMode()) {
                    highlighterWidthStep() * Math.round(progress.toFloat() / highlighterWidthStep())
                } else {
                    penWidthStep() * Math.round(progress.toFloat() / penWidthStep())
                }
                setStrokeWidth(minOf(maxWidth, maxOf(minWidth, actualProgress.toFloat() / 10)))
                strokeWidthText?.text = ViewMetrics.formatPx(getStrokeWidth())
                applyPenSettings()
                updatePreviewColor()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        maskingHelpView = findViewById<View>(R.id.id_masking_help) as? RelativeLayout
        val maskingHelpCloseBtn = findViewById<View>(R.id.id_masking_help_close) as? ImageButton
        maskingHelpCloseBtn?.setOnClickListener(PenFountainClickListener(this, 3))

        opacityContainer = findViewById<View>(R.id.id_opacity_container) as? LinearLayout
        opacityText = findViewById<View>(R.id.id_opacity_textview) as? TextView
        opacitySeekBar = findViewById<View>(R.id.id_opacity_seekbar) as? SeekBar
        // The 10..100 range is set before the listener is attached, so these calls cannot trigger
        // it.
        opacitySeekBar?.setMin(10)
        opacitySeekBar?.setMax(100)
        opacitySeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Percent to alpha, truncated, keeping RGB: 50 gives 127.5, stored as 127; the
                // label then recomputes the percent from that alpha, and 127 gives 50.
                val alphaValue = (progress * 255 / 100.0f).toInt()
                val red = Color.red(penColor)
                val green = Color.green(penColor)
                val blue = Color.blue(penColor)
                penColor = Color.argb(alphaValue, red, green, blue)
                val opacityPercentage = (alphaValue * 100 / 255.0f + 0.5f).toInt()
                val adjustedOpacity = maxOf(10, minOf(100, opacityPercentage))
                opacityText?.text = ViewMetrics.formatPercent(adjustedOpacity)
                applyPenSettings()
                // The preview bitmaps are redrawn without animation, then the preview swatch.
                updatePreviewBitmaps(false)
                updatePreviewColor()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        strokePreviewCard = findViewById<View>(R.id.id_stroke_preview) as? CardView
        previewColorView = findViewById<View>(R.id.id_preview_color) as? ImageView
        lineFeatureContainer = findViewById<View>(R.id.id_linefeature_container) as? LinearLayout
        dashTypeContainer = findViewById<View>(R.id.id_dashtype_container) as? ViewGroup
        solidLineBtn = findViewById<View>(R.id.id_dashtype_linebtn) as? ImageButton
        solidLineBtn?.setOnClickListener(PenToolClickListener(this, 3))
        dashLineBtn = findViewById<View>(R.id.id_dashtype_dashbtn) as? ImageButton
        dashLineBtn?.setOnClickListener(PenStyleClickListener(this, 2))
        dotLineBtn = findViewById<View>(R.id.id_dashtype_dotbtn) as? ImageButton
        dotLineBtn?.setOnClickListener(PenOptionClickListener(this, 3))
        straightLineSwitch = findViewById<View>(R.id.id_straightline_switch) as? Switch
        straightLineSwitch?.setOnTouchListener(PenTouchListener())
        straightLineSwitch?.setOnCheckedChangeListener(PenSwitchListener(this, 0))
        colorPicker = findViewById<View>(R.id.id_pen_editing_color_picker) as? ColorPickerLayout
        // The picker starts at the colour with its alpha removed.
        colorPicker?.setSelectedColor(ViewMetrics.toOpaqueColor(penColor))
        colorPicker?.setColorPickerListener(object : ColorCallback {
            override fun accept(color: Int) {
                // Keeps the current alpha and takes only RGB from the picked colour, so a
                // highlighter's opacity survives a colour change.
                val alphaValue = Color.alpha(penColor)
                val red = Color.red(color)
                val green = Color.green(color)
                val blue = Color.blue(color)
                penColor = Color.argb(alphaValue, red, green, blue)
                applyPenSettings()
                updatePreviewColor()
                updatePreviewBitmaps(false)
            }
        })
        (findViewById<View>(R.id.id_stroke_minus_btn) as? ImageButton)?.setOnClickListener(PenOptionClickListener(this, 0))
        (findViewById<View>(R.id.id_stroke_plus_btn) as? ImageButton)?.setOnClickListener(PenFountainClickListener(this, 0))
        // When the index names an existing pen, the action button becomes the delete button;
        // otherwise it is the add button, each with its own icon, text, colour, background and
        // listeners.
        actionBtnContainer = findViewById<View>(R.id.id_action_btn_container)
        actionBtnText = findViewById<View>(R.id.id_action_btn) as? TextView
        actionBtnIcon = findViewById<View>(R.id.id_action_btn_img) as? ImageView
        val activeIndex = currentPenIndex
        if (activeIndex >= 0 && activeIndex < PenManager.getPenCount()) {
            actionBtnIcon?.setImageResource(R.mipmap.ic_pen_delete)
            actionBtnText?.setText(getContext().getText(R.string.delete))
            actionBtnText?.setTextColor(getContext().getResources().getColor(R.color.color_penedit_delete, null))
            actionBtnContainer?.setBackgroundResource(R.drawable.bg_btn_pen_delete)
            actionBtnText?.setOnClickListener(PenToolClickListener(this, 1))
            actionBtnContainer?.setOnClickListener(PenStyleClickListener(this, 0))
        } else {
            actionBtnIcon?.setImageResource(R.drawable.ic_pen_add)
            actionBtnText?.setText(getContext().getText(R.string.add))
            actionBtnText?.setTextColor(getContext().getResources().getColor(R.color.color_penedit_add, null))
            actionBtnContainer?.setBackgroundResource(R.drawable.bg_btn_pen_add)
            actionBtnText?.setOnClickListener(PenOptionClickListener(this, 1))
            actionBtnContainer?.setOnClickListener(PenFountainClickListener(this, 1))
        }
        // The disconnect row and its button both route through this single UiStepRunnable
        // instance.
        val unlockListener = UiStepRunnable(18, this)
        (findViewById<View>(R.id.id_action_disconnect_stylus) as? ViewGroup)?.setOnClickListener(TargetClickListener(16, unlockListener))
        (findViewById<View>(R.id.id_action_disconnect_stylus_btn) as? Button)?.setOnClickListener(ViewClickDispatcher(19, unlockListener))
        // Initial sync order is stylus row, lock state, preview images without animation, then
        // controls; refreshControls runs last, and its setProgress calls can fire the seek-bar
        // listeners installed above.
        updateStylusDisconnectView(false)
        updateLockViews()
        updatePreviewBitmaps(false)
        refreshControls()
    }
}
