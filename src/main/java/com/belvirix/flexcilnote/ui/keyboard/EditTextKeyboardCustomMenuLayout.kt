package com.belvirix.flexcilnote.ui.keyboard

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import app.editor.keyboard.ClickDispatcher
import app.editor.keyboard.EditMenuClickListener
import app.mainui.ViewClickDispatcher
import com.belvirix.flexcilnote.edu.R

/**
 * Bar shown above the soft keyboard while a text box is edited: the font colour, the font size
 * with plus and minus, and done. Children: [R.id.id_font_color_button], [R.id.id_fontsize_textview],
 * [R.id.id_font_size_plus], [R.id.id_font_size_minus], [R.id.id_done].
 */
class EditTextKeyboardCustomMenuLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /** Edits of the text style. */
    interface ActionListener {
        fun onFontColorSelected(color: Int, button: View)
        fun onFontSizePlus()
        fun onFontSizeMinus()
    }

    /** The bar's own buttons. */
    interface Listener {
        fun onDone()
        fun onFontSizeClick(fontSize: Int, button: View?)
    }

    /** The colour swatch button; it shows the text box's current colour. */
    class ColorButton(context: Context, attrs: AttributeSet?) : AppCompatImageButton(context, attrs) {
        private var color: Int = Color.BLACK

        fun getCurrentColor(): Int = color

        fun setCurrentColor(color: Int) {
            this.color = color
            imageTintList = ColorStateList.valueOf(color)
        }
    }

    var actionListener: ActionListener? = null
    var listener: Listener? = null

    var fontColorButton: ColorButton? = null
    var fontSizeButton: TextView? = null

    /** Font size in points, as shown on [fontSizeButton]. */
    var fontSize: Float = 23f
        set(value) {
            field = value
            fontSizeButton?.text = value.toInt().toString()
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        fontColorButton = findViewById(R.id.id_font_color_button)
        fontColorButton?.setOnClickListener(ClickDispatcher(0, this))
        fontSizeButton = findViewById(R.id.id_fontsize_textview)
        fontSizeButton?.setOnClickListener(ViewClickDispatcher(28, this))
        fontSizeButton?.text = fontSize.toInt().toString()
        findViewById<View>(R.id.id_font_size_plus)?.setOnClickListener(EditMenuClickListener(this, 0))
        findViewById<View>(R.id.id_font_size_minus)?.setOnClickListener(EditMenuClickListener(this, 1))
        findViewById<View>(R.id.id_done)?.setOnClickListener(app.ui.callbacks.ClickDispatcher(1, this))
    }

    fun setFontColor(color: Int) {
        fontColorButton?.setCurrentColor(color)
    }
}
