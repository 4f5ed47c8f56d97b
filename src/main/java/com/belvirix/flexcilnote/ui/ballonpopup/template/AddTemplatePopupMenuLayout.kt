/*
 * A popup menu layout with an image entry and a file entry. In onFinishInflate, each entry gets
 * its own click object, built from a numeric code and this layout. When the popup closes, the
 * stored TemplateMenuCallback's onItemClick runs, so a callback must be supplied through
 * setOnItemClickListener or itemClickListener first.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.template

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.amplifyframework.devmenu.TargetClickListener
import com.belvirix.flexcilnote.edu.R
import app.mainui.ViewClickDispatcher
import app.popup3.AudioOptionsView
import templatemenu.TemplateMenuCallback

class AddTemplatePopupMenuLayout(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), AudioOptionsView {

    /**
     * Runs on every close, not only after an entry was tapped; with no callback set, nothing
     * happens.
     */
    override fun onPopupClosed() {
        itemClickListener?.onItemClick()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The as? cast gives null when the view is missing or is not a LinearLayout, and the ?.
        // call then leaves that entry without a click listener.
        val imageContainer = findViewById<View>(R.id.id_template_image_container) as? LinearLayout
        imageContainer?.setOnClickListener(TargetClickListener(21, this))

        val fileContainer = findViewById<View>(R.id.id_template_file_container) as? LinearLayout
        fileContainer?.setOnClickListener(ViewClickDispatcher(25, this))
    }

    fun setOnItemClickListener(listener: TemplateMenuCallback?) {
        itemClickListener = listener
    }


    companion object {
        const val defaultIndex = 0
    }
    /**
     * Public and nullable, so it can be set directly or through setOnItemClickListener; the two
     * paths write the same field.
     */
    var itemClickListener: TemplateMenuCallback? = null

}
