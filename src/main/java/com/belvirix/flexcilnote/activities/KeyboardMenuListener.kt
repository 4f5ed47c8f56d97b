package com.belvirix.flexcilnote.activities

import android.graphics.Rect
import android.util.SizeF
import android.view.View
import app.control.DrawingResources
import app.control.ViewMetrics
import app.editing.TextBoxEditorManager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout
import com.belvirix.flexcilnote.ui.ballonpopup.fontsize.FontSizeSelectorLayout
import com.belvirix.flexcilnote.ui.keyboard.EditTextKeyboardCustomMenuLayout

/**
 * The bar over the keyboard while a text box is edited. Its colour and size buttons show their
 * balloons, whose listeners (WritingViewColorListener, WritingViewFontSizeListener) apply the
 * choice to the text box and the bar; plus and minus step the size by one point.
 */
internal class KeyboardMenuListener(private val activity: WritingViewActivity) :
    EditTextKeyboardCustomMenuLayout.ActionListener, EditTextKeyboardCustomMenuLayout.Listener {

    private fun show(button: View?, layout: Int, size: SizeF?, bind: (View) -> Unit) {
        val container = activity.ballonPopupContainer ?: return
        val content = container.inflateContent(layout, ViewMetrics.screenSize, true) ?: return
        bind(content)
        val anchor = Rect()
        button?.getGlobalVisibleRect(anchor)
        activity.offsetRectForFragment(anchor)
        val shown = size ?: content.let {
            it.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            SizeF(it.measuredWidth.toFloat(), it.measuredHeight.toFloat())
        }
        container.show(anchor, shown, content)
    }

    override fun onFontColorSelected(color: Int, button: View) =
        show(button, DrawingResources.colorChangeLayoutRes, SizeF(ViewMetrics.colorPickerWidth, ViewMetrics.colorPickerHeight)) {
            (it as? CustomColorChangeLayout)?.apply {
                setColor(color)
                setListener(WritingViewColorListener(activity))
            }
        }

    override fun onFontSizeClick(fontSize: Int, button: View?) =
        show(button, R.layout.ballon_fontsize_selector_layout, null) {
            (it as? FontSizeSelectorLayout)?.setListener(WritingViewFontSizeListener(activity))
        }

    override fun onFontSizePlus() = WritingViewFontSizeListener(activity).let { it.onFontSizeSelected(it.currentFontSize + 1) }

    override fun onFontSizeMinus() = WritingViewFontSizeListener(activity).let { it.onFontSizeSelected(it.currentFontSize - 1) }

    /** An open balloon is closed first, so a colour picked there is applied to the box before its edit ends. */
    override fun onDone() {
        activity.ballonPopupContainer?.hidePopup()
        TextBoxEditorManager.detachEditor()
    }
}
