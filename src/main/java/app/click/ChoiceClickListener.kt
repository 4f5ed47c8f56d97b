/*
 * Forwards a row index to the adapter's selection listener: deselectItem when flag is true,
 * otherwise setMode with the adapter's current displayMode.
 */
package app.click

import android.view.View

class ChoiceClickListener(val flag: Boolean, val owner: DMCCourseListItemAdapter, val index: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        if (flag) {
            owner.selectionListener?.deselectItem(index)
        } else {
            owner.selectionListener?.setMode(index, owner.displayMode)
        }
    }
}
