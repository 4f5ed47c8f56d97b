/*
 * Handles clicks on the lab settings screen. Option 0 looks for lost documents and offers to
 * recover them, and every other option selects a pen type. The recovery flow reads the list of
 * lost document keys and logs the count to analytics. It then shows a confirm popup whose
 * RecoverLossDocumentListener receives that same list, so the keys counted are the keys recovered.
 */
package app.listener

import analytics.AnalyticsTracker
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.widget.Toast
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SettingLabLayout
import app.document.core.DocumentManager
import app.control.DrawingResources
import app.mainui.RecoverLossDocumentListener
import app.drawing.model.StoragePaths
import java.io.File

/**
 * SettingLabLayout 리소스를 클릭했을 때 콜백받기 위한 클래스입니다.
 *
 */
class LabSettingClickListener(private val layout: SettingLabLayout, private val option: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (option) {
            0 -> {
                val documentListPath = "${StoragePaths.userFilesPath}/Documents"
                // Stays null when the Documents folder under the user files path is missing, so a
                // missing folder and an empty result both end in the same toast.
                var list: List<String>? = null

                if (File(documentListPath).exists()) {
                    list = DocumentManager.getLostDocumentKeys()
                }

                if (list != null && list.isNotEmpty()) {
                    // When the context is not a MainActivity, the click ends silently, with no
                    // toast and no popup.
                    val activity = layout.context as? MainActivity ?: return
                    val documentCount = list.size
                    // Analytics failures are caught and only printed, so a logging error never
                    // blocks the recovery popup below.
                    try {
                        val bundle = Bundle()
                        bundle.putString("stringValue", "dev_LabCheckRecoverLossList")
                        bundle.putInt("intValue", documentCount)
                        bundle.putString("osValue", "android")
                        AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", bundle)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The format string gets the number of lost keys, for example 3 when three
                    // documents were found.
                    val message = String.format(activity.resources.getText(R.string.setting_lab_msg_recover_err_document_fmt).toString(), list.size)
                    val popupSize = SizeF(
                        activity.resources.getDimension(R.dimen.lab_recover_doc_confirm_popup_width),
                        activity.resources.getDimension(R.dimen.lab_recover_doc_confirm_popup_height),
                    )
                    // The popup uses the current selected colour, and its size comes from the lab
                    // popup dimension resources; confirming hands the list to
                    // RecoverLossDocumentListener.
                    activity.showConfirmPopup(
                        R.string.setting_lab_documentlist_err_check,
                        message,
                        null,
                        R.string.setting_lab_documentrecover_confirm,
                        DrawingResources.selectedColorArgb,
                        popupSize,
                        RecoverLossDocumentListener(activity, list)
                    )
                } else {
                    Toast.makeText(layout.context, R.string.setting_lab_msg_docummentlist_notfound_err, Toast.LENGTH_SHORT).show()
                }

                return
            }
            else -> SettingLabLayout.selectPenTypeOne(layout)
        }
    }
}
