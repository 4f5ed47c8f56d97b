/*
 * Handles clicks on pen-editing controls by actionId: 0 widens the stroke, 1 saves the pen and
 * closes, 2 selects the fountain pen, and any other id dismisses the masking help.
 */
package cc

import android.content.Context
import android.view.View
import androidx.appcompat.app.u_2
import app.drawing.model.PenType
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenEditingLayout
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.LockRefreshListener

class PenFountainClickListener(val owner: PenEditingLayout, val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (actionId) {
            0 -> {
                PenEditingLayout.increaseStrokeWidth(this.owner)
                return
            }

            1 -> {
                this.owner.savePenAndClose()
                return
            }

            2 -> {
                // When u_2.g is set, the fountain pen is not selected. Instead, an unlock popup is
                // shown if the context is a WritingViewActivity; otherwise nothing happens.
                if (u_2.g) {
                    val ctx = this.owner.context as? WritingViewActivity
                    ctx?.showUnlockPopup(LockRefreshListener(this.owner))
                }
                else {
                    // drawingMode is set on the class, not on owner. The previews are then redrawn
                    // with lineStyleChanged = true, the controls are refreshed and the settings
                    // are applied.
                    PenEditingLayout.drawingMode = PenType.fountain

                    this.owner.updatePreviewBitmaps(lineStyleChanged = true)
                    this.owner.refreshControls()
                    PenEditingLayout.applyPenSettings()
                }
                return
            }

            else -> {
                val context = this.owner.context
                // Saves the dismissal time in milliseconds using commit, which writes
                // synchronously, then hides the help view.
                val dismissedAt = System.currentTimeMillis()
                val prefs = context.getSharedPreferences("flexcilsettings", Context.MODE_PRIVATE)
                val editor = prefs?.edit()
                editor?.putLong("shownMaskingHelp", dismissedAt)
                editor?.commit()
                this.owner.maskingHelpView?.visibility = View.GONE
                return
            }
        }
    }
}
