/*
 * Guide view that holds text views for a current and a maximum page number. Both are bound by id
 * after inflation and stay null until then.
 */
package com.belvirix.flexcilnote.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R

class PageSliderMovingGuide(
    context: Context,
    attrs: AttributeSet
) : FrameLayout(
    context, attrs
) {
    var pageNumView: TextView? = null
    var maxPageNumView: TextView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        pageNumView = findViewById<View>(R.id.id_page_num_tv) as? TextView
        maxPageNumView = findViewById<View>(R.id.id_max_page_num_tv) as? TextView
    }
}
