package com.belvirix.flexcilnote.ui.modalpopup

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.View
import com.amplifyframework.devmenu.TargetClickListener
import com.belvirix.flexcilnote.edu.R

/**
 * Confirm popup whose confirm button is enabled only while its check box is ticked, for decisions
 * that cannot be undone (such as overwriting the other side of a sync).
 */
class CheckedConfirmPopupContentsLayout(context: Context, attrs: AttributeSet?) :
    ConfirmPopupContentsLayout(context, attrs) {

    var checkButton: View? = null

    override val confirmKind: Int get() = 2
    override val cancelKind: Int get() = 1

    override fun onFinishInflate() {
        super.onFinishInflate()
        checkButton = findViewById(R.id.id_check_button)
        checkButton?.setOnClickListener(TargetClickListener(22, this))
        checkButton?.isSelected = false
        confirmButton?.isEnabled = false
    }

    fun setHtmlMessage(html: String) {
        messageText?.text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    }
}
