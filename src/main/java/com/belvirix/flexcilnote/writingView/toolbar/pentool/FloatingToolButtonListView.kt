/*
 * Works out how wide the floating tool buttons are and rotates them. Without an adapter, the width
 * falls back to the pen collection dimension. Otherwise it is the count of visible tool items
 * times the tool button size.
 */
package com.belvirix.flexcilnote.writingView.toolbar.pentool

import android.content.Context
import android.util.AttributeSet
import app.control.ViewMetrics
import app.drawing.model.ToolMode
import app.settings.ConfigManager
import com.belvirix.flexcilnote.edu.R

class FloatingToolButtonListView(context: Context, attrs: AttributeSet?) : ToolButtonListView(context, attrs) {

    fun getRequiredWidth(): Int {
        val dockSize = ViewMetrics.markerHalfWidth
        var resultValue = resources.getDimension(R.dimen.floatingtoolbar_pencollection_size).toInt()
        itemListAdapter?.let {
            val isGestureMode = ConfigManager.isGestureMode()
            // In gesture mode the eraser and shape items are left out, so 5 visible items that
            // include both give 3 buttons.
            val filterdList = ConfigManager.toolModeSettings.getVisibleToolItems().filter { if(isGestureMode) it != ToolMode.toolMode_eraser.value && it != ToolMode.toolMode_shape.value else true }
            // The button size is cut to an Int before it is multiplied, so any fractional pixels
            // are dropped per button.
            resultValue = filterdList.size * it.context.resources.getDimension(R.dimen.floatingtoolbar_toolbtn_size).toInt()
        }
        return resultValue
    }

    fun setRotate(degree: Float) {
        // The view, the adapter's rotation and the refresh are updated together so the buttons
        // redraw at the new angle.
        setViewDegree(degree)
        itemListAdapter?.rotation = degree
        refreshAdapter()
    }
}
