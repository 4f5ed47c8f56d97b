/*
 * Sizes and refreshes the floating pen list, whose recycler width must fit the room the floating
 * toolbar leaves. Both updateLayout and getRequiredWidth use the same formula to find the free
 * length. Without a ready stylus, that length comes from the screen width. With one, it comes from
 * the screen height minus the pen toolbar height. Either way the visible tool buttons and
 * parentRemainArea are taken off, and the adapter's calculateContentHeight turns that limit into
 * the width to use. setTextFlipDegree pushes the toolbar's tilt into the adapter and redraws only
 * when the angle really changes.
 */
package com.belvirix.flexcilnote.writingView.toolbar.pentool

import android.content.Context
import android.util.AttributeSet
import app.control.ViewMetrics
import app.drawing3.PenToolAdapter
import app.settings.ConfigManager
import com.belvirix.flexcilnote.edu.R

class FloatingPenButtonListView(context: Context, attrs: AttributeSet?) : PenButtonListView(context, attrs) {

    override fun updateLayout() {
        val width = itemListAdapter?.let {
            // This counts the visible tool items, so each button shown beside the pens takes one
            // tool button size away from the pens' room.
            val buttonSize = ConfigManager.toolModeSettings.getVisibleToolItems().size
            // For example, a 1000 px wide screen with 3 buttons of 50 px, parentRemainArea 100 and
            // a 60 px pen tool layout leaves 1000 - 150 - 100 - 60 = 690 px for the pens.
            val maxWidth = if (!ConfigManager.isStylusReady()) {
                // 펜/지우게 등 수가 줄어 든 만큼 pentool의 size를 줄여줌
                ViewMetrics.screenSize.width - (buttonSize * resources.getDimension(R.dimen.floatingtoolbar_toolbtn_size)) - parentRemainArea - resources.getDimension(R.dimen.floatingtoolbar_pentoollayout_size)
            } else {
                // 펜/지우게 등 수가 줄어들 만큼 pentool의 size를 줄여줌
                ViewMetrics.screenSize.height - ViewMetrics.pentoolbarHeight - (buttonSize * resources.getDimension(R.dimen.floatingtoolbar_toolbtn_size)) - parentRemainArea
            }
            // set width
            it.calculateContentHeight(maxWidth.toInt())
        }

        // width is null only when itemListAdapter is null, so this needs onFinishInflate to have
        // created the adapter first.
        itemRecyclerView?.layoutParams?.width = width!!

        itemRecyclerView?.requestLayout()
    }

    fun refreshAdapterData() {
        // The pens are reloaded first so that the notify below redraws the new list.
        invalidateAdapter()
        // itemListAdapter is typed PenToolAdapter, so this branch runs whenever an adapter exists.
        when (val adapter = itemListAdapter) {
            is PenToolAdapter -> {
                adapter.notifyDataSetChanged()
            }
        }
    }

    fun getRequiredWidth(): Int {
        val buttonSize = ConfigManager.toolModeSettings.getVisibleToolItems().size
        val maxWidth = if (!ConfigManager.isStylusReady()) {
            // 펜/지우게 등 수가 줄어 든 만큼 pentool의 size를 줄여줌
            ViewMetrics.screenSize.width - (buttonSize * resources.getDimension(R.dimen.floatingtoolbar_toolbtn_size)) - parentRemainArea - resources.getDimension(R.dimen.floatingtoolbar_pentoollayout_size)
        } else {
            // 펜/지우게 등 수가 줄어들 만큼 pentool의 size를 줄여줌
            ViewMetrics.screenSize.height - ViewMetrics.pentoolbarHeight - (buttonSize * resources.getDimension(R.dimen.floatingtoolbar_toolbtn_size)) - parentRemainArea
        }
        // Without an adapter, the whole free length is returned unchanged.
        return itemListAdapter?.calculateContentHeight(maxWidth.toInt()) ?: maxWidth.toInt()
    }

    fun setTextFlipDegree(degree: Float) {
        itemListAdapter?.let {
            // An unchanged angle skips the full rebind.
            if(degree != it.tiltAngle) {
                // The extra top padding of one density unit is applied only to an upright large
                // layout; any tilt resets it to 0.
                it.topPadding = if(degree == 0.0f && it.largeLayout) ViewMetrics.density.toInt() else 0
                it.tiltAngle = degree
                it.notifyDataSetChanged()
            }
        }
    }
}
