package com.belvirix.flexcilnote.writingView.writingContent.popupmenu

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import app.colorpicker.RecentColorStore
import app.popup.PopupPenColorClickListener
import com.belvirix.flexcilnote.edu.R

/**
 * Pen colour row of the object menu: two recent colours and a button for more colours.
 */
class PopupPenColorEditMenuLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface ActionListener {
        fun onColorPreview(color: Int)
        fun onColorSelected(color: Int)
        /** Reports where the more-colours button is on screen, to anchor the colour picker. */
        fun onRectChanged(rect: Rect)
    }

    var actionListener: ActionListener? = null
    var moreColorButton: ImageButton? = null
    private var colorButton1: ImageButton? = null
    private var colorButton2: ImageButton? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        colorButton1 = findViewById<View>(R.id.id_recent_colorbtn1) as? ImageButton
        colorButton2 = findViewById<View>(R.id.id_recent_colorbtn2) as? ImageButton
        moreColorButton = findViewById<View>(R.id.id_pen_color_more) as? ImageButton
        moreColorButton?.setOnClickListener {
            val rect = Rect()
            moreColorButton?.getGlobalVisibleRect(rect)
            actionListener?.onRectChanged(rect)
        }
    }

    fun setColorButtonsVisible(visible: Boolean) {
        val v = if (visible) View.VISIBLE else View.GONE
        colorButton1?.visibility = v
        colorButton2?.visibility = v
    }

    /**
     * Paints the two buttons with the newest recent colours. The click listener reads index 0 for
     * the first button and index 4 for the second, so the list handed to it is padded to five.
     */
    fun populateColorButtons() {
        val recent = RecentColorStore.getColors()
        val first = recent.getOrNull(0) ?: DEFAULT_COLOR_1
        val second = recent.getOrNull(1) ?: DEFAULT_COLOR_2
        val colorList = arrayListOf(first, first, first, first, second)
        colorButton1?.setBackgroundColor(first)
        colorButton2?.setBackgroundColor(second)
        colorButton1?.setOnClickListener(PopupPenColorClickListener(this, colorList, 0))
        colorButton2?.setOnClickListener(PopupPenColorClickListener(this, colorList, 1))
    }

    companion object {
        private const val DEFAULT_COLOR_1 = 0xffe02020.toInt()
        private const val DEFAULT_COLOR_2 = 0xfffa6400.toInt()
    }
}
