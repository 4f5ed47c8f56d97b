/*
 * Shows one level of categories in the slide-up list and decides for each row whether it shows a
 * check or a next arrow. updateItems changes the data by replacing the list and the selection and
 * rebinding every row. Selection, check and arrow are set only while selectedCategory is non-null.
 * The selected row gets an arrow if it has subcategories and a check otherwise, and other rows get
 * an arrow unless they are childless all-items entries or MINOR. Clicks go to a
 * CategorySelectHandler built for each row.
 */
package app.elvetia

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R

class SlideUpCategoryAdapter(
    context: Context,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class SlideUpCategoryViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.elvetia_category_list_item_layout_in_slideup,
                parent,
                false
            )
        )

    var listener: DownloadListener? = null
    var selectedCategory: CategoryItem? = null
    private val items = arrayListOf<CategoryItem>()

    @SuppressLint("NotifyDataSetChanged")
    fun updateItems(items: List<CategoryItem>, selectedCategory: CategoryItem) {
        // The given elements are copied into this adapter's own list, so later changes to the
        // caller's list do not show here until updateItems is called again.
        this.items.clear()
        this.items.addAll(items)

        this.selectedCategory = selectedCategory

        // Rebinds every row because both the list and the highlighted row may have changed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val categoryItem = items.getOrNull(position) as? CategoryItem ?: return
        val view = holder.itemView

        val containerView = view.findViewById<View>(R.id.ic_category_container) as? ConstraintLayout
        val categoryTextView = view.findViewById<View>(R.id.id_category_text) as? TextView
        val checkImageView = view.findViewById<View>(R.id.id_category_check) as? ImageView
        val nextButton = view.findViewById<View>(R.id.id_category_next_btn) as? ImageView

        selectedCategory?.let { selectedCategory ->
            if (selectedCategory.id == categoryItem.id) {
                containerView?.isSelected = true
                // E.g. a selected item with two subcategories hides the check and shows the next
                // arrow, while one with none shows the check instead.
                val hasSub = categoryItem.subcategories.isNotEmpty()
                if (hasSub) {
                    checkImageView?.visibility = ViewGroup.INVISIBLE
                    nextButton?.visibility = ViewGroup.VISIBLE
                } else {
                    checkImageView?.visibility = ViewGroup.VISIBLE
                    nextButton?.visibility = ViewGroup.INVISIBLE
                }
            } else {
                containerView?.isSelected = false
                checkImageView?.visibility = ViewGroup.INVISIBLE
                // 没有子元素的 all items，或者 MINOR 类型，都不需要显示next按钮
                if ((categoryItem.subcategories.isEmpty() && categoryItem.isIncludeAllItem) || categoryItem.categoryType == CategoryLevel.MINOR) {
                    nextButton?.visibility = ViewGroup.INVISIBLE
                } else {
                    nextButton?.visibility = ViewGroup.VISIBLE
                }
            }
        }

        categoryTextView?.text = categoryItem.name


        // The handler is created anew at each bind, so it captures this bind's position and item.
        val handler = CategorySelectHandler(this, position, categoryItem, 1)
        containerView?.setOnClickListener(handler)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        val view = SlideUpCategoryViewHolder(parent)

        return view
    }


}
