/*
 * Feeds a grid of preset colour buttons for either a shape's stroke or its fill, chosen by
 * colorType. Stroke entries come from ColorPresetStore.recentColors and fill entries from
 * favoriteColors, with fill position 0 shown as transparent. The current choice is read and
 * written through the DualColorAccessor listener. onBindViewHolder marks a button selected when
 * its colour equals that choice, and the refresh methods store a new choice and then re-mark only
 * the visible rows, without rebinding them. Each bound button sends its clicks through
 * MultiClickListener to a ColorTargetAdapter that wraps this adapter.
 */
package app.colorpicker

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.documents.MultiClickListener
import app.control.ViewMetrics.toOpaqueColor
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ColorItemButton

/**
 * Displays the preset colors for a shape's stroke or fill and tracks which one is selected.
 */

class ColorPickerAdapter(
    context: Context,
    val layoutManager: GridLayoutManager,
    val colorSet: ColorPalette,
    @JvmField
    var colorType: ShapeColorTarget
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Accessor for the selected stroke and fill colors
    var listener: DualColorAccessor? = null

    /**
     * Returns the stroke colour for SHAPE_STROKE and the fill colour otherwise. It is null when no
     * listener is set, and then no button counts as selected.
     */
    fun getSelectedColor(): Int? {
        return if (colorType == ShapeColorTarget.SHAPE_STROKE) listener?.getStrokeColor()
            else listener?.getFillColor()
    }

    /**
     * Stores the new stroke colour, then walks the visible positions and sets each stroke button's
     * selected flag by comparing its colour with getSelectedColor(). That comparison follows
     * colorType, so it uses the stroke colour only when colorType is SHAPE_STROKE.
     */
    fun refreshStrokeSelection(integer: Int?) {
        listener?.setStrokeColor(integer)
        val gridLayoutManager = layoutManager
        // With nothing laid out, both ends are RecyclerView.NO_POSITION (-1). The loop then runs
        // once for -1, findViewByPosition returns null, and nothing changes.
        val start = gridLayoutManager.findFirstVisibleItemPosition()
        val end = gridLayoutManager.findLastVisibleItemPosition()
        for (i in start .. end) {
            (gridLayoutManager.findViewByPosition(i)?.findViewById<View>(R.id.id_color_btn) as? ColorItemButton)?.let { btn ->
                val color = btn.color
                val selectedColor = getSelectedColor()
                btn.isSelected = selectedColor != null && color == selectedColor
            }
            if (i == end) {
                return
            }
        }
    }

    /**
     * The count is the size of the list that matches colorType. For fill, index 0 of favorites is
     * covered by the transparent entry, so positions 1 to size-1 show favorites 1 to size-1.
     */
    override fun getItemCount(): Int {
        val colors: List<ShapeColor> = when (colorType) {
            ShapeColorTarget.SHAPE_STROKE -> ColorPresetStore.recentColors
            ShapeColorTarget.SHAPE_FILL -> ColorPresetStore.favoriteColors
        }
        return colors.size
    }

    /**
     * Works like refreshStrokeSelection, but stores the fill colour and re-marks the fill-grid
     * button (id_transcolor_btn) instead of the stroke button.
     */
    fun refreshFillSelection(integer: Int?) {
        listener?.setFillColor(integer)
        val gridLayoutManager = layoutManager
        val start = gridLayoutManager.findFirstVisibleItemPosition()
        val end = gridLayoutManager.findLastVisibleItemPosition()
        for (i in start .. end) {
            (gridLayoutManager.findViewByPosition(i)?.findViewById<View>(R.id.id_transcolor_btn) as? ColorItemButton)?.let { btn ->
                val color = btn.color
                val selectedColor = getSelectedColor()
                btn.isSelected = selectedColor != null && color == selectedColor
            }
            if (i == end) {
                return
            }
        }
    }

    /** [androidx.recyclerview.widget.RecyclerView.Adapter] methods
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every row inflates the same layout, which holds both buttons; bind decides which one is
        // visible.
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.color_picker_item, parent, false
        )
        return ColorItemViewHolder(itemView)
    }

    /**
     * The cast always holds because onCreateViewHolder only creates ColorItemViewHolder. The
     * position's colour is worked out twice, once for display and once to compare with
     * getSelectedColor(). For example, fill position 0 gives Color.TRANSPARENT both times, so that
     * row is selected exactly when the fill colour is TRANSPARENT.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ColorPickerViewHolder).bind(
            color = when (colorType) {
                ShapeColorTarget.SHAPE_STROKE -> {
                    val recentColors = ColorPresetStore.recentColors
                    // Out-of-range positions fall back to opaque black.
                    if (position in 0..(recentColors.size - 1))
                        recentColors[position].getColor()
                    else Color.BLACK
                }
                // Fill position 0 is always the transparent entry; other positions
                // index favorites directly, so favorite 0 is never shown.
                ShapeColorTarget.SHAPE_FILL ->
                    if (position == 0) Color.TRANSPARENT
                    else ColorPresetStore.favoriteColors[position].getColor()
            },
            selected = (getSelectedColor()?.let { it == (when (colorType) {
                ShapeColorTarget.SHAPE_STROKE -> {
                    val recentColors = ColorPresetStore.recentColors
                    if (position in 0..(recentColors.size - 1))
                        recentColors[position].getColor()
                    else Color.BLACK
                }
                ShapeColorTarget.SHAPE_FILL ->
                    if (position == 0) Color.TRANSPARENT
                    else ColorPresetStore.favoriteColors[position].getColor()
            }) } ?: false
                    ),
            type = colorType,
            position = position,
            listener = ColorTargetAdapter(this)
        )
    }

    // Holder for each ColorItem (Color or TransparentColorItem)
    open class ColorPickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        interface OnColorSelectedListener {
            fun onColorSelected(type: Int)
        }

        /** [Behaviors]: Methods of the Color Selection */
        open fun bind(
            color: Int,
            selected: Boolean,
            type: ShapeColorTarget,
            position: Int,
            listener: ColorTargetAdapter
        ) { }
    }

    /**
     * The fill button's own background and strokeMode are captured when the holder is created. A
     * recycled row that showed the transparent entry can then be restored when it is bound to a
     * normal fill colour.
     */
    class ColorItemViewHolder(itemView: View) : ColorPickerViewHolder(itemView) {

        val colorButton = itemView.findViewById<View>(R.id.id_color_btn) as? ColorItemButton
        val transparentButton = itemView.findViewById<View>(R.id.id_transcolor_btn) as? ColorItemButton
        private val defaultTransparentBackground = transparentButton?.background
        private val defaultTransparentStrokeMode = transparentButton?.strokeMode ?: false

        companion object {
            /**
             * The fill position equal to this value is drawn as the transparent entry.
             */
            const val defaultViewType = 0
        }

        /** [Behaviors]: Methods of the Color Selection
         *  - Shows the fill button or the stroke button and sets its color and selection state.
         *  - Registers the click listener that passes the button on to [listener].
         */
        override fun bind(
            color: Int,
            selected: Boolean,
            type: ShapeColorTarget,
            position: Int,
            listener: ColorTargetAdapter
        ) {
            // A row missing either button is left unbound.
            val colorBtn = colorButton ?: return
            val tColorBtn = transparentButton ?: return

            if (type == ShapeColorTarget.SHAPE_FILL) {
                tColorBtn.visibility = View.VISIBLE
                colorBtn.visibility = View.GONE

                tColorBtn.isSelected = selected
                if (position == defaultViewType) {
                    // TransparentColorItem
                    tColorBtn.setBackgroundResource(R.drawable.ic_colorset_transparent)
                    tColorBtn.color = Color.TRANSPARENT
                    tColorBtn.strokeMode = true
                } else {
                    // Fill Color Item
                    tColorBtn.background = defaultTransparentBackground
                    tColorBtn.strokeMode = defaultTransparentStrokeMode
                    tColorBtn.color = toOpaqueColor(color)
                }
                // Clicks go to a MultiClickListener built with mode 5, the ColorTargetAdapter and
                // this button. The stroke branch below does the same for the colour button.
                tColorBtn.setOnClickListener(MultiClickListener(listener, 5, tColorBtn))
            } else {
                tColorBtn.visibility = View.GONE
                colorBtn.color = toOpaqueColor(color)
                colorBtn.isSelected = selected
                colorBtn.setOnClickListener(MultiClickListener(listener, 5, colorBtn))
            }
        }
    }
}
