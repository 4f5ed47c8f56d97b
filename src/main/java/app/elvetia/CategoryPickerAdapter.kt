/*
 * Lists categories and marks the row whose id equals selectedCategory's id with a selected state
 * and a visible check. Each row's click goes through a kind 0 CategoryClickHandler, which passes
 * the row's position and category to listener.notifyDownloadStatus. The adapter sends no change
 * notifications itself, so callers that edit items or selectedCategory must notify it.
 */
package app.elvetia

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R

class CategoryPickerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class CategoryPickerViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.elvetia_category_list_item_layout,
            parent,
            false
        )
    )

    var listener: DownloadCallback? = null
    val items: ArrayList<CategoryItem> = ArrayList<CategoryItem>()

    override fun getItemCount(): Int {
        return items.size
    }
    var selectedCategory: CategoryItem? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val onClickListener: CategoryClickHandler
        val view = holder.itemView
        val viewHolder = view.findViewById<View>(R.id.ic_category_container) as? RelativeLayout
        val categoryTextView = view.findViewById<View>(R.id.ic_category_text) as? TextView
        val checkImageView = view.findViewById<View>(R.id.ic_category_check) as? ImageView
        val categoryItem = items.getOrNull(position) as? CategoryItem ?: return
        categoryTextView?.text = categoryItem.name
        // Both states are reset first because a recycled row may still show the check from the
        // category it was bound to before.
        viewHolder?.isSelected = false
        checkImageView?.visibility = View.INVISIBLE
        // Matching is by id, so an equal-id copy, such as one made by deepCopy, still counts as
        // selected.
        if (selectedCategory != null && selectedCategory!!.id == categoryItem.id) {
            viewHolder?.isSelected = true
            checkImageView?.visibility = View.VISIBLE
        }
        onClickListener = CategoryClickHandler(this, position, categoryItem)
        viewHolder?.setOnClickListener(onClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CategoryPickerViewHolder(parent)
    }
}
