/*
 * Links the audio-rename edit layout to an optional rename callback in the writing view. Cancel
 * hides the soft keyboard for the activity root and passes the cancel on. Submit also hides the
 * keyboard for the layout's own window and dismisses the layout's modal before it asks the
 * callback.
 */
package app.share

import android.content.Context
import android.os.IBinder
import android.view.inputmethod.InputMethodManager
import app.callback2.NameValidator
import app.writing.listeners.WritingAudioCallback as WritingListeners
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.ui.modalpopup.audiorecording.AudioNameEditLayout

class AudioNameEditCallback(private val activity: WritingViewActivity, private val layout: AudioNameEditLayout, private val callback: WritingListeners.AudioRenameCallback?) : NameValidator {
    override fun onCancel() {
        val windowToken = activity.rootContainer?.windowToken
        if (windowToken != null) {
            (activity.getSystemService("input_method") as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
        }
        callback?.onCancel()
    }

    override fun isValidName(newName: String): Boolean {
        val windowToken = activity.rootContainer?.windowToken
        if (windowToken != null) {
            (activity.getSystemService("input_method") as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
        }
        val context: Context = layout.context
        val layoutWindowToken: IBinder = layout.windowToken
        (context.getSystemService("input_method") as InputMethodManager).hideSoftInputFromWindow(layoutWindowToken, 0)
        // The modal closes before validation, so it is gone even when the callback rejects the
        // name.
        layout.modalController?.dismiss()
        // With no callback, every name counts as invalid.
        return callback?.isValidName(newName) ?: false
    }
}
