/*
 * A Runnable that carries out one follow-up action on the writing activity, picked by mode. Mode 2
 * applies a pending search, 1 stops the recording service, 0 focuses the side container's search
 * field and 4 re-adjusts the layout for the current keyboard state. Modes 3 and 5 to 7 hide the
 * dim scrim, and any other value refreshes the fragment's recording state. OutlineEditCallback
 * posts mode 4 after its modal hides.
 */
package app.share

import android.view.View
import com.belvirix.flexcilnote.activities.WritingViewActivity
import app.document.core.SearchCache

class FadeOutEndRunnable(
    private val activity: WritingViewActivity,
    private val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            2 -> {
                // The pending keys are cleared only when a doc key is present; with no doc key
                // nothing changes, not even the audio key. The doc key becomes the cache keyword
                // before the search runs with the audio key.
                val key = this.activity.getCurrentDocKey()
                if (key != null) {
                    SearchCache.searchKeyword = key
                    val audioKey = this.activity.getCurrentAudioKey()
                    if (audioKey != null) {
                        this.activity.performSearch(audioKey)
                    }
                    this.activity.setCurrentAudioKey(null)
                    this.activity.setCurrentDocKey(null)
                }
            }
            1 -> {
                activity.stopRecordingService()
            }
            0 -> {
                val search = this.activity.getSideContainer()
                if (search != null) {
                    search.focusSearchField()
                }
            }
            4 -> {
                val visibilityUtils = this.activity.keyboardVisibilityUtils
                WritingViewActivity.adjustForKeyboard(this.activity, visibilityUtils.keyboardState())
            }
            3, 5, 6, 7 -> {
                val scrim = this.activity.getDimmedBg()
                if (scrim != null) {
                    scrim.setVisibility(View.GONE)
                }
            }
            else -> {
                val fragment = this.activity.getWritingFragment()
                if (fragment != null) {
                    fragment.refreshRecordingState()
                }
            }
        }
    }
}
