package app.popup

import android.view.View

import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupNoneSelectionMenuContainerLayout

/**
 * Click listener for the none-selection popup menu buttons.
 *
 * The [actionIndex] determines which callback to dispatch via the parent's actionListener:
 *
 * - 0 = first action
 * - any other value = second action
 */
class PopupNoneSelectionClickListener(
    private val menuLayout: PopupNoneSelectionMenuContainerLayout,
    private val actionIndex: Int
) : View.OnClickListener {

    /**
     * Index 0 selects the first action and every other index the second. Nothing happens when
     * actionListener is null.
     */
    override fun onClick(v: View) {
        val menuLayout = menuLayout
        when (actionIndex) {
            0 -> {
                // 0 = onFirstAction
                menuLayout.actionListener?.onFirstAction()
            }
            else -> {
                // otherwise onSecondAction
                menuLayout.actionListener?.onSecondAction()
            }
        }
    }
}
