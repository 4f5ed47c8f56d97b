/*
 * Restores the pressed row's normal background selector when its popup closes, then runs the
 * supplied callback, which the fragment uses to clear its popup-shown flag.
 */
package com.belvirix.flexcilnote.writingView.belradex.bookmark

import android.view.View
import com.belvirix.flexcilnote.edu.R

class BookmarkPopupDismissAction(
    private val itemView: View,
    private val dismissCallback: () -> Unit
) : () -> Unit {
    override fun invoke() {
        itemView.setBackgroundResource(R.drawable.ic_sidemenu_annotation_bg_selector)
        dismissCallback()
    }
}
