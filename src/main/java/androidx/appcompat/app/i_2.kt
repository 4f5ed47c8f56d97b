package androidx.appcompat.app

import app.bookmark.AudioBookmarkSync
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemSettingListLayout
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayController

/**
 * A task posted to a view's queue (the shrinker placed it in this package); [kind] picks what it
 * does with [target] and [argument]:
 * 14 shares one recording of the audio list, 15 settles the audio player's width when its
 * animation ends.
 */
class i_2(private val target: Any, private val kind: Int, private val argument: Any?) : Runnable {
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
            else -> throw IllegalArgumentException("No task of kind $kind")
        }
    }
}
