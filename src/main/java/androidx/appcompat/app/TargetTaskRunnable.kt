package androidx.appcompat.app

import app.bookmark.AudioBookmarkSync
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import errors.ExceptionInfo
import save.AudioSyncRenderHandler
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemSettingListLayout
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayController

/**
 * A task posted to a view's queue (the shrinker placed it in this package); [kind] picks what it
 * does with [target] and [argument]:
 * 11 shows the files navigator's list again after a folder was made in it, 14 shares one
 * recording of the audio list, 15 settles the audio player's width when its animation ends,
 * 19 reports a failed audio-sync page render to its view.
 */
class TargetTaskRunnable(private val target: Any, private val kind: Int, private val argument: Any?) : Runnable {
    override fun run() {
        when (kind) {
            14 -> {
                val layout = target as AudioItemSettingListLayout
                val item = argument as AudioBookmarkSync
                layout.listener?.setFilterTags(setOf(item.audioKey))
            }
            15 -> {
                val controller = target as AudioPlayController
                val transition = argument as AudioPlayController.WidthAnimationListener
                controller.layoutParams?.width = transition._endWidth
                controller.requestLayout()
            }
            11 -> {
                // The list goes back to the folder kept for it, now holding the new folder.
                val container = target as PDFFilesNavigationContainerMain
                container.filesNavigationLayout?.setCurrentDocumentListRoot(container.fileNavListRootKey)
            }
            19 -> {
                val handler = target as AudioSyncRenderHandler
                handler.pdfView.onError(argument as ExceptionInfo)
            }
            else -> throw IllegalArgumentException("No task of kind $kind")
        }
    }
}
