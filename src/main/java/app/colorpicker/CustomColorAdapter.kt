/*
 * Reuses ColorPaletteAdapter to show exactly one cell holding a custom colour editor, a
 * ColorCustomItemLayout, instead of a palette grid. The holder ignores the colour and flag the
 * inherited onBindViewHolder passes and shows the adapter's selectedColor. The editor's colour
 * changes go back through a ColorPreviewForwarder wrapped around the base ColorSelectionForwarder.
 * updateSelection pushes a new selection into the visible editor without rebinding.
 */
package app.colorpicker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ColorCustomItemLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorRoundView

class CustomColorAdapter(
    context: Context,
    layoutManager: GridLayoutManager,
    colorSet: FillColorPalette
) : app.colorpicker.ColorPaletteAdapter(context, layoutManager, colorSet) {
    override fun getItemCount(): Int {
        // Always one cell, whatever the palette holds.
        return 1
    }

    override fun createHolder(parent: ViewGroup): BaseColorHolder {
        val rootView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.color_picker_customitem, parent, false)
        return CustomColorHolder(rootView)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Goes to this class's createHolder, so the cell is always a CustomColorHolder.
        return this.createHolder(parent)
    }

    public override fun updateSelection() {
        var idx = this.layoutManager.findFirstVisibleItemPosition()
        val lastidx = this.layoutManager.findLastVisibleItemPosition()
        while (idx <= lastidx) {
            val childView = this.layoutManager.findViewByPosition(idx)
            if (childView != null) {
                val customColorView =
                    childView.findViewById<View>(R.id.id_custom_color_container) as? ColorCustomItemLayout
                if (customColorView != null) {
                    // When nothing is selected the editor keeps what it showed; this call passes
                    // true where bind passes false.
                    val color = this.selectedColor?.getColor()
                    if (color != null) {
                        customColorView.setColorValueToUI(color, true)
                    }
                }
            }
            idx++
        }
    }

    /**
     * Inner so the holder can read the outer adapter's selectedColor.
     */
    inner class CustomColorHolder(itemView: View) :
        app.colorpicker.ColorPaletteAdapter.BaseColorHolder(itemView) {
        private val customLayout: ColorCustomItemLayout?

        init {
            this.customLayout =
                itemView.findViewById<View?>(R.id.id_custom_color_container) as? ColorCustomItemLayout
        }

        override fun bind(
            color: Int,
            selected: Boolean,
            listener: ColorSelectionForwarder
        ) {
            if (this.customLayout == null) {
                return
            }
            // The selection, not the bound colour argument, sets what the editor displays.
            val intColor = this@CustomColorAdapter.selectedColor?.getColor()
            if (intColor != null) {
                this.customLayout.setColorValueToUI(intColor, false)
                // The origin view gets rounded top corners with the editor's radius and the
                // selected colour, then is invalidated so it redraws.
                val colorView: CustomColorRoundView? = this.customLayout.originColorView
                if (colorView != null) {
                    colorView.topRounded = true
                    colorView.cornerRadius = this.customLayout.roundViewRadius
                    colorView.paint.color = intColor
                    colorView.invalidate()
                }
            }
            // Set on every bind, even with no selection, so editor changes always reach this
            // adapter's forwarder.
            this.customLayout.setColorChangedListener(ColorPreviewForwarder(listener))
        }
    }
}
