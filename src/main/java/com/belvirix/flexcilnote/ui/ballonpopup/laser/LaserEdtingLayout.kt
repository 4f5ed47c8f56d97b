/*
 * Popup panel for the laser pointer: a line-pointer switch and a scrolling row of accent colour
 * cells. Both start from ConfigManager.documentSettings. A tapped colour is written straight into
 * selectingLaserColor through a ColorValueAccessor, and the switch is handed to a
 * FlipCheckListener with that same config object. The settings are saved once, when the popup host
 * calls onPopupClosed.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.laser

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.colorpicker.ColorPaletteAdapter
import app.colorpicker.ColorValueAccessor
import app.colorpicker.FillColorPalette
import app.popup3.AudioOptionsView
import app.settings.ConfigManager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.GridListRecyclerView
import ui.toggle.FlipCheckListener

class LaserEdtingLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), AudioOptionsView {
    private var colorRecycler: GridListRecyclerView? = null
    private var colorBinding: ColorValueAccessor? = null
    private var pointerSwitch: Switch? = null

    override fun onPopupClosed() {
        ConfigManager.documentSettings.save()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        val config = ConfigManager.documentSettings
        val initial = config.selectingLaserColor
        val isLinePointer = config.selectingLaserLinePointer
        // Local captured by the accessor below, so getColor returns the last accepted colour
        // without needing a field.
        var color: Int? = initial
        colorBinding = object: ColorValueAccessor {
            override fun getColor(): Int? {
                return color
            }

            override fun setColor(newColor: Int?) {
                // A null colour is ignored, keeping the previous value both here and in the
                // config.
                if (newColor != null) {
                    color = newColor
                    ConfigManager.documentSettings.selectingLaserColor = newColor
                }
            }
        }

        pointerSwitch = findViewById<View>(R.id.id_switch_laser_line_pointer) as? Switch
        // Set before the listener is attached, so loading the stored value does not fire it.
        pointerSwitch?.isChecked = isLinePointer
        pointerSwitch?.setOnCheckedChangeListener(FlipCheckListener(defaultValue, config))

        colorRecycler = findViewById<View>(R.id.id_laser_color_selector) as? GridListRecyclerView
        // With HORIZONTAL orientation the span count is the number of rows; GridListRecyclerView
        // sets it again from its width (one row in the layout's 240dp), and the row scrolls sideways.
        val gridLayoutManagerFillColor = GridLayoutManager(context, 12, RecyclerView.HORIZONTAL, false)
        // Needs id_laser_color_selector to be a GridListRecyclerView in the layout; otherwise the
        // cast gives null and !! throws.
        val accentAdapter = ColorPaletteAdapter(colorRecycler?.context!!, gridLayoutManagerFillColor, FillColorPalette.AccentColorPalette.INSTANCE)
        accentAdapter.selectedColor = colorBinding
        // The accessor must be assigned first so this call reaches it; it writes the initial
        // colour back to the config unchanged, and updateSelection then marks the matching cell.
        accentAdapter.selectedColor?.setColor(initial)
        accentAdapter.updateSelection()

        colorRecycler?.adapter = accentAdapter
        colorRecycler?.layoutManager = gridLayoutManagerFillColor
    }

    companion object {
        private const val defaultValue = 0
    }
}
