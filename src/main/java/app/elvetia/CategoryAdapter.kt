/*
 * Shows a chain of category names, one row per entry of items, drawing the last entry as the
 * current category and earlier ones as dimmed parents. Clicking a row passes its category and
 * on-screen rectangle to the listener. The adapter sends no change notifications itself, so
 * callers that edit items must notify it afterwards.
 */
package app.elvetia

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R

class CategoryAdapter(
    val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface CategoryAdapterListener {
        fun onCategoryClick(category: CategoryItem, clickedRect: Rect)
        fun onDismissRequested()
    }

    class CategoryViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.elvetia_category_item_layout, parent, false)
        )

    /**
     * Nullable; while it is unset, row clicks are ignored.
     */
    var listener: CategoryAdapterListener? = null
    val items = ArrayList<CategoryItem>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CategoryViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView

        val categoryItem = items.getOrNull(position) as? CategoryItem ?: return
        val container = view.findViewById<View>(R.id.ic_category_container) as? LinearLayout

        container?.setOnClickListener {
            // Filled with the visible part of the container in screen-global coordinates, so a row
            // that is partly scrolled off reports only its shown area.
            val globalVisibleRect = Rect()
            it.getGlobalVisibleRect(globalVisibleRect)
            listener?.onCategoryClick(categoryItem, globalVisibleRect)
        }

        val categoryTextView = view.findViewById<View>(R.id.ic_category_text) as? TextView
        categoryTextView?.text = categoryItem.name

        // the last item (current category) is highlighted, the parents are dimmed
        if (position == items.size - 1) {
            categoryTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_edu_common_basic_text))
        } else {
            categoryTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_edu_deactivate_text))
        }

        val dividerView = view.findViewById<View>(R.id.ic_category_divider) as? ImageView
        // For items [A, B, C], A shows no divider while B and C do, and only C gets the basic text
        // colour.
        dividerView?.visibility = if (position == 0) View.GONE else View.VISIBLE
    }
}
