/*
 * Button-like layout that holds an icon and a label, both found by id once inflation ends. Until
 * then, every setter here does nothing. setTextAndColors records the normal and selected text
 * colors, and setSelect switches between them. setSelect also passes the selected state to the
 * layout, the icon and the label, so that state-list drawables can react.
 */
package com.belvirix.flexcilnote.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R

class IconTextButton(
    context: Context,
    attrs: AttributeSet
) : LinearLayout(
    context, attrs
){
    var iconView: ImageView? = null
    var textView: TextView? = null
    var normalColor: Int? = null
    var selectedColor: Int? = null

    fun setTextAndColors(resId: Int, normalColor: Int, selectedColor: Int) {
        textView?.setText(resId)
        textView?.setTextColor(normalColor)
        this.normalColor = normalColor
        this.selectedColor = selectedColor
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        iconView = findViewById<View>(R.id.id_icon_imageview) as? ImageView
        textView = findViewById<View>(R.id.id_icon_textview) as? TextView
    }

    fun setIcon(resId: Int) {
        iconView?.setImageResource(resId)
    }

    fun setSelect(selected: Boolean) {
        isSelected = selected

        iconView?.isSelected = selected

        textView?.isSelected = selected
        (if (selected) selectedColor else normalColor)?.let {
            textView?.setTextColor(it)
        }
    }

    fun setTextSizeDp(size: Float) {
        // Dip units scale with screen density but not with the user's font size setting.
        textView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
    }
}
