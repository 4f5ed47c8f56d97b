/*
 * Hosts a 12-column colour grid that edits either a shape's stroke or its fill, chosen by this
 * view's own id. onFinishInflate finds the child views and builds a DualColorAccessor that stores
 * the chosen stroke and fill colours in this view. onAttachedToWindow then wraps that accessor in
 * a ColorPickerAdapter, so inflation must come before attach. Each non-null colour the grid sets
 * is passed on to the ColorSwatchListener. Callers mark the current fill through
 * setAdapterSelectedColor once the adapter exists.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.colorpicker

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.colorpicker.ColorPalette
import app.colorpicker.ColorPickerAdapter
import app.colorpicker.ColorSwatchListener
import app.colorpicker.DualColorAccessor
import app.colorpicker.ShapeColorTarget
import com.belvirix.flexcilnote.edu.R

class ShapeColorPickerLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var colorAdapter: ColorPickerAdapter? = null

    var selectedStrokeColor : Int? = null
    var selectedFillColor : Int? = null

    val strokeTitle: String = context.resources.getString(R.string.color_picker_title_stroke)

    private val recentTitle: String = context.resources.getString(R.string.fill_color_picker_title_recent)

    private var recentColorList: RecyclerView? = null
    private var recentColorTitle: TextView? = null

    /** Title above the colours: the stroke or the fill title. */
    var titleTextView: TextView? = null

    val fillTitle: String = context.resources.getString(R.string.color_picker_title_fill)

    var colorListener : DualColorAccessor? = null
    var colorPickerListener : ColorSwatchListener? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Only the fill picker id selects SHAPE_FILL; any other id, including no id, makes this a
        // stroke picker.
        val target = if (this.id == R.id.id_figure_editing_fill_color_picker) {
            ShapeColorTarget.SHAPE_FILL
        } else {
            ShapeColorTarget.SHAPE_STROKE
        }

        val layoutManager = GridLayoutManager(context, 12)
        this.recentColorList?.layoutManager = layoutManager
        // Every attach builds a new adapter, so any selection held by the previous one is lost.
        // colorListener is null here unless onFinishInflate ran first.
        this.colorAdapter = ColorPickerAdapter(context, layoutManager, ColorPalette(), target)
        this.colorAdapter?.listener = colorListener
        this.recentColorList?.setAdapter(this.colorAdapter)
    }

    /**
     * Renamed on the JVM because the colorPickerListener property already generates a setter with
     * this signature.
     */
    @JvmName("attachColorPickerListener")
    fun setColorPickerListener(listener: ColorSwatchListener?) {
        colorPickerListener = listener
    }

    /** Marks the fill colour in the list. */
    fun updateFillSelection(selectedColor: Int?) = setAdapterSelectedColor(selectedColor)

    fun setAdapterSelectedColor(selectedColor : Int?) {
        // Before the first attach colorAdapter is null and the call does nothing.
        this.colorAdapter?.refreshFillSelection(selectedColor)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Stroke and fill both report through the same onColorSelected, so the listener cannot
        // tell which one changed. A null value clears the stored colour without notifying.
        this.colorListener = object : DualColorAccessor {
            override fun getStrokeColor(): Int? = selectedStrokeColor

            override fun setStrokeColor(value: Int?) {
                    selectedStrokeColor = value
                    if(value != null) {
                        colorPickerListener?.onColorSelected(value)
                    }
                }

            override fun getFillColor(): Int? = selectedFillColor

            override fun setFillColor(value: Int?) {
                    selectedFillColor = value
                    if (value != null) {
                        colorPickerListener?.onColorSelected(value)
                    }
                }
        }

        titleTextView = findViewById<TextView>(R.id.id_color_colection_title)

        val strokeButton = this.findViewById<ImageButton>(R.id.id_stroke_color_selector)

        strokeButton?.setOnClickListener{
            Log.i("jdoe", "[DESIGN B] stroke button view id : ${it.id}, stroke button id ${R.id.id_stroke_color_selector}")
        }

        // Looked up here so that onAttachedToWindow can give it the layout manager and adapter.
        this.recentColorList = this.findViewById<RecyclerView>(R.id.id_recent_color_selector)
        this.recentColorTitle = this.findViewById<TextView>(R.id.id_recent_color_title)
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
