/*
 * Click handler for the side container whose behaviour is fixed by the mode given at construction:
 * it either closes the side content through the current fragment and the index provider, or shows
 * annotations after checking the saved type in ConfigManager.
 */
package app.belradex

import android.view.View
import app.settings.ConfigManager
import app.filemanager.option.SideContentType
import app.writing.listeners.ViewActionRunnable
import com.belvirix.flexcilnote.writingView.belradex.SideContainerLayout

internal class SideContainerClickListener(val container: SideContainerLayout, val mode: Int) :
        View.OnClickListener {

    override fun onClick(view: View?) {
        // mode 0 closes the current side content, any other mode switches to annotations
        when {
            mode != 0 -> {
                val contentType = ConfigManager.sideMenuContentType
                // Only when annotations are not already shown is a ViewActionRunnable with code 1
                // queued 300 ms ahead; setContentType runs first and also runs when the type is
                // unchanged.
                if (contentType != SideContentType.ANNOTATION) {
                    container.postDelayed(
                            ViewActionRunnable(1, container),
                            300L
                    )
                }
                container.setContentType(SideContentType.ANNOTATION)
            }
            else -> {
                container.contentContainer?.currentFragment?.hideContent()
                container.indexProvider?.onCloseRequested()
            }
        }
    }
}
