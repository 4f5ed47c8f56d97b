package menu

import android.view.View
import app.writing.listeners.PageAnnotationManager
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.OnItemMenuClickListener
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuBridge
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationSidemenuFragment

/**
 * Swipe menu of the side annotation list, whose one button deletes the row (or removes its link).
 * The editor's annotation index is passed by the list but the fragment reaches it itself.
 */
class ItemMenuClickListener(
    manager: PageAnnotationManager?,
    private val view: View,
    private val fragment: AnnotationSidemenuFragment
) : OnItemMenuClickListener {
    override fun onItemClick(menuBridge: SwipeMenuBridge?, adapterPosition: Int) {
        menuBridge ?: return
        menuBridge.smoothCloseMenu()
        if (menuBridge.position == 0) {
            // Posted so the delete runs after the menu has started closing.
            view.post { fragment.deleteItem(adapterPosition, true) }
        }
    }
}
