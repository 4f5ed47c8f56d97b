package app.store.product

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R

/**
 * Adapter for the purchase-restore list. Each row is a PurchaseRestoreListItem whose TrashAction
 * serves as the view type, through its ordinal. setItems sorts rows so purchased items come first,
 * then the empty-state row, then the restore row. Button taps are forwarded to listener through
 * TrashListCallback as an action plus a position.
 */
class TrashListPopup : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: ArrayList<PurchaseRestoreListItem> = arrayListOf()

    /**
     * Orders by enum declaration order, ITEM before EMPTY before RESTORE, which places the restore
     * row last.
     */
    class ViewTypeComparator : Comparator<PurchaseRestoreListItem> {
        override fun compare(
            o1: PurchaseRestoreListItem, o2: PurchaseRestoreListItem
        ): Int = compareValues(o1.viewType,o2.viewType)
    }

    class ViewTypeThenTitleComparator(private val comparator: Comparator<PurchaseRestoreListItem>) :
        Comparator<PurchaseRestoreListItem> {
        /**
         * Ties within a view type are broken by title length, shorter first; for example, "Pen"
         * (3) sorts before "Brushes" (7). Equal lengths keep their input order, because sortedWith
         * is stable.
         */
        override fun compare(o1: PurchaseRestoreListItem, o2: PurchaseRestoreListItem): Int {
            val compared = comparator.compare(o1, o2)
            return if (compared == 0) compareValues(o1.prodTitle.length, o2.prodTitle.length) else compared
        }
    }

    interface TrashListCallback {
        fun onAction(action: TrashAction, position: Int)
    }

    var listener: TrashListCallback? = null

    enum class TrashAction { ITEM, EMPTY, RESTORE }

    data class PurchaseRestoreListItem(
        val viewType:TrashAction, val prodId:String?,val prodTitle: String,val isEnabledDownload:Boolean,val purchaseToken:String?){
        /**
         * Builds a row that carries only its view type, with no product id or token, an empty
         * title and download disabled.
         */
        constructor(viewType: TrashAction):this(viewType,null,"",false,null)
    }



    /**
     * Replaces the list with a sorted copy but does not notify the RecyclerView; callers must
     * refresh it themselves.
     */
    fun setItems(
        items: List<PurchaseRestoreListItem>
    ): Unit = run {
        val comparator = ViewTypeThenTitleComparator(ViewTypeComparator())
        this.items = items.sortedWith(comparator).toMutableList() as ArrayList<PurchaseRestoreListItem>
    }

    override fun getItemCount(): Int = items.size

    /**
     * Maps the ordinal from getItemViewType back to a holder; any value outside the three ordinals
     * throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder  = when(viewType){
        TrashAction.ITEM.ordinal -> {
            ItemViewHolder(parent)
        }
        TrashAction.EMPTY.ordinal -> {
            EmptyViewHolder(parent)
        }
        TrashAction.RESTORE.ordinal -> {
            RestoreViewHolder(parent)
        }
        else -> {
            throw IllegalStateException("Undefined view type.")
        }
    }

    inner class ItemViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(
                R.layout.viewholder_purchase_restore_list,
                parent,
                false)){
    }
    inner class EmptyViewHolder(parent: ViewGroup):RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(
                R.layout.viewholder_purchase_restore_empty,
                parent,
                false
            )
    )
    inner class RestoreViewHolder(parent: ViewGroup):RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(
                R.layout.viewholder_purchase_restore_bottom,
                parent,
                false
            )
    )

    /**
     * Returns the ordinal so that onCreateViewHolder can switch on it.
     */
    override fun getItemViewType(
        position: Int
    ): Int = items[position].viewType.ordinal

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val from = items[position]
        if (holder is ItemViewHolder) {
            val itemView = holder.itemView
            val title = itemView.findViewById<TextView>(R.id.tv_purchased_item)
            title.text = from.prodTitle
            val button =  itemView.findViewById<TextView>(R.id.btn_purchase_item_download)
            // The position is captured at bind time, so the ITEM action reports the row index from
            // this bind.
            button.setOnClickListener(ItemClickListener(this,position))
            val downloadable  = from.isEnabledDownload
            // The download button is shown only for items with download enabled.
            button.isVisible = downloadable
        }else if(holder is RestoreViewHolder){
            val itemView = holder.itemView
            val restoreButton = itemView.findViewById<Button>(R.id.btn_purchase_restore)
            // The restore button sends RESTORE with position 0 and the help button with 1; these
            // positions pick the action, not a row.
            restoreButton.setOnClickListener { listener?.onAction(TrashAction.RESTORE,0) }
            val helpRestoreButton = itemView.findViewById<Button>(R.id.btn_help_purhcase_restore)
            helpRestoreButton.setOnClickListener {
                listener?.onAction(TrashAction.RESTORE,1)
            }

        }
    }
}
