/*
 * Row view for group menu items. After inflation it looks up its label and description text views
 * by id so the adapter can set both texts. Either one stays null if its id is absent or is not a
 * TextView.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.menu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R

class BallonMenuDefaultGroupButton(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(
    context,
    attrs
) {
    var labelView: TextView? = null
    var descriptionView: TextView? = null
    override fun onFinishInflate() {
        super.onFinishInflate()
        labelView = findViewById<View>(R.id.id_label_tv) as? TextView
        descriptionView = findViewById<View>(R.id.id_description_tv) as? TextView
    }


}
