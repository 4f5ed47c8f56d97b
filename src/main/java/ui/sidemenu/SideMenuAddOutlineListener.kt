/*
 * Handles clicks on two entries of the side menu's more popup, with type choosing the entry. Each
 * click first logs an analytics event. It then either calls the layout's item click listener at
 * once or, on a compact layout, posts a runnable that calls it 350 ms later. Most paths then
 * dismiss the popup.
 */
package ui.sidemenu

import analytics.AnalyticsTracker
import android.os.Bundle
import android.view.View
import app.control.ViewMetrics
import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.SideNavigationMoreMenuLayout

class SideMenuAddOutlineListener(
        val layout: SideNavigationMoreMenuLayout,
        val type: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                // Any failure while logging is caught and printed, so the menu action below still
                // runs.
                try {
                    val bundle = Bundle()
                    bundle.putString("stringValue", "dev_SideMorePopup_Add")
                    bundle.putString("osValue", "android")
                    AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // A null lock icon compares unequal to GONE, just like a visible one, so both take
                // the else branch, which calls onDuplicatePage and leaves the popup open.
                if (layout.addPageLockIcon?.visibility == View.GONE) {
                    if (ViewMetrics.isCompactLayout()) {
                        layout.dismissPopup()
                        // The popup is dismissed before this is scheduled. Runnable type 1 calls
                        // onExportPage after 350 ms, the same callback the wide layout calls
                        // directly.
                        layout.postDelayed(SideMenuAddRotateRunnable(layout, 1), 350L)
                    } else {
                        layout.getItemClickListener()?.onExportPage()
                        layout.dismissPopup()
                    }
                } else {
                    layout.getItemClickListener()?.onDuplicatePage()
                }
            }
            else -> {
                try {
                    val bundle = Bundle()
                    bundle.putString("stringValue", "dev_SideMorePopup_Outline")
                    bundle.putString("osValue", "android")
                    AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (ViewMetrics.isCompactLayout()) {
                    // Runnable type 0 calls onShowSettings after 350 ms. dismissPopup below runs
                    // before it.
                    layout.postDelayed(SideMenuOutlineDeleteRunnable(layout, 0), 350L)
                } else {
                    layout.getItemClickListener()?.onShowSettings()
                }
                layout.dismissPopup()
            }
        }
    }
}
