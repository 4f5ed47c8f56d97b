/*
 * Hosts the playback controller and the audio item settings list in one layout. onFinishInflate
 * finds both children by id. It relays each controller event to the AudioPlayingControlListener
 * and refreshes the list after completion, stop and duration changes. It also forwards the list's
 * PopupCallback calls to the outer edit listener. The list starts hidden. Buffering start and
 * touches on this layout close it, and buffering end toggles it. Both outer listeners are read at
 * call time, so they can be set before or after inflation.
 */
package com.belvirix.flexcilnote.recording.ui.audioplayer

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import app.audio.AudioPlayer
import app.bookmark.AudioBookmarkSync
import com.belvirix.flexcilnote.edu.R
import com.google.android.gms.cloudmessaging.AudioNotice
import app.listeners.PopupCallback

class AudioPlayerControlLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * A spacer whose height setTopMargin changes.
     */
    private var topMarginView: View? = null
    /**
     * Assigned only in onFinishInflate and null until then.
     */
    var audioPlayController: AudioPlayController? = null
        private set
    var audioItemSettingList : AudioItemSettingListLayout? = null

    private var audioItemEditListener : PopupCallback? = null
    private var playingControlListener : AudioPlayingControlListener? = null

    /**
     * Several relayed events are renamed. The controller's onPositionChanged arrives as onSeek,
     * onDurationChanged as onProgress, onSeekTo as onRateChanged and onTrackInfo as onError.
     */
    interface AudioPlayingControlListener {
        fun onPlay()
        fun onStop()
        fun onProgress(progress: Long)
        fun onError(exception: AudioNotice)
        fun onFinish()
        fun onPause()
        fun onSeek(position: Long)
        fun onRateChanged(uuidString: String, rate: Double)
    }

    /**
     * Both this layout and the list must be VISIBLE, so INVISIBLE counts as not showing.
     */
    fun isAudioItemListShowing() : Boolean {
        if(visibility == VISIBLE) {
            return audioItemSettingList != null && audioItemSettingList!!.visibility == VISIBLE
        }
        return false
    }

    /**
     * Opening the list always leaves edit mode and resets its state first. Hiding uses GONE, so
     * the hidden list takes no layout space.
     */
    private fun setAudioItemListVisible(flag : Boolean) {
        if(flag) {
            audioItemSettingList?.setEditMode(false)
            audioItemSettingList?.resetState()
            audioItemSettingList?.visibility = VISIBLE
        }
        else {
            audioItemSettingList?.visibility = GONE
        }
    }
    override fun onFinishInflate() {
        super.onFinishInflate()

        topMarginView = findViewById(R.id.id_top_margin_view)
        audioPlayController = findViewById<View>(R.id.id_audioplay_controller) as? AudioPlayController
        // A tap on the controller only pauses, and only when a controller is active.
        audioPlayController?.setOnClickListener { view ->
            if (AudioPlayer.hasActiveController()) {
                AudioPlayer.pause()
            }
        }
        audioPlayController?.listener = object : AudioPlayController.AudioPlayListener {
            override fun onPlayCompleted() {
                playingControlListener?.onFinish()
                audioItemSettingList?.refreshState()
            }
            override fun onPositionChanged(position: Long) {
                playingControlListener?.onSeek(position)
            }
            override fun onPlayStopped() {
                playingControlListener?.onStop()
                audioItemSettingList?.refreshState()
            }
            override fun onPlayPaused() {
                playingControlListener?.onPause()
            }
            override fun onSeekTo(uuidString: String, rate: Double) {
                playingControlListener?.onRateChanged(uuidString, rate)
            }
            override fun onPlayStarted() {
                playingControlListener?.onPlay()
            }
            override fun onDurationChanged(duration: Long) {
                playingControlListener?.onProgress(duration)
                audioItemSettingList?.refreshState()
            }
            override fun onBufferingStarted() {
                if (isAudioItemListShowing()) {
                    setAudioItemListVisible(false)
                }
            }
            // This toggles the list. If this layout itself is not visible, the flag reads false
            // and the list is shown.
            override fun onBufferingEnded() {
                val flag = isAudioItemListShowing()
                setAudioItemListVisible(!flag)
            }
            override fun onTrackInfo(exception: AudioNotice) {
                playingControlListener?.onError(exception)
            }
        }
        audioItemSettingList = findViewById<View>(R.id.id_audioitem_list) as? AudioItemSettingListLayout
        audioItemSettingList?.visibility = View.GONE
        // A click listener makes the list clickable. Touches on the list are then consumed by it
        // and do not reach this layout's onTouchEvent, which would close the list.
        audioItemSettingList?.setOnClickListener{
            view ->
        }
        audioItemSettingList?.setAudioItemSettingListListener(object : PopupCallback {
            // Pauses active playback and moves the slider back to the start before forwarding the
            // hide call.
            override fun hide() {
                if (AudioPlayer.hasActiveController()) {
                    AudioPlayer.pause()
                }
                audioPlayController?.invalidate()
                audioPlayController?.playingSlider?.sliderPosition = 0f

                audioItemEditListener?.hide()
            }

            override fun bindButton(button: ImageButton?) {
                audioItemEditListener?.bindButton(button)
            }

            // The value is applied as the controller's playback speed before it is forwarded.
            override fun setProgress(progress: Float) {
                audioPlayController?.setPlaybackSpeed(progress)

                audioItemEditListener?.setProgress(progress)
            }

            override fun setFilterTags(tags: Set<String>) {
                audioItemEditListener?.setFilterTags(tags)
            }

            override fun setSelectedTags(tags: Set<String>) {
                audioItemEditListener?.setSelectedTags(tags)
            }

            override fun setItem(item: AudioBookmarkSync) {
                audioItemEditListener?.setItem(item)
            }

            override fun setTitle(text: String) {
                audioItemEditListener?.setTitle(text)
            }

            override fun show() {
                audioItemEditListener?.show()
            }
        })
    }

    /**
     * Any touch that reaches this layout closes an open list before the default handling runs.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if(isAudioItemListShowing()) {
            setAudioItemListVisible(false)
        }
        return super.onTouchEvent(event)
    }

    fun setAudioItemEditListener(listener: PopupCallback?) {
        audioItemEditListener = listener
    }

    fun setAudioPlayingControlListener(listener: AudioPlayingControlListener) {
        playingControlListener = listener
    }

    /**
     * Only the height field is changed. No layout is requested here, so the new height shows on
     * the next layout pass.
     */
    fun setTopMargin(topMargin: Int) {
        topMarginView?.layoutParams?.let {
            it.height = topMargin
        }
    }

    // Forms the writing fragment calls.

    val playController: AudioPlayController? get() = audioPlayController

    /**
     * The property audioPlayController already produces a JVM getter named getAudioPlayController,
     * so this method needs another JVM name to avoid a clash.
     */
    @JvmName("audioPlayControllerNow")
    fun getAudioPlayController(): AudioPlayController? = audioPlayController
}
