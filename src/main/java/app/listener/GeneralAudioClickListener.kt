/*
 * Handles a tap on the General or Audio Recording entry of a settings menu, chosen by the
 * menuIndex fixed at construction. While isIncomplete() is true, either entry calls
 * showCategoryDetail with its category. Otherwise it highlights the button and leaves only that
 * entry's panel visible among the eleven layouts. Index 1 selects General, index 0 leaves
 * everything unchanged, and any other index selects Audio Recording.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingLayout
import billing.SharedListHolder

/**
 * Behaviour depends only on the immutable menuIndex and the shared SettingLayout; the clicked view
 * is ignored.
 */
class GeneralAudioClickListener(val settingLayout: SettingLayout, val menuIndex: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val self = settingLayout
        when(menuIndex) {
            0 -> {
            }
            1 -> { // General
                // The detail view is used while isIncomplete() is true; otherwise panels are
                // toggled directly below.
                if (self.isIncomplete()) {
                    self.showCategoryDetail(SettingLayout.SettingCategory.GENERAL)
                } else {
                    // Ten layouts are set to GONE and only generalLayout to VISIBLE, so the
                    // outcome does not depend on the previous selection.
                    self.selectButton(self.btnGeneral)
                    self.audioRecordLayout?.visibility = View.GONE
                    self.generalLayout?.visibility = View.VISIBLE
                    self.aboutLayout?.visibility = View.GONE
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
            else -> { // Audio Recording
                if (self.isIncomplete()) {
                    self.showCategoryDetail(SettingLayout.SettingCategory.AUDIORECORDING)
                } else {
                    self.selectButton(self.btnAudioRecording)
                    self.audioRecordLayout?.visibility = View.VISIBLE
                    self.feedbackLayout?.visibility = View.GONE
                    self.aboutLayout?.visibility = View.GONE
                    self.generalLayout?.visibility = View.GONE
                    self.backupLayout?.visibility = View.GONE
                    self.viewerLayout?.visibility = View.GONE
                    self.debugLayout?.visibility = View.GONE
                    self.syncCloudLayout?.visibility = View.GONE
                    self.labLayout?.visibility = View.GONE
                    self.myAccountLayout?.visibility = View.GONE
                    // Copying goToPremiumLayout into a local lets the null check smart-cast it,
                    // matching the ?. handling used for the other ten panels.
                    val premiumLayout = self.goToPremiumLayout
                    if (premiumLayout != null) {
                        SharedListHolder.list
                        premiumLayout.visibility = View.GONE
                    }
                }
            }
        }
    }
}
