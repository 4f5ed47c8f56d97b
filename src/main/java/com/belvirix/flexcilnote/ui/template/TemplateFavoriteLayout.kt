/*
 * Shows the favourite templates as a grid inside a frame and maps touch points back to favourite
 * positions. Once inflated, onFinishInflate finds the grid list, gives it a grid manager and an
 * item width, and re-pads it whenever it reports a new span count. reloadFavorites copies the
 * stored favourites into the adapter and redraws, and hitTestItem (also reached through
 * getIndexAt) finds the visible item whose widened between-item area holds a point, while
 * clearSelection unmarks those areas. The list and its manager stay null until inflation finishes,
 * so hit tests before then return -1.
 */
package com.belvirix.flexcilnote.ui.template

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.GridRecyclerView
import com.belvirix.flexcilnote.ui.GridTemplateListRecyclerView
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateFavoriteDataController
import app.control.DrawingResources
import app.control.ViewMetrics
import app.template.TemplateFavoriteActionListener
import app.template.TemplateFavoriteAdapter
import app.template.TemplateFavoriteListItem
import app.template.FavoriteTemplateListener

class TemplateFavoriteLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var layoutManager: GridLayoutManager? = null
    private var favoriteTemplateList: GridTemplateListRecyclerView? = null
    /**
     * Built with the layout itself, so the adapter exists before inflation and reloadFavorites can
     * fill it at any time.
     */
    private val adapter = TemplateFavoriteAdapter(context, TemplateFavoriteActionListener(this))
    var listener: FavoriteTemplateListener? = null
        private set

    val favoriteTemplateListAdapter: TemplateFavoriteAdapter
        get() = adapter

    // The names the note editor uses for the parts above.
    val linearLayoutManager: GridLayoutManager? get() = layoutManager
    val templateRecycler: GridTemplateListRecyclerView? get() = favoriteTemplateList

    /** The favourite slot under [point] (in this layout's coordinates); see [hitTestItem]. */
    fun getIndexAt(point: PointF): Int = hitTestItem(point)

    fun refreshList() = reloadFavorites()

    fun setListener(listener: FavoriteTemplateListener) {
        this.listener = listener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        favoriteTemplateList = findViewById(R.id.favorite_template_listview)
        // Cell width is the template width plus both spacings, the same three values the padding
        // callback subtracts back out.
        favoriteTemplateList?.gridItemWidth =
            (DrawingResources.noteEditTemplateWidth + DrawingResources.noteEditItemBetweenSpace + DrawingResources.noteEditItemSpace)
        // A span count of 1 is only the starting value; each new count reaches the callback below.
        layoutManager = GridLayoutManager(context, 1)
        favoriteTemplateList?.layoutManager = layoutManager
        favoriteTemplateList?.setOnUpdateGridSpanCountListener(object : GridRecyclerView.SpanCountListener {
            override fun onSpanCountChanged(parentWidth: Int, spanCount: Int) {
                // Leftover room in one cell, e.g. parentWidth 1000 and spanCount 3 give 333, and a
                // template width of 150 with spacings 10 and 20 leave 153 for the left padding.
                val spaceWidth =
                    ((parentWidth.toFloat() / spanCount.toFloat()).toInt() - DrawingResources.noteEditTemplateWidth - DrawingResources.noteEditItemSpace - DrawingResources.noteEditItemBetweenSpace).toInt()
                // When the template and spacings fill the cell or overflow it, the left padding is
                // 0 rather than negative; the right padding is the two spacings either way.
                if (spaceWidth > 0) {
                    favoriteTemplateList?.setPadding(
                        spaceWidth, 0,
                        (DrawingResources.noteEditItemSpace + DrawingResources.noteEditItemBetweenSpace).toInt(),
                        0
                    )
                } else {
                    favoriteTemplateList?.setPadding(
                        0, 0,
                        (DrawingResources.noteEditItemSpace + DrawingResources.noteEditItemBetweenSpace).toInt(),
                        0
                    )
                }
            }
        })
        favoriteTemplateList?.adapter = adapter
    }

    /**
     * Returns the adapter position whose between-item area, widened sideways, contains the point,
     * or -1 when the point is outside the list or matches no visible item.
     */
    fun hitTestItem(point: PointF): Int {
        val hitRect = Rect()
        favoriteTemplateList?.getHitRect(hitRect)

        if (hitRect.contains(point.x.toInt(), point.y.toInt())) {
            // Shifts the point into the list's own coordinates so it can be compared with the
            // children's hit rects.
            val viewPoint = PointF(point.x - hitRect.left, point.y - hitRect.top)

            val first = layoutManager?.findFirstVisibleItemPosition()
            val last = layoutManager?.findLastVisibleItemPosition()
            if (first != null && last != null) {
                // Only laid-out visible positions are tested; a position with no view is skipped.
                for (i in first..last) {
                    val item = layoutManager?.findViewByPosition(i)
                    if (item != null) {
                        val rect = Rect()
                        item.getHitRect(rect)
                        val itemPoint = PointF(
                            viewPoint.x - rect.left,
                            viewPoint.y - rect.top
                        )
                        // Items without a between-item view can never be hit.
                        item.findViewById<View?>(R.id.id_between_item)?.let {
                            val space1 =
                                item.findViewById<View?>(R.id.id_space1)?.width ?: (6 * ViewMetrics.density).toInt()
                            val space2 =
                                item.findViewById<View?>(R.id.id_space2)?.width ?: (6 * ViewMetrics.density).toInt()
                            // Widen the between-item area by its own width plus the neighbouring spacers
                            val spaceRect = Rect()
                            it.getHitRect(spaceRect)
                            val spaceWidth = spaceRect.width()
                            // With a 4 px area and two 6 px spacers, the rect grows by 10 px on
                            // each side, 24 px wide in all.
                            spaceRect.left -= (spaceWidth + space1)
                            spaceRect.right += (spaceWidth + space2)

                            if (spaceRect.contains(itemPoint.x.toInt(), itemPoint.y.toInt())) {
                                // Positions are tried in ascending order, so where widened areas
                                // overlap the lower position wins.
                                return i
                            }
                        }
                    }
                }
            }
        }

        return -1
    }

    @SuppressLint("NotifyDataSetChanged")
    fun clearSelection() {
        // Only the bound visible views are unmarked directly; the full rebind that follows leaves
        // other rows to whatever the adapter binds.
        val first = layoutManager?.findFirstVisibleItemPosition()
        val last = layoutManager?.findLastVisibleItemPosition()
        if (first != null && last != null) {
            for (i in first..last) {
                val item = layoutManager?.findViewByPosition(i)
                item?.findViewById<View?>(R.id.id_between_item)?.isSelected = false
            }
        }
        adapter.notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun reloadFavorites() {
        // Ids are list indexes, so a favourite's id changes when the stored order changes; a null
        // name becomes an empty string.
        val items = TemplateFavoriteDataController.templateFavorite.list.mapIndexed { index, it ->
            TemplateFavoriteListItem(index.toLong(),
                it.key,
                it.name ?: "",
                TemplateDataController.getSectionIndex(it.subCategory),
                it.fileName,
                it.copyright?.let { text -> String(text.toCharArray()) },
                it.isPlanner,
                it.isCustomTemplate
            )
        }
        // The adapter's list is replaced in place, then fully rebound.
        adapter.items.clear()
        adapter.items.addAll(items)
        adapter.notifyDataSetChanged()
    }
}
