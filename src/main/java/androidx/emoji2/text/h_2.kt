package androidx.emoji2.text

import app.filemanager.option.PopupDisplayMode
import app.settings.ConfigManager
import com.belvirix.flexcilnote.writingView.WritingFragment
import kotlin.jvm.internal.Ref

/**
 * The shrinker's posted task under the short name its callers use (own code, not emoji2's):
 * [kind] picks the task and how [b], [c] and [d] are read.
 *
 * Kind 8, posted when a document tab is dropped on a drop-here area of the editor: [b] is the
 * WritingFragment, [c] a BooleanRef set for the side areas (split) and [d] an IntRef with the
 * split side (PopupDisplayMode value). A side area opens the popup note split on that side; the
 * bottom area opens it floating.
 */
class h_2(private val kind: Int, private val b: Any?, private val c: Any?, private val d: Any?) : Runnable {
    override fun run() {
        when (kind) {
            8 -> {
                val fragment = b as WritingFragment
                if ((c as Ref.BooleanRef).element) {
                    fragment.toggleSplitPopup((d as Ref.IntRef).element, true, true)
                } else {
                    ConfigManager.setToolModeIndex(PopupDisplayMode.FLOATING.value)
                    fragment.popupNoteContainer?.setVisibleWithAnimation(true)
                }
            }
        }
    }
}
