/*
 * Serves as one click listener for three kinds of owner, chosen by mode. Mode 0 is a section
 * colour swatch, mode 1 is a sticker, and any other value is a pen tool button. owner and payload
 * are typed as Any and cast inside each branch, so the mode must match the objects passed in or
 * the cast throws. The secondary constructor builds the pen tool case with mode 2.
 */
package app.callbacks2

import android.view.View
import androidx.core.content.ContextCompat
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerPackAdapter
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenToolAdapter
import app.control.DrawingResources.updateShapeIcon
import app.drawing.model.ToolMode

class SectionClickHandler(val index: Int, val mode: Int, val owner: Any, val payload: Any) : View.OnClickListener {

     /**
      * For pen tools, index holds the tool position, and later it is compared against the shape
      * tool mode value.
      */
     constructor(adapter: PenToolAdapter, position: Int, holder: PenToolAdapter.PenToolViewHolder) : this( position, 2,adapter, holder )

    override fun onClick(view: View?) {

        when (mode) {
            0 -> {
                // In mode 0, index carries the swatch's colour value rather than a list position.
                val holder = owner as SectionAdapter.SectionViewHolder
                val item = payload as SectionItem
                val listener = holder.listener
                listener?.onItemMoved(item, index)
            }
            1 -> {
                val adapter = owner as StickerPackAdapter
                val pos = payload as StickerPackAdapter.StickerViewHolder

                // Only the grid view type reacts, and any other view type ignores the tap. The
                // highlight moves from the previously selected view to this one, the position is
                // recorded, and then the action listener is told.
                if (adapter.viewType == ViewType.VIEWTYPE_GRID.value) {
                    adapter.selectedView?.setBackgroundColor(ContextCompat.getColor(adapter.context, R.color.colorTransparent))

                    pos.containerView?.setBackgroundResource(R.drawable.drawable_sticker_recent_select)

                    adapter.selectedView = pos.containerView
                    adapter.selectedPosition = index

                    adapter.actionListener?.onAddRequested()
                }

            }
            else -> {

                val adapter = owner as PenToolAdapter
                val holder = payload as PenToolAdapter.PenToolViewHolder

                // The previous button is cleared first so that only one tool shows as selected.
                // onToolClick runs only when this holder has a tool button.
                val prevBtn = adapter.selectedButton
                if(prevBtn != null) {
                    prevBtn.setSelected(false)
                }

                val tool = holder.toolButton
                if(tool != null) {
                    adapter.onToolClick(index, tool)
                    tool.setSelected(true)
                }

                val shapeTool = ToolMode.toolMode_shape.value
                // Picking the shape tool redraws its icon and remembers it as shapeButton. Any
                // other tool unselects that button and refreshes it.
                if(index == shapeTool) {
                    updateShapeIcon(tool, true, false)
                    adapter.shapeButton = tool
                    tool?.isSelected = true

                } else {
                    adapter.shapeButton?.setSelected(false)
                    adapter.refreshShapeButton()

                }

                // This is stored last so the next click can unselect it, and it may be null when
                // the holder has no tool button.
                adapter.selectedButton = tool
            }
        }

    }
}
