/*
 * Handles clicks on two side-menu popup entries, with type choosing which one. Each click logs an
 * analytics event, and a failure there is only printed. It then calls an item-click callback
 * directly or, on a compact layout, through a runnable posted with a 350 ms delay. The second
 * entry first checks its lock icon.
 */
package ui.sidemenu

import analytics.AnalyticsTracker
import android.os.Bundle
import android.view.View
import app.control.ViewMetrics
import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.SideNavigationMoreMenuLayout

class SideMenuBookmarkPopupnoteListener(
        val layout: SideNavigationMoreMenuLayout,
        val type: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                try {
                    val bundle = Bundle()
                    bundle.putString("stringValue", "dev_SideMorePopup_Bookmark")
                    bundle.putString("osValue", "android")
                    AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (ViewMetrics.isCompactLayout()) {
                    // Runnable type 0 calls onAddOutline, the same callback the wide layout calls
                    // directly. dismissPopup below runs before the delay ends.
                    layout.postDelayed(SideMenuBookmarkRotateRunnable(layout, 0), 350L)
                } else {
                    layout.getItemClickListener()?.onAddOutline()
                }
                layout.dismissPopup()
            }
            else -> {
                try {
                    val bundle = Bundle()
                    bundle.putString("stringValue", "dev_SideMorePopup_OpenPopupnote")
                    bundle.putString("osValue", "android")
                    AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // A null icon fails this test like a visible one, so either case calls
                // onDuplicatePage without dismissing the popup.
                if (layout.pageOpenWithPopupLockIcon?.visibility == View.GONE) {
                    if (ViewMetrics.isCompactLayout()) {
                        // The Int 350 widens to the Long delay. Runnable type 0 calls
                        // onDeletePage, which matches the direct call on the other path.
                        layout.postDelayed(SideMenuPopupnoteExportRunnable(layout, 0), 350)
                    } else layout.getItemClickListener()?.onDeletePage()
                    layout.dismissPopup()
                } else {
                    layout.getItemClickListener()?.onDuplicatePage()
                }
            }
        }
    }
}
