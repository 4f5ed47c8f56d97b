// Kept out of the build (excluded-sources.txt): kinds of DelayedClickAction that no view is bound
// with, and whose handlers (the lab option click, the smoothing preset click, hiding the locked
// buttons of the empty-selection menu) exist nowhere in the tree; DelayedClickAction keeps the
// kinds the views use.
package app.click2

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingLabLayout
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.smoothpen.SmoothPenCorrectionConfigLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupNoneSelectionMenuContainerLayout

/** The unreached kinds of [DelayedClickAction], as they stood in it. */
class DelayedClickActionOtherParts(@JvmField val kind: Int, @JvmField val target: Any?) : View.OnClickListener {
  override fun onClick(view: View?) {
      val t = target
      when (kind) {
          15 -> {
              SettingLabLayout.onLabOptionClick(t as SettingLabLayout)
              return
          }
          27 -> {
              SmoothPenCorrectionConfigLayout.onPresetButtonClick(t as SmoothPenCorrectionConfigLayout)
              return
          }
          28 -> {
              val popupNoneSelectionMenuContainerLayout = t as PopupNoneSelectionMenuContainerLayout
              popupNoneSelectionMenuContainerLayout.actionListener?.onHideLockedButtons()
              return
          }
      }
  }
}
