/*
 * Wraps a ProcessingResultListener around a sync conflict choice. On completion, MERGE completes
 * the wrapped listener directly. Any other choice first shows a confirm popup whose text depends
 * on that choice, and the popup is given a listener that forwards to the wrapped one. Start and
 * dismiss events pass straight through.
 */
package app.mainui

import android.util.SizeF
import app.callbacks2.ProcessingResultListener
import app.control.DrawingResources
import app.control.ViewMetrics
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.modalpopup.CheckedConfirmPopupContentsLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import syncconflict.ConflictChoice

class SyncDecisionHandler(
    private val listener: ProcessingResultListener,
    private val choice: ConflictChoice,
    private val activity: MainActivity,
    private val size: SizeF?
) : ProcessingResultListener {

    override fun onStart() {
        listener.onStart()
    }

    override fun onComplete() {
        // Runs on the main dispatcher because the branch below builds and shows a popup view.
        CoroutineScope(Dispatchers.Main).launch {
            if (choice == ConflictChoice.MERGE) {
                listener.onComplete()
            } else {
                val colorInt = activity.getResources().getColor(R.color.color_sync_caustion_accent_txt, null)
                val colorStr = ViewMetrics.toHexColorString(colorInt)
                // Any choice other than MERGE and HIGHPRIORTY_UPLOAD gets the download text.
                val messageFormat = if (choice == ConflictChoice.HIGHPRIORTY_UPLOAD) {
                    activity.getResources().getString(R.string.sync_last_caustion_upload_decision_description_clrfmt)
                } else {
                    activity.getResources().getString(R.string.sync_last_caustion_download_decision_description_clrfmt)
                }
                // The same hex accent colour fills both placeholders of the chosen format string.
                val htmlMessage = String.format(messageFormat, colorStr, colorStr)
                val layoutRes = R.layout.modal_sync_checked_confirm_popup_layout
                // If the popup view is not a CheckedConfirmPopupContentsLayout, the cast yields
                // null. Nothing is then shown, and the wrapped listener gets no completion from
                // this path.
                val layout = activity.getModalPopupView(layoutRes) as? CheckedConfirmPopupContentsLayout
                layout?.let {
                    it.setTitle("")
                    it.setHtmlMessage(htmlMessage)
                    it.setListener(object : ProcessingResultListener {
                        override fun onStart() {
                            listener.onStart()
                        }

                        override fun onComplete() {
                            listener.onComplete()
                        }

                        override fun onDismiss() {
                            listener.onStart()
                        }
                    })
                    // A null size falls back to the default popup size. Its width is also written
                    // into the layout params before the popup is shown.
                    val sizeToUse = size ?: DrawingResources.defaultPopupSize
                    it.layoutParams.width = sizeToUse.width.toInt()
                    activity.showModalPopup(it, sizeToUse)
                }
            }
        }
    }

    override fun onDismiss() {
        listener.onDismiss()
    }
}
