/*
 * Handles clicks on two side-menu popup entries, with type choosing which one. Each click logs an
 * analytics event, and a logging failure is only printed. A lock icon is then checked. When the
 * icon is GONE, the callback runs directly or through a posted runnable. When it is visible or
 * null, onDuplicatePage is called and the popup stays open.
 */
package ui.sidemenu

import analytics.AnalyticsTracker
import android.os.Bundle
import android.view.View
import app.control.ViewMetrics
import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.SideNavigationMoreMenuLayout

class SideMenuRotateDeleteListener(
        val layout: SideNavigationMoreMenuLayout,
        val type: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                try {
                    val bundle = Bundle()
                    bundle.putString("stringValue", "dev_SideMorePopup_RotatePage")
                    bundle.putString("osValue", "android")
                    AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (layout.addPageRotateLockIcon?.visibility == View.GONE) {
                    if (ViewMetrics.isCompactLayout()) {
                        // Runnable type 0 calls onRotatePage after 350 ms. dismissPopup on the
                        // next line runs first.
                        layout.postDelayed(SideMenuAddRotateRunnable(layout, 0), 350)
                        layout.dismissPopup()
                    } else {
                        // post queues the runnable with no delay, and type 1 calls onRotatePage.
                        // This branch does not call dismissPopup.
                        layout.post(SideMenuBookmarkRotateRunnable(layout, 1))
                    }
                } else {
                    layout.getItemClickListener()?.onDuplicatePage()
                }
            }
            else -> {
                try {
                    val bundle = Bundle()
                    bundle.putString("stringValue", "dev_SideMorePopup_Delete")
                    bundle.putString("osValue", "android")
                    AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // As above, a null icon counts as not GONE and falls through to onDuplicatePage.
                if (layout.pageDeleteLockIcon?.visibility == View.GONE) {
                    if (ViewMetrics.isCompactLayout()) {
                        // Runnable type 1 calls onOpenWithPopup after 350 ms, matching the direct
                        // call on the wide layout. dismissPopup below runs on both paths.
                        layout.postDelayed(SideMenuOutlineDeleteRunnable(layout, 1), 350)
                    } else {
                        layout.getItemClickListener()?.onOpenWithPopup()
                    }
                    layout.dismissPopup()
                } else {
                    layout.getItemClickListener()?.onDuplicatePage()
                }
            }
        }
    }
}
