/*
 * Handles a tap on one settings menu entry, choosing the action by the menuIndex fixed when the
 * listener is built. Index 0 calls onEducationOpened on elveTiaActionListener, but only while
 * isIncomplete() is true. Indices 1 and 2 follow the same pattern. While isIncomplete() is true
 * they call showCategoryDetail with ABOUT or FEEDBACK. Otherwise they highlight the matching
 * button and leave its panel as the only visible one of the eleven layouts. Any other index opens
 * the store through StoreLauncher. All state read or changed lives on the shared SettingLayout,
 * and the listener keeps none of its own.
 */
package app.listener

import android.app.Activity
import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingLayout
import app.purchase.store.StoreLauncher

/**
 * One SettingLayout can register several instances, each with its own menuIndex; the clicked view
 * passed to onClick is ignored.
 */
class AboutFeedbackClickListener(val settingLayout: SettingLayout, val menuIndex: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val self = settingLayout
        when(menuIndex) {
            0 -> {
                // When isIncomplete() is false, index 0 leaves everything unchanged.
                if (self.isIncomplete()) {
                    self.elveTiaActionListener?.onEducationOpened()
                }
            }
            1 -> { // About
                if (self.isIncomplete()) {
                    self.showCategoryDetail(SettingLayout.SettingCategory.ABOUT)
                } else {
                    // Each panel reference is nullable and set through ?., so an absent panel is
                    // skipped without throwing; a panel added to SettingLayout must also be hidden
                    // here or it stays visible beside About.
                    self.selectButton(self.btnAbout)
                    self.audioRecordLayout?.visibility = View.GONE
                    self.aboutLayout?.visibility = View.VISIBLE
                    self.generalLayout?.visibility = View.GONE
                    self.viewerLayout?.visibility = View.GONE
                    self.backupLayout?.visibility = View.GONE
                    self.feedbackLayout?.visibility = View.GONE
                    self.debugLayout?.visibility = View.GONE
                    self.syncCloudLayout?.visibility = View.GONE
                    self.labLayout?.visibility = View.GONE
                    self.myAccountLayout?.visibility = View.GONE
                    self.goToPremiumLayout?.visibility = View.GONE
                }
            }
            2 -> { // Feedback
                if (self.isIncomplete()) {
                    self.showCategoryDetail(SettingLayout.SettingCategory.FEEDBACK)
                } else {
                    self.selectButton(self.btnFeedback)
                    self.audioRecordLayout?.visibility = View.GONE
                    self.feedbackLayout?.visibility = View.VISIBLE
                    self.aboutLayout?.visibility = View.GONE
                    self.generalLayout?.visibility = View.GONE
                    self.backupLayout?.visibility = View.GONE
                    self.viewerLayout?.visibility = View.GONE
                    self.debugLayout?.visibility = View.GONE
                    self.syncCloudLayout?.visibility = View.GONE
                    self.labLayout?.visibility = View.GONE
                    self.myAccountLayout?.visibility = View.GONE
                    self.goToPremiumLayout?.visibility = View.GONE
                }
            }
            else -> {
                // The safe cast yields null for a non-Activity context, and the tap then does
                // nothing; this branch catches every index other than 0, 1 and 2.
                val activity = self.context as? Activity
                if (activity != null) {
                    StoreLauncher.openStore(activity)
                }
            }
        }
    }
}
