/*
 * Shows shape colour presets as dots drawn from a stroke and an optional fill. The constructor
 * list only sets how many cells there are; each bind reads the colours live from
 * ColorPresetStore.presets by position. Every bound dot's container gets a CategoryClickHandler
 * carrying the holder, a ColorPickerForwarder around this adapter and the position, and
 * selectedColor has no effect on what is drawn.
 */
package app.colorpicker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.control.DrawingResources
import app.control.ViewMetrics
import app.elvetia.CategoryClickHandler
import com.belvirix.flexcilnote.edu.R

internal class PresetColorAdapter(
    context: Context,
    private val layoutManager: GridLayoutManager,
    colorPreset: List<ShapeColorPreset>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A new list holding the given presets, so its size stays fixed even when the passed list or
     * the store changes later.
     */
    private val items: ArrayList<ShapeColorPreset?> = ArrayList<ShapeColorPreset?>()
    @JvmField
    var selectedColor: ColorPickerController? = null

    /** The grid the presets are laid out in, for finding the visible items. */
    fun getLayoutManager(): GridLayoutManager = layoutManager

    init {
        items.addAll(colorPreset)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // The cast holds because onCreateViewHolder only makes PresetHolder.
        val holder = viewHolder as BasePresetHolder
        // Because the store is read at bind time, updates from updatePresetFill or
        // updatePresetStroke show once a cell is rebound; position must be below the store's size.
        val presets: MutableList<ShapeColorPreset> = ColorPresetStore.presets
        // The current selection is read but not used for presets
        selectedColor?.getColor()?.toInt()
        holder.bindPreset(
            presets[position].getStrokeColor(),
            presets[position].getFillColor(),
            position,
            ColorPickerForwarder(this@PresetColorAdapter)
        )
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(viewGroup.context)
        // One view type only, so every cell uses color_preset_item.
        return PresetHolder(
            layoutInflater.inflate(
                R.layout.color_preset_item,
                viewGroup,
                false
            )
        )
    }

    open class BasePresetHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Does nothing by default, so a subclass holder must override it to draw anything.
         */
        open fun bindPreset(
            strokeColor: Int,
            fillColor: Int,
            position: Int,
            listener: ColorPickerForwarder
        ) {
        }

        interface PresetClickListener {
            fun onPresetChosen(
                strokeColor: Int,
                fillColor: Int,
                position: Int
            )

            fun onReset()
        }
    }

    class PresetHolder(itemView: View) : BasePresetHolder(itemView) {
        private val button: ImageView?
        private val container: FrameLayout?

        init {
            // Either view is null when the layout lacks its id or it has another view type.
            this.container =
                itemView.findViewById<View?>(R.id.id_preset_color_container) as? FrameLayout?
            this.button = itemView.findViewById<View?>(R.id.id_preset_btn) as? ImageView
        }

        override fun bindPreset(
            strokeColor: Int,
            fillColor: Int,
            position: Int,
            listener: ColorPickerForwarder
        ) {
            // Without the dot image nothing is drawn and no click handler is set.
            if (this.button == null) {
                return
            }
            // A fill of 0 skips toOpaqueColor and reaches setColorDotImage as 0, while a non-zero
            // fill is made opaque like the stroke.
            if (fillColor == 0) {
                DrawingResources.setColorDotImage(
                    this.button,
                    ViewMetrics.toOpaqueColor(strokeColor),
                    0,
                    false
                )
            } else {
                DrawingResources.setColorDotImage(
                    this.button,
                    ViewMetrics.toOpaqueColor(strokeColor),
                    ViewMetrics.toOpaqueColor(fillColor),
                    false
                )
            }
            if (this.container != null) {
                // The handler goes on the container, so the whole cell takes the click, not just
                // the dot.
                this.container.setOnClickListener(
                    CategoryClickHandler(
                        this,
                        listener,
                        position
                    )
                )
            }
        }

        companion object {
            const val defaultViewType: Int = 0
        }
    }

}
