/*
 * Switches the note edit layout's template tabs. Kind 0 shows the custom template tab and
 * refreshes its list, and any other kind hands the switch to selectCoverTab on the layout.
 */
package app.listener

import android.graphics.Typeface
import android.view.View
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout

class NoteEditTabListener(val layout: NoteEditLayout, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                // All three tabs are set each time, so whichever tab was selected before is
                // cleared, and only the selected tab is bold.
                layout.templateTab?.isSelected = false
                layout.templateTab?.setTypeface(null, Typeface.NORMAL)

                layout.favoriteTemplateTab?.isSelected = false
                layout.favoriteTemplateTab?.setTypeface(null, Typeface.NORMAL)

                layout.customTemplateTab?.isSelected = true
                layout.customTemplateTab?.setTypeface(null, Typeface.BOLD)

                layout.templateListView?.visibility = View.GONE
                layout.favoriteTemplateLayout?.visibility = View.GONE
                // The three content views are toggled to match the tabs, so only the custom
                // template layout stays visible.
                layout.customTemplateLayout?.visibility = View.VISIBLE

                layout.customTemplateLayout?.refreshTemplates()
            }
            else -> layout.selectCoverTab()
        }
    }
}
