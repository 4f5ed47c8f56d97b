/*
 * Reacts to playback events from the audio player control by switching the fragment's
 * audio-playing mode and refreshing its selection. When a rate change is reported, it jumps to the
 * annotation recorded near a target time. onProgress throttles selection refreshes with the shared
 * counter clickedCount, which onPlay, onFinish and onStop reset to zero. onRateChanged first
 * collects, for each document, the objects whose recorded time falls within a window around the
 * target and sorts them with TimeComparator. It then tries the current document before the others
 * and stops at the first successful move.
 */
package app.writing.listeners

import android.widget.Toast
import app.audio.AudioPlayer
import app.audio.TimeComparator
import androidx.collection.ArrayMap
import app.pagestore.PageCacheManager
import app.settings.ConfigManager
import app.sync.SyncTimeItem
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayerControlLayout
import com.belvirix.flexcilnote.writingView.WritingFragment
import com.google.android.gms.cloudmessaging.AudioNotice
import geometry.TimeFormats
import kotlin.math.abs

class AudioPlayerControlListener(val fragment: WritingFragment) :
    AudioPlayerControlLayout.AudioPlayingControlListener {

    /**
     * Counts onProgress calls since the last throttled refresh or reset.
     */
    var clickedCount = 0

    override fun onError(throwable: AudioNotice) {
        fragment.updateAudioPlayingMode(false)
    }

    override fun onPause() {
        if (!ConfigManager.isGestureMode) {
            fragment.toggleGestureMode()
        }
    }

    override fun onPlay() {
        fragment.updateAudioPlayingMode(false)
        fragment.applySelectionUpdate(animated = true, screenshot = false)
        (fragment.requireActivity() as? WritingViewActivity)?.refreshAudioState()
        clickedCount = 0
    }

    override fun onFinish() {
        fragment.updateAudioPlayingMode(true)
        fragment.applySelectionUpdate(animated = true, true)
        (fragment.context as? WritingViewActivity)?.refreshAudioState()
        clickedCount = 0
    }

    override fun onSeek(position: Long) {
    }

    override fun onProgress(position: Long) {
        clickedCount = clickedCount + 1

        // The counter still advances while a seek is pending, but no refresh happens then; once
        // the seek clears, the refresh waits for the next multiple of 5, e.g. a count of 7 reached
        // during the seek means the next refresh comes at 10.
        if (AudioPlayer.pendingSeek != null) {
            return
        }

        // Every fifth progress tick refreshes the selection without animation, and resetting to 0
        // starts the next group of five.
        if ((clickedCount % 5) == 0) {
            fragment.applySelectionUpdate(false, screenshot = true)
            clickedCount = 0
        }
    }

    override fun onStop() {
        fragment.updateAudioPlayingMode(false)
        clickedCount = 0
    }

    override fun onRateChanged(audioKey: String, rate: Double) {
            // Without an open document there is no current document to prefer, so the method
            // returns.
            var currentDocKey = fragment.pdfDocument?.docKey ?: return

            // Becomes 10.0 at the seconds line, the half-width of the window on each side of the
            // target time.
            val threshold = 10000
            val formatter = TimeFormats.dateFormat


            val seconds = threshold / 1000.0
            var curDocKey = AudioPlayer.docKey
            var docKeyItems: ArrayMap<String, List<SyncTimeItem>>? = null

            AudioPlayer.findAudio(audioKey)?.let { audio ->
                val speakItems = ArrayMap<String, List<SyncTimeItem>>()

                audio.syncData?.documents?.let {
                    it.forEach { docItem ->
                        val docKey = docItem.key
                        val doc = docItem.value

                        // The target is the recording's timestamp plus the reported rate; e.g.
                        // timestamp 100 and rate 5 give 105 and an open window from 95 to 115.
                        val currentTimeStamp = (audio.timestamp + rate)
                        val minTimeStamp = currentTimeStamp - seconds
                        val maxTimeStamp = currentTimeStamp + seconds

                        var items = ArrayList<SyncTimeItem>()

                        doc.pages.forEach { pageItem ->
                            var pageKey = pageItem.key
                            var page = pageItem.value

                            page.objects.forEach {
                                // Both bounds are exclusive, so an object exactly 10 away is left
                                // out; diff keeps its distance from the target for sorting.
                                if (it.value > minTimeStamp && it.value < maxTimeStamp) {
                                    val diff = abs(it.value - currentTimeStamp)
                                    items.add(SyncTimeItem(diff, pageKey, it.key))
                                }
                            }
                        }
                        // Documents with no object in the window get no entry, so every list in
                        // the map is non-empty.
                        if (items.isNotEmpty()) {
                            speakItems[docKey] = items.sortedWith(TimeComparator())
                        }
                    }
                    // docKeyItems stays null when the audio is not found, has no sync documents or
                    // has no object in the window, which leads to the toast below.
                    if (speakItems.isNotEmpty()) {
                        docKeyItems = speakItems
                    }
                }
            }

            if (docKeyItems == null) {
                Toast.makeText(fragment.context, R.string.msg_notfound_syncitem_in_currenttime, Toast.LENGTH_SHORT).show()
                return
            }

            // Items of the current document are tried first, and only if the page still holds the object.
            docKeyItems?.get(currentDocKey)?.let {
                it.forEach {
                    // second and third hold the page key and object key given to SyncTimeItem when
                    // the list was built.
                    var pageKey = it.second as String
                    var annotationKey = it.third as String

                    val currentPageStore = PageCacheManager.getPageCache(currentDocKey, pageKey)
                    if (currentPageStore != null) {
                        var found = false
                        for (i in currentPageStore.annotations.snapshot("isContainObject")) {
                            if (i.key == annotationKey) {
                                found = true
                                break
                            }
                        }
                        // reset runs after every scan, whether or not the key was found.
                        currentPageStore.annotations.reset()
                        if (found) {
                            // A failed move leaves the loop to try the next item in sorted order.
                            if (fragment.moveToSyncObject(currentDocKey, pageKey, annotationKey)) {
                                return
                            }
                        }
                    }
                }
            }

            // Other documents are tried in the map's iteration order; if no move succeeds
            // anywhere, the method ends without any message.
            docKeyItems?.forEach { entry ->
                if (entry.key != currentDocKey) {
                    var pageKey =""
                    var annotationKey = ""

                    val itit = entry.value.iterator()
                    while (itit.hasNext()) {
                        val item = itit.next()
                        pageKey = item.second as String
                        annotationKey = item.third as String

                        if (fragment.moveToSyncObject(entry.key, pageKey, annotationKey)) {
                            return
                        }
                    }
                }
            }
    }
}
