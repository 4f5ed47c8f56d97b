/*
 * Shows the activity's processing overlay, setting its texts and then either fading it in or
 * showing it at once.
 */
package app.mainui

import android.view.View
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R

class StartProcessingCoroutine(
    val messageId: Int?,
    val activity: MainActivity,
    val titleId: Int?,
    val animated: Boolean,
) {
    suspend fun run() {
        // A null messageId falls back to the default progress message; a null titleId keeps the
        // current title.
        val messageRes = this.messageId ?: R.string.default_progress_msg
        // Texts are set only once the processing view is initialized; otherwise only visibility
        // and alpha change below.
        if (this.activity.processingViewInitialized) {
            this.titleId?.let { this.activity.processingView?.setTitle(it) }
            this.activity.processingView?.setMessage(messageRes)
        }
        if (this.animated) {
            // The fade starts at processingHiddenAlpha and reaches full opacity over
            // processingFadeInDuration, then runs MainActivityTaskRunnable task 4.
            this.activity.processingView?.alpha = this.activity.processingHiddenAlpha
            this.activity.processingView?.visibility = View.VISIBLE
            this.activity.processingView?.animate()
                ?.alpha(1.0f)
                ?.setDuration(this.activity.processingFadeInDuration)
                ?.let { androidx.activity.ActivityUtils.withAccelerateInterpolator(it) }
                ?.withEndAction(MainActivityTaskRunnable(this.activity, 4))
                ?.start()
        } else {
            this.activity.processingView?.visibility = View.VISIBLE
            this.activity.processingView?.alpha = 1.0f
        }
    }
}
