/*
 * Runs one of five WritingFragment updates, chosen by kind. 0 performs and clears a pending jump,
 * then sets the PDF view's audio-playing mode; 1 fades out the loading layout and redraws the PDF
 * view. 2 and 3 clear the popup-visible and scrolling flags, and any other value reapplies the
 * popup mode from the tool settings.
 */
package app.writing.listeners

import com.belvirix.flexcilnote.writingView.WritingFragment
import app.audio.AudioPlayer
import app.settings.ConfigManager
import app.filemanager.option.PopupDisplayMode

class FragmentStateRunnable(
    val fragment: WritingFragment,
    val kind: Int,
) : Runnable {
    override fun run() {
        val fragment = fragment
        when (kind) {
            0 -> {
                val pendingJump = fragment.pendingJump
                if (pendingJump != null) {
                    pendingJump.perform()
                    // Cleared after perform so that a later run does not repeat the jump.
                    fragment.pendingJump = null
                }
                val pdfView = fragment.pdfView
                pdfView?.setAudioPlayingMode(AudioPlayer.hasActiveController())
            }
            1 -> {
                val loadingProgressLayout = fragment.loadingProgressLayout
                loadingProgressLayout?.fadeOutAndHide()
                val pdfView = fragment.pdfView
                pdfView?.invalidate()
            }
            2 -> {
                fragment.isPopupVisible = false
            }
            3 -> {
                fragment.isScrolling = false
            }
            else -> {
                val popupMode = ConfigManager.toolSettings.toolType
                // With FLOATING configured and an earlier non-floating mode recorded, that mode is
                // switched back to and the record is left as it is; otherwise the configured mode
                // is applied and recorded as the earlier mode. Animation is asked for only when
                // the fragment is not already in split popup mode.
                if (popupMode == PopupDisplayMode.FLOATING) {
                    val beforePopupMode = fragment.popupNoteContainer?.beforePopupSplitPopupMode
                    val floatingValue = PopupDisplayMode.FLOATING.value
                    // restore the mode that was active before the floating popup
                    if (beforePopupMode != null && beforePopupMode != floatingValue) {
                        val needsAnimation = !fragment.isSplitPopupMode()
                        fragment.switchPopupMode(beforePopupMode!!, needsAnimation)
                        return
                    }
                }
                val needsAnimation = !fragment.isSplitPopupMode()
                fragment.switchPopupMode(popupMode.value, needsAnimation)
                fragment.popupNoteContainer?.setBeforePopupSplitPopupMode(popupMode)
            }
        }
    }
}
