/*
 * A shape color edit popup that looks up its child views once inflation finishes, wires them to
 * click listeners, and fills them with colors from ColorPresetStore. onFinishInflate has to run
 * before the other methods, because until then every view field is null and their safe calls do
 * nothing. setPresetPopupLayout then switches between two modes. Preset mode shows two sorted
 * preset color dots. Recent mode shows two recent colors, seeding default recent colors first if
 * the store is empty. CurveToggleHandler reads lineCurveBtn from this layout to change its icon.
 */
package com.belvirix.flexcilnote.writingView.writingContent.popupmenu

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import app.colorpicker.ColorPresetStore
import app.colorpicker.ShapeColor
import app.colorpicker.ShapeColorPreset
import app.control.DrawingResources
import app.popup.ColorComparator
import app.popup.PopupShapeColorDefaultClickListener
import app.popup.PopupShapeColorPresetClickListener
import app.popup.PopupShapeColorTitleClickListener
import app.template.ViewClickDispatcher
import util.ListSorter
import util.ListUtils
import com.belvirix.flexcilnote.edu.R

class PopupShapeColorEditMenuLayout(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    /**
     * Assigned in onFinishInflate; CurveToggleHandler reads it to swap the icon after a toggle.
     */
    var lineCurveBtn: ImageButton? = null

    /** The object menu reaches the line/curve button by this name. */
    @JvmName("lineCurveButton")
    fun getLineCurveBtn(): ImageButton? = lineCurveBtn

    var presetContainer: LinearLayout? = null
    var recentContainer: LinearLayout? = null
    var presetBtn1: ImageView? = null
    var presetBtn2: ImageView? = null
    var recentColorBtn1: ImageButton? = null
    var recentColorBtn2: ImageButton? = null

    /**
     * Replaced by a new list on each preset-mode call, so sorting it does not reorder the store's
     * own list.
     */
    var presetColors: ArrayList<ShapeColorPreset> = ArrayList()
    var recentColors: ArrayList<ShapeColor> = ArrayList()

    interface ActionListener {
        // on toggle line/curve
        fun onCurveToggled(toggleHandler: CurveToggleHandler)

        // on change color
        fun onColorSelected(target_color: Int, strokeColor: Int?)

        // on change shape rect
        fun onRectChanged(rect: Rect)
    }
    var actionListener: ActionListener? = null

    init {
        val presets = arrayListOf(
            Color.argb(0xff, 250, 100, 0),
            Color.argb(0xff, 0, 0, 0),
            Color.argb(0xff, 50, 197, 255),
            Color.argb(0xff, 68, 215, 182),
            Color.argb(0xff, 0, 145, 225)
        )
    }

    companion object {
        /**
         * Index passed to the listeners of the line/curve button and the preset containers. The
         * recent buttons pass 1 instead, so a listener class shared by two buttons can tell them
         * apart.
         */
        const val DEFAULT_INDEX: Int = 0
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Each view is found by id and cast with as?, so a missing view or a view of another type
        // leaves the field null instead of throwing.
        presetBtn1 = findViewById<View>(R.id.id_preset_btn1) as? ImageView
        presetBtn2 = findViewById<View>(R.id.id_preset_btn2) as? ImageView

        presetContainer = findViewById<View>(R.id.id_popup_preset_container) as? LinearLayout
        lineCurveBtn = findViewById<View>(R.id.id_change_shape_line_curve) as? ImageButton
        lineCurveBtn?.setOnClickListener(
            PopupShapeColorDefaultClickListener(
                this, DEFAULT_INDEX
            )
        )

        // preset colors
        val container2 = findViewById<View>(R.id.id_popup_preset_color_container) as? FrameLayout
        // The preset color container and its title container both use index 0 but get different
        // listener classes.
        container2?.setOnClickListener(
            PopupShapeColorPresetClickListener(
                this, DEFAULT_INDEX
            )
        )
        val container2_title = findViewById<View>(R.id.id_popup_preset_color_container2) as? FrameLayout
        container2_title?.setOnClickListener(
            PopupShapeColorTitleClickListener(
                this, DEFAULT_INDEX
            )
        )

        // more colors btn
        penColorMoreBtn = findViewById<View>(R.id.id_pen_color_more) as? ImageButton
        // penColorMoreBtn is declared further down. Its null initializer runs during construction,
        // before inflation finishes, so this assignment is not overwritten.
        penColorMoreBtn?.setOnClickListener(
            ViewClickDispatcher(
                12,
                this
            )
        )

        recentContainer = findViewById<View>(R.id.id_popup_recent_container) as? LinearLayout
        recentColorBtn1 = findViewById<View>(R.id.id_recent_colorbtn1) as? ImageButton
        recentColorBtn2 = findViewById<View>(R.id.id_recent_colorbtn2) as? ImageButton
        // Recent button 1 reuses the default listener and recent button 2 the preset listener,
        // both with index 1.
        recentColorBtn1?.setOnClickListener(
            PopupShapeColorDefaultClickListener(
                this, 1
            )
        )
        recentColorBtn2?.setOnClickListener(
            PopupShapeColorPresetClickListener(
                this, 1
            )
        )
    }

    var penColorMoreBtn: ImageButton? = null

    /**
     * Shows one container and hides the other with GONE, then refreshes the images for the chosen
     * mode. Call it after inflation.
     */
    fun setPresetPopupLayout(isPresetPopup: Boolean) {
        if (isPresetPopup) {
            presetContainer?.visibility = View.VISIBLE
            recentContainer?.visibility = View.GONE

            presetColors = ArrayList(ColorPresetStore.getPresetColors())
            // Sorting with ColorComparator only happens when there are two or more presets.
            if (presetColors.size > 1) {
            ListSorter.sortWith(presetColors, ColorComparator())
            }
            // With fewer than two presets, for example when the store returns a single entry, the
            // two dots keep whatever images they already had.
            if (presetColors.size >= 2) {
                DrawingResources.apply {
                    val maskDrawable = penBallpenMaskDrawableBitmap

                    setColorDotImage(presetBtn1, presetColors[0].strokeColor, presetColors[0].fillColor, true) // preset 1&2
                    setColorDotImage(presetBtn2, presetColors[1].strokeColor, presetColors[1].fillColor, true) // preset 1&2

                }

            }
        } else {
            presetContainer?.visibility = View.GONE
            recentContainer?.visibility = View.VISIBLE

            // recent colors
            if (ColorPresetStore.recentColors.isEmpty()) {
                ColorPresetStore.addDefaultRecentColors()
            }

            recentColors = ArrayList(ColorPresetStore.recentColors)

            DrawingResources.apply {
                val maskDrawable = penBallpenMaskDrawableBitmap
                val defaultRecentColor = 0xffE02020.toInt()
                // A null from getOrNull for an index falls back to a fixed color. For example,
                // with one recent color, rcolor1 is that color and rcolor2 uses the second
                // constant.
                val rcolor1 = ListUtils.getOrNull(0, recentColors)?.color ?: defaultRecentColor
                val rcolor2 = ListUtils.getOrNull(1, recentColors)?.color ?: 0xfffa6400.toInt()

                // createEditMenuIcon may return null, and then the button keeps its previous
                // image.
                createEditMenuIcon(rcolor1)?.also { bitmap ->
                    recentColorBtn1?.setImageBitmap(bitmap)
                }
                createEditMenuIcon(rcolor2)?.also { bitmap ->
                    recentColorBtn2?.setImageBitmap(bitmap)
                }
            }
        }
    }

    /**
     * Both recent buttons are hidden with GONE, so they take up no layout space while hidden.
     */
    fun setRecentColorsVisible(visible: Boolean) {
        if (visible) {
            recentColorBtn1?.visibility = View.VISIBLE
            recentColorBtn2?.visibility = View.VISIBLE
        } else {
            recentColorBtn1?.visibility = View.GONE
            recentColorBtn2?.visibility = View.GONE
        }
    }
}
