/*
 * Coroutine body that opens the mobile-data confirm popup with the continue label and selection
 * colour. It ignores its scope, and MobileDataPromptCallback receives the stored runnable for the
 * popup's answer.
 */
package app.mainui

import app.control.DrawingResources
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope

class MobileDataPromptCoroutine(
    val activity: MainActivity,
    val runnable: Runnable,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val bitmap = DrawingResources.defaultBitmap
        this.activity.showConfirmPopupWithResId(R.string.cloudsync_popupprocess_use_mobile_data_title, R.string.cloudsync_popupprocess_use_mobile_data_msg, null, R.string.cloudsync_popup_confirm_continue_action_text, DrawingResources.selectedColorArgb, null, MobileDataPromptCallback(this.runnable))
    }
}
