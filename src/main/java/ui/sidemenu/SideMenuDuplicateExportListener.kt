/*
 * Handles clicks on two side-menu popup entries, with type choosing which one. Each click logs an
 * analytics event and only prints any exception from logging. The first entry checks a lock icon
 * before choosing a callback. The second calls its callback at once on wide layouts, or through a
 * runnable delayed 350 ms on compact ones.
 */
package ui.sidemenu

import analytics.AnalyticsTracker
import android.os.Bundle
import android.view.View
import app.control.ViewMetrics
import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.SideNavigationMoreMenuLayout

class SideMenuDuplicateExportListener(
        val layout: SideNavigationMoreMenuLayout,
        val type: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                try {
                    val bundle = Bundle()
                    bundle.putString("stringValue", "dev_SideMorePopup_Duplicate")
                    bundle.putString("osValue", "android")
                    AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // With the icon GONE, onAddBookmark runs and the popup closes. A visible or null
                // icon calls onDuplicatePage instead and leaves the popup showing.
                if (layout.addPageDuplicateLockIcon?.visibility == View.GONE) {
                    layout.getItemClickListener()?.onAddBookmark()
                    layout.dismissPopup()
                } else {
                    layout.getItemClickListener()?.onDuplicatePage()
                }

            }
            else -> {
                try {
                    val bundle = Bundle()
                    bundle.putString("stringValue", "dev_SideMorePopup_Export")
                    bundle.putString("osValue", "android")
                    AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (ViewMetrics.isCompactLayout()) {
                    // Runnable type 1 calls onClose, the same callback the wide layout calls at
                    // once. dismissPopup runs right after, well before the delayed call.
                    layout.postDelayed(SideMenuPopupnoteExportRunnable(layout, 1), 350L)
                } else {
                    layout.getItemClickListener()?.onClose()
                }
                layout.dismissPopup()
            }
        }
    }
}
