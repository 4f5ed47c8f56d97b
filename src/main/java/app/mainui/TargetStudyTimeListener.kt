/*
 * Reacts to results from the target study time picker. Errors and failures show a toast with the
 * message, and success refreshes the FAB state when the current fragment is a DDayPanel. A request
 * to show the popup inflates the target study time change popup and sets it as the modal
 * container's content, sized from dimension resources.
 */
package app.mainui

import android.util.SizeF
import android.widget.Toast
import app.mypage.DDayPanel
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.brivotec.ui.TargetStudyTimeChangePopup
import com.belvirix.flexcilnote.ui.modalpopup.TimePickerConfirmPopupContentsLayout

class TargetStudyTimeListener(private val activity: MainActivity) :
    TimePickerConfirmPopupContentsLayout.TimePickerConfirmListener {
    override fun onError(errorMessage: String) {
        // The error and fail toasts differ only in the label placed before the message.
        Toast.makeText(activity, "목표 설정에 실패했습니다 (error : $errorMessage)", Toast.LENGTH_SHORT).show()
    }

    override fun onSuccess() {
        val fragment = activity.currentFragment
        if (fragment is DDayPanel) {
            fragment.onFabStateRefreshed()
        }
    }

    override fun onFail(failMessage: String) {
        Toast.makeText(activity, "목표 설정에 실패했습니다 (fail : $failMessage)", Toast.LENGTH_SHORT).show()
    }

    override fun showTargetStudyTimePopup() {
        val inflated = activity.getModalPopupView(
            R.layout.modal_popup_target_study_time_change,
        ) as? TargetStudyTimeChangePopup
        if (inflated == null) {
            return
        }

        val popupWidth = activity.resources.getDimension(R.dimen.target_study_time_change_popup_width)
        val popupHeight = activity.resources.getDimension(R.dimen.target_study_time_change_popup_height)
        val popupSize = SizeF(popupWidth, popupHeight)
        val contentLayout = activity.modalPopupContainer
        // Nothing is shown if the activity has no modal popup container.
        contentLayout?.setContentWithSize(inflated, popupSize)
    }
}
