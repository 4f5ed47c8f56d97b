/*
 * Shows each colour of a ColorPalette as one cell of a RecyclerView grid and marks the cell whose
 * colour equals selectedColor. onCreateViewHolder goes through createHolder, which subclasses
 * override to use another layout, while the final onBindViewHolder gives every holder its colour,
 * a selected flag and a ColorSelectionForwarder built on this adapter. When selectedColor changes,
 * updateSelection refreshes the visible cells in place through the grid layout manager.
 */
package app.colorpicker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ColorItemButton

open class ColorPaletteAdapter(
    context: Context,
    protected val layoutManager: GridLayoutManager,
    private val colorSet: ColorPalette
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null means no cell is marked; only getColor() is compared, as an exact int, so the same RGB
     * with another alpha does not match.
     */
    @JvmField
    var selectedColor: ColorValueAccessor? = null

    /**
     * Inflated without attaching, because RecyclerView adds the view itself.
     */
    open fun createHolder(parent: ViewGroup): BaseColorHolder {
        val rootView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.color_picker_item, parent, false)
        return ColorHolder(rootView)
    }

    override fun getItemCount(): Int {
        return this.colorSet.size()
    }

    final override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Every holder comes from createHolder, so the cast holds; a holder of any other type
        // would throw ClassCastException.
        val baseColorHolder = holder as BaseColorHolder
        val color = this.colorSet.getColorAt(position)
        val selectedColor: ColorValueAccessor? = this.selectedColor
        baseColorHolder.bind(
            color,
            selectedColor != null && color == selectedColor.getColor(),
            ColorSelectionForwarder(this@ColorPaletteAdapter))
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return this.createHolder(parent)
    }

    open fun updateSelection() {
        // Only the first to the last visible position is touched; off-screen cells pick up the
        // selection when onBindViewHolder runs for them.
        var idx = this.layoutManager.findFirstVisibleItemPosition()
        val lastidx = this.layoutManager.findLastVisibleItemPosition()
        while (idx <= lastidx) {
            val childView = this.layoutManager.findViewByPosition(idx)
            if (childView != null) {
                val colorButton =
                    childView.findViewById<View>(R.id.id_color_btn) as? ColorItemButton
                if (colorButton != null) {
                    // The colour is read back from the button, so this depends on bind having set
                    // it.
                    val color: Int = colorButton.color
                    val selectedColor: ColorValueAccessor? = this.selectedColor
                    colorButton.setSelected(
                        selectedColor != null && color == selectedColor.getColor()
                    )
                }
            }
            idx++
        }
    }

    open class BaseColorHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        open fun bind(
            color: Int,
            selected: Boolean,
            listener: ColorSelectionForwarder
        ) {
        }

        interface ColorSelectListener {
            fun onColorClick(color: Int)

            fun onColorLongClick(color: Int)
        }
    }

    class ColorHolder(itemView: View) : BaseColorHolder(itemView) {
        private val colorButton: ColorItemButton?

        init {
            this.colorButton =
                itemView.findViewById<View?>(R.id.id_color_btn) as? ColorItemButton
        }

        override fun bind(
            color: Int,
            selected: Boolean,
            listener: ColorSelectionForwarder
        ) {
            // Without a colour button the holder is left unbound and gets no click listener.
            if (this.colorButton == null) {
                return
            }
            this.colorButton.color = color
            this.colorButton.setSelected(selected)
            // The colour is read when the click happens, and each bind replaces the listener, so a
            // recycled holder reports the colour it shows now; only a plain click is wired.
            this.colorButton.setOnClickListener { listener.onColorClick(this.colorButton.color) }
        }

        companion object {
            const val defaultViewType: Int = 0
        }
    }

}
