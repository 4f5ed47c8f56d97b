/*
 * Shows the stored shape colour presets as a 4-column grid, and highlights and repaints the one
 * that matches the current stroke and fill. Inflation adds four defaults to the shared
 * ColorPresetStore list when it holds fewer than four, then hands that list to a
 * PresetColorAdapter. The adapter gets a forwarding ColorPickerController, so a controller set
 * later through setColorPresetSelectorListener still receives clear and setRgb without the adapter
 * being rebuilt. updateVisiblePresets walks only the rows on screen to bring their selection and
 * colour dot in line.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.colorpicker

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.colorpicker.ColorPickerController
import app.colorpicker.ColorPresetStore
import app.colorpicker.PresetColorAdapter
import app.colorpicker.ShapeColorPreset
import app.control.DrawingResources
import app.control.ViewMetrics
import com.belvirix.flexcilnote.edu.R

class ShapeColorPresetLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var presetAdapter: PresetColorAdapter? = null
    private var presetRecycler: RecyclerView? = null
    private var presetListener: ColorPickerController? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Forwards to the listener later set through setColorPresetSelectorListener
        this.presetListener = object : ColorPickerController{
            // Until setColorPresetSelectorListener replaces presetListener, it still points at
            // this object. The identity check stops it from calling itself without end, so the
            // call is simply dropped.
            override fun clear() {
                presetListener?.takeIf { it !== this }?.clear()
            }

            override fun setRgb(stroke: Int, fill: Int, index: Int) {
                presetListener?.takeIf { it !== this }?.setRgb(stroke, fill, index)
            }

            override fun getColor(): Int {
                return 0
            }
        }

        this.presetRecycler = this.findViewById<RecyclerView>(R.id.id_preset_selector)

        val presetLayoutManager = GridLayoutManager(context, 4)
        this.presetRecycler?.layoutManager = presetLayoutManager

        val colorPresetList = ColorPresetStore.presets
        // The four defaults are inserted at the front and push stored presets back: a list of two
        // becomes six, with the stored ones at 4 and 5. The grown list is then saved through
        // ColorPresetStore.
        if( colorPresetList.size < 4) {
            colorPresetList.add(0, ShapeColorPreset(Color.BLACK, Color.TRANSPARENT, System.currentTimeMillis()))
            colorPresetList.add(1, ShapeColorPreset(Color.BLUE, Color.TRANSPARENT, System.currentTimeMillis()))
            colorPresetList.add(2, ShapeColorPreset(Color.RED, Color.TRANSPARENT, System.currentTimeMillis()))
            colorPresetList.add(3, ShapeColorPreset(Color.YELLOW, Color.TRANSPARENT, System.currentTimeMillis()))
            ColorPresetStore.savePresets()
        }

        this.presetAdapter = PresetColorAdapter(context, presetLayoutManager, colorPresetList)
        // The adapter keeps this forwarding object even after presetListener is replaced, and
        // reaches the new controller through it.
        this.presetAdapter?.selectedColor = presetListener
        this.presetRecycler?.setAdapter(presetAdapter)
    }

    fun updateVisiblePresets(strokeColor: Int, fillColor : Int, lastPresetIndex: Int) {
        presetAdapter?.let { adapter ->
            val layoutManager = adapter.getLayoutManager()
            val firstVisibleItemIndex = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItemIndex = layoutManager.findLastVisibleItemPosition()

            // Rows off screen are not visited and keep their old state; positions with no bound
            // view are skipped.
            for (index in firstVisibleItemIndex..lastVisibleItemIndex) {
                val visibleItemView = layoutManager.findViewByPosition(index)
                if (visibleItemView != null) {

                    val container = visibleItemView.findViewById<View>(R.id.id_preset_color_container) as? FrameLayout
                    if (container != null) {
                        // With -1, every visible row keeps its current selected flag, so rows
                        // already selected are repainted with the new colours. Otherwise only the
                        // row at lastPresetIndex is selected. Example: lastPresetIndex 2 with rows
                        // 0 to 3 visible deselects 0, 1 and 3 and repaints 2.
                        val shouldSelect = if (lastPresetIndex == -1) {
                            container.isSelected
                        } else {
                            index == lastPresetIndex
                        }
                        if (shouldSelect) {
                            val button = visibleItemView.findViewById<View>(R.id.id_preset_btn) as? ImageView
                            // If the row has no preset button, its selected flag is left as it
                            // was.
                            if (button != null) {

                                val stroke = ViewMetrics.toOpaqueColor(strokeColor)
                                // A fill of 0 skips toOpaqueColor and reaches setColorDotImage as
                                // 0.
                                val fill = if (fillColor == 0) 0 else ViewMetrics.toOpaqueColor(fillColor)
                                DrawingResources.setColorDotImage(button, stroke, fill, false)
                                container.isSelected = true

                            }
                        } else {
                            container.isSelected = false
                        }
                    }
                }
            }
        }
    }

    fun updatePresetSelection(strokeColor: Int, fillColor: Int, lastPresetIndex: Int) =
        updateVisiblePresets(strokeColor, fillColor, lastPresetIndex)

    fun setColorPresetSelectorListener(presetListener: ColorPickerController) {
        this.presetListener = presetListener
    }

    private fun setEditedColorFlag(editedColor: Boolean) {
    }
}
