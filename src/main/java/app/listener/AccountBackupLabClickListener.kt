/*
 * Handles a tap on one settings menu entry, with the action chosen by the menuIndex given at
 * construction. Indices 0 and 2 and every other index except 1 switch to My Account, Backup and
 * Lab. Each does so in one of two ways. While isIncomplete() is true it calls showCategoryDetail
 * with the matching category. Otherwise it highlights the matching button and shows that panel,
 * setting the other ten layouts to GONE. Index 1 instead calls onHide on fragmentButtonListener
 * and changes no visibility. The listener holds no state beyond its two constructor values, so
 * several instances can share one SettingLayout.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingLayout

/**
 * The clicked view is not used; behaviour depends only on menuIndex, which cannot change after
 * construction.
 */
class AccountBackupLabClickListener(val settingLayout: SettingLayout, val menuIndex: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val self = settingLayout
        when(menuIndex) {
            0 -> { // My Account
                // This check comes first, so the panel switch below runs only when isIncomplete()
                // returns false.
                if (self.isIncomplete()) {
                    self.showCategoryDetail(SettingLayout.SettingCategory.MYACCOUNT)
                } else {
                    // Every one of the eleven layouts is assigned explicitly, so the result does
                    // not depend on which panel was visible before the tap.
                    self.selectButton(self.btnMyAccount)
                    self.audioRecordLayout?.visibility = View.GONE
                    self.aboutLayout?.visibility = View.GONE
                    self.generalLayout?.visibility = View.GONE
                    self.viewerLayout?.visibility = View.GONE
                    self.backupLayout?.visibility = View.GONE
                    self.feedbackLayout?.visibility = View.GONE
                    self.debugLayout?.visibility = View.GONE
                    self.syncCloudLayout?.visibility = View.GONE
                    self.labLayout?.visibility = View.GONE
                    self.myAccountLayout?.visibility = View.VISIBLE
                    self.goToPremiumLayout?.visibility = View.GONE
                }
            }
            1 -> {
                // Unlike the other indices, this one does not consult isIncomplete(), so it runs
                // the same way in both states; nothing happens when fragmentButtonListener is
                // null.
                self.fragmentButtonListener?.onHide()
            }
            2 -> { // Backup
                if (self.isIncomplete()) {
                    self.showCategoryDetail(SettingLayout.SettingCategory.BACKUP)
                } else {
                    // All visibility writes use ?., so a null panel is skipped silently and the
                    // remaining panels are still updated.
                    self.selectButton(self.btnBackup)
                    self.audioRecordLayout?.visibility = View.GONE
                    self.aboutLayout?.visibility = View.GONE
                    self.generalLayout?.visibility = View.GONE
                    self.viewerLayout?.visibility = View.GONE
                    self.backupLayout?.visibility = View.VISIBLE
                    self.feedbackLayout?.visibility = View.GONE
                    self.debugLayout?.visibility = View.GONE
                    self.syncCloudLayout?.visibility = View.GONE
                    self.labLayout?.visibility = View.GONE
                    self.myAccountLayout?.visibility = View.GONE
                    self.goToPremiumLayout?.visibility = View.GONE
                }
            }
            else -> { // Lab
                if (self.isIncomplete()) {
                    self.showCategoryDetail(SettingLayout.SettingCategory.LAB)
                } else {
                    self.selectButton(self.btnLab)
                    self.audioRecordLayout?.visibility = View.GONE
                    self.aboutLayout?.visibility = View.GONE
                    self.generalLayout?.visibility = View.GONE
                    self.viewerLayout?.visibility = View.GONE
                    self.backupLayout?.visibility = View.GONE
                    self.feedbackLayout?.visibility = View.GONE
                    self.debugLayout?.visibility = View.GONE
                    self.syncCloudLayout?.visibility = View.GONE
                    self.labLayout?.visibility = View.VISIBLE
                    self.myAccountLayout?.visibility = View.GONE
                    self.goToPremiumLayout?.visibility = View.GONE
                }
            }
        }
    }
}
