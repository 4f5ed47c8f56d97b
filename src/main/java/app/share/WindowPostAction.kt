/*
 * Posts a UiActionTask of kind 8, carrying the stored key and listener, to the activity's decor
 * view; the string passed to invoke is ignored.
 */
package app.share

import app.callbacks2.ProcessingResultListener
import com.belvirix.flexcilnote.activities.WritingViewActivity

class WindowPostAction(
    private val activity: WritingViewActivity,
    private val key: String,
    private val listener: ProcessingResultListener?
) : (String) -> Unit {
    override fun invoke(it: String) {
        this.activity.window.decorView.post(
            androidx.fragment.app.UiActionTask(8, this.activity, this.key, this.listener)
        )
    }
}
