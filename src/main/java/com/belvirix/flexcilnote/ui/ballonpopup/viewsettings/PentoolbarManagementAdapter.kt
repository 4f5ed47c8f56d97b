/*
 * Shows a list of tool mode ids as rows with an icon, a label and, for some tools, a sub text. In
 * edit mode each row offers a remove button and a drag handle; otherwise it offers an add button.
 * The adapter also serves as ItemMoveListener for ItemMoveCallback: pressing the handle calls
 * touchHelper.startDrag, and each drag step comes back through onItemMoved, which reorders the
 * items list in place. Button presses, row taps and drag steps are reported to SwipeMenuListener,
 * so listener and touchHelper need to be set before the user interacts.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.viewsettings

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R
import app.drawing.model.ToolMode

class PentoolbarManagementAdapter(val context: Context, val editMode: Boolean)
    : RecyclerView.Adapter<PentoolbarManagementAdapter.ToolViewHolder>(),
    ItemMoveCallback.ItemMoveListener
{

    var listener: PentoolbarManagementLayout.SwipeMenuListener? = null

    // Holds the caller's list itself, so the reordering done in onItemMoved also changes that
    // list.
    private var items: MutableList<Int>? = null
    // While null, pressing the drag handle starts no drag.
    var touchHelper: ItemTouchHelper? = null
    @SuppressLint("NotifyDataSetChanged")
    fun setItems(list: MutableList<Int>) {
        this.items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // With no list set, the adapter shows zero rows.
        return items?.count() ?: 0
    }

    // Each view is looked up by id with a safe cast, so a view that is missing or of another type
    // leaves its field null, and every use checks for that.
    class ToolViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var addIcon: ImageButton? = null
        var removeIcon: ImageButton? = null
        var toolIcon: ImageButton? = null
        var toolText: TextView? = null
        var subText : TextView? = null
        var subTextDefault : TextView? = null
        var moveIcon: ImageButton? = null

        init {
            addIcon = view.findViewById(R.id.id_tool_add_icon) as? ImageButton
            removeIcon = view.findViewById(R.id.id_tool_remove_icon) as? ImageButton
            toolIcon = view.findViewById(R.id.id_tool_icon) as? ImageButton
            toolText = view.findViewById(R.id.id_tool_text) as? TextView
            subText = view.findViewById(R.id.id_tool_sub_text) as? TextView
            subTextDefault = view.findViewById(R.id.id_tool_sub_text_dfl) as? TextView
            moveIcon = view.findViewById(R.id.id_tool_move_icon) as? ImageButton
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ToolViewHolder {
        return ToolViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.pentoolbar_management_list_item, parent, false))
    }

    @SuppressLint("UseCompatLoadingForDrawables", "ClickableViewAccessibility", "NotifyDataSetChanged")
    override fun onBindViewHolder(holder: ToolViewHolder, position: Int) {

        val context = this.context
        holder?.let { holder ->

            items?.let { items ->

                holder.subText?.visibility = View.GONE
                holder.subTextDefault?.visibility = View.GONE

                val isEditMode = editMode

                val moveIcon = holder.moveIcon
                val addIcon = holder.addIcon
                val removeIcon = holder.removeIcon

                // editMode is fixed for the adapter's lifetime, so a holder never switches modes
                // and the handle hidden in the other branch never needs restoring.
                if(isEditMode){
                    removeIcon?.visibility = View.VISIBLE
                    addIcon?.visibility = View.GONE

                }else{
                    removeIcon?.visibility = View.GONE
                    addIcon?.visibility = View.VISIBLE
                    moveIcon?.visibility = View.GONE

                }

                // The drag starts on the first touch, with no long press; returning false lets the
                // event go on to the view's other handlers.
                moveIcon?.setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        touchHelper?.startDrag(holder)
                    }
                    false
                }
                addIcon?.setOnClickListener {
                    // Uses the position captured at bind time. The listener moves the tool to the
                    // other list and rebinds both in full, so every row gets a fresh index.
                    listener?.onPenSelected(position)
                }
                removeIcon?.setOnClickListener {
                    // Reads the live position rather than the bound one; NO_POSITION means the
                    // row is already leaving. The listener moves the tool to the other list.
                    val index = holder.layoutPosition
                    if (index != RecyclerView.NO_POSITION) {
                        listener?.onPenSelected(index)
                    }
                }

                // A tap on the row outside its buttons asks the listener to dismiss.
                holder.itemView.setOnClickListener { listener?.onDismissRequested() }

                val eraser = ToolMode.toolMode_eraser.value

                val toolText = holder.toolText
                val toolIcon = holder.toolIcon
                val templateId = items?.get(position)
                // Picks the icon as a side effect and yields the label's string resource; an id
                // that matches no case returns early, leaving the icon and label unset.
                val textId : Int = when (templateId){

                    eraser ->{
                        toolIcon?.setImageResource(R.drawable.ic_toolbar_eraser_n)
                        R.string.tool_item_eraser
                    }

                    ToolMode.toolMode_shape.value -> {
                        toolIcon?.setImageResource(R.drawable.ic_floating_shape_n)
                        R.string.shape
                    }

                    ToolMode.toolMode_addTextbox.value ->{
                        toolIcon?.setImageResource(R.drawable.ic_floatingtb_text_n)
                        R.string.tool_item_textbox
                    }

                    ToolMode.toolMode_addImage.value ->{
                        toolIcon?.setImageResource(R.drawable.ic_floatingtb_image_n)
                        R.string.tool_item_image
                    }

                    ToolMode.toolMode_laso.value ->{
                        toolIcon?.setImageResource(R.drawable.ic_toolbar_lasso_n)
                        R.string.tool_item_lasso
                    }

                    ToolMode.toolMode_laser.value ->{
                        toolIcon?.setImageResource(R.drawable.ic_toolbar_moreballon_laser_n)
                        R.string.tool_item_laserpen
                    }

                    ToolMode.toolMode_sticker.value ->{
                        toolIcon?.setImageResource(R.drawable.ic_selector_stickerpack_n)
                        R.string.tool_item_sticker
                    }
                    ToolMode.toolMode_addStickynote.value ->{
                        toolIcon?.setImageResource(R.drawable.ic_selector_stickynote_n)
                        R.string.tool_item_stickynote
                    }

                    else -> return
                }
                val text = context?.getText(textId)
                toolText?.text = text


                // Eraser and shape rows show an extra sub text
                if(templateId == eraser || templateId == ToolMode.toolMode_shape.value){

                    val subTextDflTxt = context?.getText(R.string.pentoolbar_management_pentool_sub_text)

                    holder.subText?.visibility = View.VISIBLE

                    holder.subText?.text = subTextDflTxt
                    // The width check is posted so it runs after layout, when the view has a real
                    // width. If the text measures 300 px and the view is 200 px wide, the first
                    // sub text is hidden and the default one shows the same text.
                    holder.subText?.post {
                        val subText = holder.subText ?: return@post
                        if (subTextDflTxt != null && subText.paint.measureText(subTextDflTxt.toString()) > subText.width) {
                            subText.visibility = View.GONE
                            holder.subTextDefault?.text = subTextDflTxt
                            holder.subTextDefault?.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

    }

    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        // Remove, then insert at the target. With [A, B, C] and a move from 0 to 2: removing gives
        // [B, C], and inserting at 2 gives [B, C, A]. The callback makes one call per drag step.
        val firstItem = items?.get(fromPosition)
        items?.removeAt(fromPosition)
        if(firstItem != null){
            items?.add(toPosition, firstItem)
        }
        notifyItemMoved(fromPosition, toPosition)
        // Each drag step also asks the listener to dismiss.
        listener?.onDismissRequested()
    }

    // Always false, so a long press never starts a drag; only the move handle does.
    override fun isLongPressDragEnabled2(): Boolean {
        return false
    }

    // A swipe leaves the list unchanged.
    override fun onItemSwiped(position: Int) {

    }

    override fun notifySwipeBlocked() {

    }
}
