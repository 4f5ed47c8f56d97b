/*
 * Menu popup view that, after inflation, creates a BallonMenuAdapter and a one-column grid layout
 * manager and attaches both to the recycler found by id. getContentSize reports a fixed default
 * width and a height summed from the adapter's items by row kind, clamped between minimum and
 * maximum dimensions. The controller passed to setBallonMenuActionController is kept in
 * actionController.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.menu

import android.content.Context
import android.util.AttributeSet
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R
import ui.balloon.BalloonMenuController
import ui.balloon.BalloonMenuView
import kotlin.math.max
import kotlin.math.min

open class DefaultBallonPopupCheckableMenuContainerLayout(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(
    context, attrs
), BalloonMenuView {
    @JvmField
    var container: ViewGroup? = null

    private var itemRecycler: RecyclerView? = null
    private var adapter: BallonMenuAdapter? = null
    /**
     * This is null until onFinishInflate runs. Callers fill the menu through its items.
     */
    val menuAdapter: BallonMenuAdapter? get() = adapter

    private var layoutManager: GridLayoutManager? = null

    @JvmField
    var actionController: BalloonMenuController? = null

    override fun getContentSize(): SizeF {
        val defaultWidth = context.resources.getDimension(R.dimen.ballon_menu_container_default_layout_width)
        var defaultHeight = context.resources.getDimension(R.dimen.ballon_menu_container_default_layout_height)
        val minHeight = context.resources.getDimension(R.dimen.ballon_menu_container_default_layout_minheight)
        val maxHeight = context.resources.getDimension(R.dimen.ballon_menu_container_default_layout_maxheight)

        // Before onFinishInflate there is no adapter, so the default height is used. For example,
        // if an item were 40, a separator 1 and its margin 4, then three items and one separator
        // sum to 40*3 + 1 + 4*2 = 129. An empty list sums to 0 and is raised to minHeight.
        val count = adapter?.let {
            val resources = it.context.resources
            val labelHeight = resources.getDimension(R.dimen.ballon_checkmenu_label_height)
            val itemHeight = resources.getDimension(R.dimen.ballon_checkmenu_item_height)
            val groupItemHeight = resources.getDimension(R.dimen.ballon_checkmenu_groupitem_height)
            val seperatorHeight = resources.getDimension(R.dimen.ballon_menu_item_seperator_height)
            val seperatorMargin = resources.getDimension(R.dimen.ballon_menu_item_seperator_margin_vert)

            var allHeight = 0f
            it.items.forEach { item ->
                allHeight += when(item.menuItemViewType) {
                    BallonMenuAdapter.MenuItemViewType.Seperator -> seperatorHeight + seperatorMargin * 2f
                    BallonMenuAdapter.MenuItemViewType.GroupItem -> groupItemHeight
                    BallonMenuAdapter.MenuItemViewType.Label -> labelHeight
                    else -> itemHeight
                }
            }

            // The clamp is applied upper first, so if minHeight were larger than maxHeight,
            // minHeight would win. For example, with min 100 and max 80, a sum of 129 becomes 80
            // and then 100.
            max(minHeight, min(maxHeight, allHeight))
        } ?: defaultHeight

        return SizeF(defaultWidth, count)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        itemRecycler = findViewById<View>(R.id.id_item_recycler) as? RecyclerView
        (context)?.also {context ->
            adapter = BallonMenuAdapter(context).also {
                // A span count of 1 in the default vertical orientation gives a single column of
                // rows.
                layoutManager = GridLayoutManager(context, 1)
                itemRecycler?.adapter = it
                itemRecycler?.layoutManager = layoutManager
            }
        }
    }

    override fun setBallonMenuActionController(actionController: BalloonMenuController?) {
        this.actionController = actionController
    }
}
