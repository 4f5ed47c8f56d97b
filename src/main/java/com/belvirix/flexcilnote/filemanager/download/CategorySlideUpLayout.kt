/*
 * Shows one level of a category tree as a one-column list in a slide-up panel, with a title, a
 * subtitle and a back button. Tapping a final entry sends the tap to the DownloadObserver. Tapping
 * any other entry selects it and opens a nested CategorySlideUpLayout for the next level. That
 * nested layout's observer forwards to this layout's listener, so a choice at any depth reaches
 * the observer of the outermost layout. setCategoryItems and SlideUpStatusListener together reopen
 * a stored path of levels, one popover at a time, each time a reloadable popover finishes sliding.
 */
package com.belvirix.flexcilnote.filemanager.download

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SlideUpContentController

import app.elvetia.CategoryEntity
import app.elvetia.CategoryItem
import app.elvetia.ElveTiaCategoryStore
import app.elvetia.DownloadListener
import app.elvetia.DownloadObserver
import app.elvetia.SlideUpCategoryAdapter
import app.elvetia.VersionPart

import app.listener.SlideStatusListener

class CategorySlideUpLayout(context: Context, attributeSet: AttributeSet?) :
    FrameLayout(context, attributeSet) {

    var slideUpController: SlideUpContentController? = null
    private var selectedItem: CategoryEntity? = null
    private var listener: DownloadObserver? = null
    private var titleView: TextView? = null
    private var subTitleView: TextView? = null
    private var backButton: ImageButton? = null
    private var subCategoryList: RecyclerView? = null
    private var layoutManager: GridLayoutManager? = null
    private var subCategoryAdapter: SlideUpCategoryAdapter? = null
    /**
     * Holds the entities still to be reopened, as stored by setCategoryItems;
     * SlideUpStatusListener reads it from the layout that opened a popover.
     */
    private var items: List<CategoryEntity> = arrayListOf<CategoryEntity>()

    override fun onFinishInflate() {
        super.onFinishInflate()
        titleView = findViewById(R.id.id_category_title_textview)
        subTitleView = findViewById(R.id.id_category_sub_title_textview)
        backButton = findViewById(R.id.ic_category_back)
        backButton?.run {
            this.setOnClickListener {
                // The back button changes nothing in this layout; it only passes setDimmed(true)
                // to the controller, and does nothing when no controller is set.
                slideUpController?.setDimmed(true)
            }
        }
        subCategoryList = findViewById<RecyclerView>(R.id.id_sub_category_list_recycler_view)

        val spanCount = 1
        layoutManager = GridLayoutManager(context, spanCount)
        subCategoryAdapter = SlideUpCategoryAdapter(context)?.apply {
            this.listener = object : DownloadListener {
                override fun notifyDownloadProgress(update: Int, category: CategoryItem) {
                    // An entry counts as final when it has no subcategories and includes all
                    // items, or when it is already MINOR. Only those go to the observer; any other
                    // tap drills down.
                    if ((category.subcategories.size == 0 && category.isIncludeAllItem) ||
                        category.categoryType == VersionPart.MINOR) {
                        this@CategorySlideUpLayout.listener?.notifyDownloadUpdate(update, category)
                    } else {
                        selectCategoryByIndex(update)
                        // Drilling down always starts the child level at index 0 and does not
                        // replay on close.
                        openCategoryPopover(0, category, false)
                    }
                }
            }
        }
        subCategoryList?.layoutManager = layoutManager
        subCategoryList?.adapter = subCategoryAdapter
    }

    fun setCategorySlideUpLayoutListener(listener: DownloadObserver) {
        this.listener = listener
    }

    /**
     * Must be called before selectCategoryByIndex can do anything, because selection is stored on
     * selectedItem.
     */
    fun setItem(item: CategoryEntity) {
        selectedItem = item
        selectedItem?.let {
            subCategoryAdapter?.updateItems(it.categories, it.getSelectedCategory())
        }
        // Falls back to fixed strings when there is no parent name or no selected category.
        titleView?.text = selectedItem?.parentCategoryName ?:
                context?.getString(R.string.edu_digital_content_major_category_text)
        subTitleView?.text = selectedItem?.getSelectedCategory()?.name ?:
                context?.getString(R.string.nav_page_filter_all)
        // Only the top (MAJOR) level hides the back button.
        if (selectedItem?.categoryType == VersionPart.MAJOR) {
            backButton?.visibility = GONE
        } else {
            backButton?.visibility = View.VISIBLE
        }
    }

    fun setCategoryItems(items: ArrayList<CategoryEntity>) {
        // Needs at least two entities; with zero or one, nothing happens. Example: [A, B, C] drops
        // A, stores [B, C], selects A's index and opens A's selected category at B's index. The
        // next popover then receives [B, C], stores [C] and opens at C's index. A list of one
        // stops the chain.
        if (items.size > 1) {
            val item = items.removeAt(0)
            this.items = items
            selectCategoryByIndex(item.selectedIndex)
            openCategoryPopover(this.items[0].selectedIndex, item.getSelectedCategory(), true)
        }
    }

    fun setSlideActionController(slideUpController: SlideUpContentController?) {
        this.slideUpController = slideUpController
    }

    /**
     * Changing the index rebuilds the adapter's items from the same entity, so the list and the
     * subtitle show the new selection together.
     */
    private fun selectCategoryByIndex(index: Int) {
        selectedItem?.selectedIndex = index
        selectedItem?.let {
            subCategoryAdapter?.updateItems(it.categories, it.getSelectedCategory())
        }
        subTitleView?.text = selectedItem?.getSelectedCategory()?.name ?:
                context.getString(R.string.nav_page_filter_all)
    }

    fun openCategoryPopover(index: Int, category: CategoryItem, reloadOnClose: Boolean) {
        val entry = slideUpController?.getSlideUpEntry(R.layout.slideup_digitalcontents_category_layout, true)
        val innerSlideupLayout = slideUpController?.getInnerSlideupLayout()

        // Does nothing if the controller has no popover container, and returns silently if the
        // entry's content view is not a CategorySlideUpLayout.
        entry?.popoverContainer?.let { popoverLayout ->
            val layout = entry?.contentView as? CategorySlideUpLayout ?: return
            // The child level is one step deeper: MAJOR gives MIDDLE, while MIDDLE and MINOR both
            // give MINOR, so MINOR is the deepest level.
            val type =
                when (category.categoryType) {
                    VersionPart.MAJOR -> VersionPart.MIDDLE
                    VersionPart.MIDDLE, VersionPart.MINOR -> VersionPart.MINOR
                }
            val list = ElveTiaCategoryStore
                .getSubCategories(category.id)
            layout.setItem(
                CategoryEntity(
                    list,
                    index!!,
                    category.name,
                    type
                )
            )
            layout.setSlideActionController(innerSlideupLayout)
            // The nested observer looks up this layout's listener when it fires, not when the
            // popover opens.
            layout.setCategorySlideUpLayoutListener(object : DownloadObserver {
                override fun notifyDownloadUpdate(update: Int, category: CategoryItem) {
                    listener?.notifyDownloadUpdate(update, category)
                }
            })
            innerSlideupLayout?.setContentContainerBackgroundResource(R.color.colorTransparent)
            // Remembers whether to replay the stored path, which layout opened the popover and the
            // new layout, for use in onSlideEnd.
            innerSlideupLayout?.setSlideUpUIStatusListener(SlideUpStatusListener(reloadOnClose, this, layout))
            popoverLayout.matchContentSize()
            layout.layoutParams?.width = LayoutParams.MATCH_PARENT
            slideUpController?.showContent(popoverLayout, false, true)
        }
    }

    /**
     * Only onSlideEnd does anything; the other slide events are ignored.
     */
    class SlideUpStatusListener(
        private val reloadOnClose: Boolean,
        private val categoryLayout: CategorySlideUpLayout,
        private val popoverLayout: CategorySlideUpLayout) : SlideStatusListener {
        override fun onSlideStart() {
            //don't implemet
        }

        override fun onSlideEnd() {
            if (reloadOnClose == true) {
                // Copies the opener's list, because setCategoryItems removes the first entry from
                // the list it is given; without the copy, the opener's stored path would shrink.
                val lastItems = arrayListOf<CategoryEntity>()
                categoryLayout.items.forEach {
                    lastItems.add(it)
                }
                popoverLayout.setCategoryItems(lastItems)
            }
        }

        override fun onShown() {
            //don't implemet
        }

        override fun onHidden() {
            //don't implemet
        }

        override fun onDimmed() {
            //don't implemet
        }

    }

    companion object {
        const val DEFAULT_POSITION = 0
    }
}
