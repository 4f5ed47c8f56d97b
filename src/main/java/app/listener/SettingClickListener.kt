/*
 * Handles clicks on the main settings screen. Option 0 dims the slide-up area, option 1 starts the
 * premium purchase, and any other option opens the viewer settings category.
 */
package app.listener

import android.app.Activity
import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingLayout
import app.purchase.store.StoreLauncher

/**
 * SettingLayout 리소스를 클릭했을 때 콜백받기 위한 클래스입니다.
 */
class SettingClickListener(private val layout: SettingLayout, private val option: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (option) {
            // A null slideActionController makes this a no-op.
            0 -> layout.slideActionController?.setDimmed(true)
            // Requires the layout's context to be an Activity; the cast throws otherwise.
            1 -> StoreLauncher.launchPurchase((layout.context as Activity), "Premium")
            else -> {
                // When the layout reports it is incomplete, the category is opened through
                // showCategoryDetail instead of toggling the panels here.
                if (layout.isIncomplete()) {
                    layout.showCategoryDetail(SettingLayout.SettingCategory.VIEWER)
                } else {
                    // Marks the viewer button selected, then shows only the viewer panel and hides
                    // every other sub-panel; any panel still null is skipped.
                    layout.apply {
                        selectButton(btnViewer)
                        audioRecordLayout?.visibility = View.GONE
                        viewerLayout?.visibility = View.VISIBLE
                        aboutLayout?.visibility = View.GONE
                        generalLayout?.visibility = View.GONE
                        backupLayout?.visibility = View.GONE
                        feedbackLayout?.visibility = View.GONE
                        debugLayout?.visibility = View.GONE
                        syncCloudLayout?.visibility = View.GONE
                        labLayout?.visibility = View.GONE
                        myAccountLayout?.visibility = View.GONE
                        goToPremiumLayout?.visibility = View.GONE
                    }
                }
            }
        }
    }
}
