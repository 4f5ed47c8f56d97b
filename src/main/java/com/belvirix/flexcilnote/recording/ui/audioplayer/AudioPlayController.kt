/*
 * Control bar for playing a playlist through the shared AudioPlayer and its controller: it starts,
 * stops and seeks playback and sizes itself for shrunk or expanded mode. onFinishInflate wires the
 * buttons and slider, resets the controller's listener list, and registers a playlist callback
 * that attach and detach then add and remove. Playing state lives in three places kept in step by
 * hand: the static AudioPlayer.playing flag, the controller's isPlaying(), and the play button's
 * selected state, which togglePlayback reads to choose a direction. Width rules read ViewMetrics,
 * so screen metrics are refreshed before the first layout pass.
 */
package com.belvirix.flexcilnote.recording.ui.audioplayer

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.TargetTaskRunnable
import app.audio.AudioPlayer
import app.audio.AudioRecorder
import app.control.DrawingResources
import app.control.ViewMetrics
import app.dispatch2.DispatchTask
import app.listeners.AudioPlayClickListener
import app.listeners.AudioPlayControlClickListener
import app.listeners.AudioPlayRunnable
import app.listeners.ViewAnimationUpdater
import app.mainui.ViewClickDispatcher
import app.player.AudioController
import app.player.PlaybackState
import app.settings.ConfigManager
import com.belvirix.flexcilnote.edu.R
import com.google.android.gms.cloudmessaging.AudioNotice

class AudioPlayController(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Events for a host of this bar; in this class only onPlayStarted is raised, from
     * togglePlayback. Positions and durations are in milliseconds except onSeekTo, which takes
     * seconds as a Double.
     */
    interface AudioPlayListener {
        fun onPlayStarted()
        fun onPlayStopped()
        fun onPositionChanged(positionMs: Long)
        fun onPlayPaused()
        fun onDurationChanged(totalMs: Long)
        fun onSeekTo(audioKey: String, positionSec: Double)
        fun onPlayCompleted()
        fun onTrackInfo(sync: AudioNotice)
        fun onBufferingStarted()
        fun onBufferingEnded()

    }

    var expandShrinkButton: ImageButton? = null
    var playStopButton: ImageButton? = null

    var listener: AudioPlayListener? = null

    /** Registered with the shared player while this controller is in a window. */
    private var playlistCallback: AudioPlayer.PlaybackCallback? = null

    var playingSlider: AudioPlayingSllder? = null
    var forwardRewindContainer: ViewGroup? = null

    /**
     * Created for each width animation with that animation's start and end widths. On cancel and
     * on end it posts a follow-up task to this view's message queue, so the task runs after the
     * animator callback returns.
     */
    inner class WidthAnimationListener(val _startWidth : Int, val _endWidth : Int) : Animator.AnimatorListener {

        override fun onAnimationCancel(animation: Animator) {
            post(DispatchTask(this@AudioPlayController, 11, this))
        }

        override fun onAnimationEnd(animation: Animator) {
            post(TargetTaskRunnable(this@AudioPlayController, 15, this))
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    }

    companion object {
        private const val DEFAULT_VALUE: Int = 0x00

        /**
         * Decides from the play button's selected state, not from the player, whether to stop or
         * start. Stopping clears the global flag, stops the controller only if it is actually
         * playing, and refreshes the buttons.
         */
        fun togglePlayback(controller: AudioPlayController) {
            val isCurrentlyPlaying = controller.playStopButton?.isSelected == true
            if (isCurrentlyPlaying) {
                AudioPlayer.playing = false
                val audioPlayer = controller.audioPlayer

                if (audioPlayer.isPlaying()) {
                    audioPlayer.stop()
                }
                controller.updateButtonStates()
            } else {
                // Playback is refused while recording; the toast is the only feedback and no state
                // changes.
                if (AudioRecorder.isRecording()) {
                    Toast.makeText(controller.context, R.string.err_cant_playing_in_recording, Toast.LENGTH_SHORT).show()
                    return
                }

                val audioPlayer = controller.audioPlayer

                // If the controller is already playing while the button is unselected, nothing
                // happens; the button keeps its look until updateButtonStates next runs.
                if (!audioPlayer.isPlaying()) {
                    controller.listener?.onPlayStarted()
                    AudioPlayer.playing = true

                    // A paused track resumes where it stopped; any other state starts from the
                    // first playlist entry. A null or empty playlist loads nothing, and only the
                    // buttons are refreshed.
                    if (audioPlayer.state == PlaybackState.PAUSED) {
                        audioPlayerOf(controller).play()
                    } else {
                        val firstAudio = AudioPlayer.playlist?.firstOrNull()
                        val key = firstAudio?.audioKey
                        key?.let { controller.loadTrack(it) }

                        controller.updateButtonStates()
                    }
                }
            }
        }

        /**
         * The argument is ignored; each call returns whatever controller AudioPlayer holds at that
         * moment.
         */
        private fun audioPlayerOf(controller: AudioPlayController): AudioController {
            return AudioPlayer.getController()
        }
    }

    /**
     * Read from AudioPlayer on every access and never cached here.
     */
    private val audioPlayer: AudioController
        get() = AudioPlayer.getController()

    /**
     * Both buttons show their toggle look through the selected state: play/stop follows
     * isPlaying(), and expand/shrink follows the stored shrunk setting.
     */
    fun updateButtonStates() {
        (playStopButton)?.isSelected = audioPlayer.isPlaying()

        expandShrinkButton?.isSelected = ConfigManager.popupNoteSettings.isAudioControllerShrunk()
    }

    /**
     * A single instance per view. loadTrack and onFinishInflate clear the controller's listener
     * list before adding it, so it never appears there twice.
     */
    val playerCallback = AudioPlayControllerCallback(this)

    /**
     * Clearing after setSource drops every listener present at that point, so the list ends with
     * at most two entries: the controller's own callback, if it has one, followed by
     * playerCallback. The global playing flag is set even though no play call is made here.
     */
    fun loadTrack(trackKey: String) {
        audioPlayer.setSource(trackKey)

        val listeners = audioPlayer.listeners
        listeners.clear()

        val callback = audioPlayer.callback
        if (callback != null) {
            listeners.add(callback)
        }
        val player = audioPlayer
        player.listeners.add(playerCallback)
        AudioPlayer.playing = true
    }
    /**
     * The speed is neither saved nor applied while nothing plays. When playing, the value is
     * stored first and then read back from the settings, so the player gets whatever the settings
     * keep, set on a copy of the current params.
     */
    fun setPlaybackSpeed(speed: Float) {
        val audioPlayer = audioPlayer
        if (audioPlayer.isPlaying()) {
            ConfigManager.popupNoteSettings.savePlaybackSpeed(speed)
            val mPlayer = audioPlayer.player
            val params = mPlayer.playbackParams
            mPlayer.setPlaybackParams(params.setSpeed(ConfigManager.popupNoteSettings.playbackSpeed()))
        }
    }

    /**
     * The animation starts from the measured width. Shrunk mode uses the narrower portrait width
     * only on a large screen that is compact or in portrait; phones and large landscape screens
     * use the plain shrunk width. Expanded mode uses getExpandedControlWidth.
     */
    fun animateWidth(isShrink: Boolean) {

        val startWidth = measuredWidth
        var endWidth = if (isShrink) {
            if (ViewMetrics.isLargeScreen && (ViewMetrics.isCompactLayout() || ViewMetrics.orientation == Configuration.ORIENTATION_PORTRAIT)) DrawingResources.floatingAudioPlayerShrinkedPortWidth
            else DrawingResources.floatingAudioPlayerShrinkedWidth
        } else {
            getExpandedControlWidth()
        }

        // 세로 방향, 컴팩트 레이아웃, 폰에서는 forwardRewindContainer(되감기/앞으로 감기 버튼 그룹)를 숨긴다.
        val isContainerHidden =
            (ViewMetrics.orientation == Configuration.ORIENTATION_PORTRAIT || ViewMetrics.isCompactLayout() || !ViewMetrics.isLargeScreen)
        // The button group's width is subtracted only on large screens. A phone hides the group
        // with no subtraction, a large portrait screen hides it and subtracts, and a large
        // landscape non-compact screen shows it at full width. Visibility changes at once, before
        // the width animates.
        if (isContainerHidden) {
            forwardRewindContainer?.visibility = View.GONE
            endWidth -= if (ViewMetrics.isLargeScreen) DrawingResources.floatingAudioForwRevWidth.toInt() else 0
        } else {
            forwardRewindContainer?.visibility = View.VISIBLE
        }
        // Each call builds and starts a new animator and does not cancel an earlier one.
        val animator = ValueAnimator.ofInt(startWidth, endWidth).apply {
            addListener(WidthAnimationListener(startWidth, endWidth))

            addUpdateListener(ViewAnimationUpdater(DEFAULT_VALUE, this@AudioPlayController))
            // 애니메이션 지속 시간
            duration = 250L
        }

        animator.start()
    }

    /**
     * On a large screen this is a fixed width; otherwise it is the screen width less one margin on
     * each side. Each margin is truncated before doubling, so a width of 1080 with a margin of
     * 24.6 gives 1080 - 48 = 1032.
     */
    private fun getExpandedControlWidth() : Int {
        val screenWidth = if (ViewMetrics.isLargeScreen) {
            DrawingResources.floatingAudioPlayerWidth
        } else {
            ViewMetrics.screenSize.width - DrawingResources.floatingAudioControlMargin.toInt() * 2
        }
        return screenWidth
    }

    val seekStepMillis = 10_000L // 10초

    /**
     * Applies the same width rules as animateWidth without animating, reading the shrunk flag from
     * settings instead of taking it as an argument. The two computations are written out
     * separately, so a change to the width rules must be made in both.
     */
    fun updateControlLayout() {
        val isShrink = ConfigManager.popupNoteSettings.isAudioControllerShrunk()

        var width: Int = if (isShrink) {
            if (ViewMetrics.isLargeScreen && (ViewMetrics.isCompactLayout() || ViewMetrics.orientation == Configuration.ORIENTATION_PORTRAIT))  DrawingResources.floatingAudioPlayerShrinkedPortWidth
            else DrawingResources.floatingAudioPlayerShrinkedWidth
        } else {
            getExpandedControlWidth()
        }

        // 세로 방향, 컴팩트 레이아웃, 폰에서는 forwardRewindContainer(되감기/앞으로 감기 버튼 그룹)를 숨긴다.
        val isContainerHidden = (ViewMetrics.orientation == Configuration.ORIENTATION_PORTRAIT || ViewMetrics.isCompactLayout() || !ViewMetrics.isLargeScreen)
        if (isContainerHidden) {
            forwardRewindContainer?.visibility = View.GONE
            width -= if (ViewMetrics.isLargeScreen) DrawingResources.floatingAudioForwRevWidth.toInt() else 0
        } else {
            forwardRewindContainer?.visibility = View.VISIBLE
        }

        // The new width is applied on a later pass of the message queue, after the visibility
        // change above has been queued.
        post {
            val params = layoutParams

            val finalWidth = width

            layoutParams = params?.apply {
                this.width = finalWidth
            }
        }
    }



    /**
     * The follow-up work is posted so that it runs after the configuration change has been
     * dispatched.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        post(AudioPlayRunnable(this, 0))
    }

    /**
     * On the first attach after inflation the callback is already registered by onFinishInflate,
     * so the contains check skips both the add and the refresh. Only a later re-attach adds it
     * again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        playlistCallback?.let {
            if (!AudioPlayer.listeners.contains(it)) {
                AudioPlayer.addListener(it)
                // Playlist updates made while detached were not heard.
                updateButtonStates()
            }
        }
    }

    /**
     * The callback reference is kept after removal so that onAttachedToWindow can register the
     * same object again.
     */
    override fun onDetachedFromWindow() {
        playlistCallback?.let { AudioPlayer.listeners.remove(it) }
        super.onDetachedFromWindow()
    }

    /**
     * Wires each child by id and skips any id that is missing or of another type, so the buttons
     * and slider may stay null.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        (findViewById<View>(R.id.id_expand_shrink_btn) as? ImageButton)?.apply {
            expandShrinkButton = this
            setOnClickListener(AudioPlayClickListener(this@AudioPlayController, 0))
        }

        (findViewById<View>(R.id.id_playstop_action_btn) as? ImageButton)?.apply {
            playStopButton = this
            setOnClickListener(AudioPlayControlClickListener(this@AudioPlayController, 0))
        }

        forwardRewindContainer = findViewById<View>(R.id.id_forward_rewind_container) as? ViewGroup

        val detailedContainer = findViewById<View>(R.id.id_audioplay_controller_details_container)

        if (detailedContainer is ViewGroup) {

        }

        (findViewById<View>(R.id.id_rewind) as? ImageButton)?.apply {
            setOnClickListener(ViewClickDispatcher(8, this@AudioPlayController))
        }

        (findViewById<View>(R.id.id_forward) as? ImageButton)?.apply {
            setOnClickListener(com.amplifyframework.devmenu.SharedClickListener(9, this@AudioPlayController))
        }

        (findViewById<View>(R.id.id_audioitem_synclink_btn) as? ImageButton)?.apply {
            setOnClickListener(AudioPlayClickListener(this@AudioPlayController, 1))
        }

        (findViewById<View>(R.id.id_audioitemlistsettings_btn) as? ImageButton)?.apply {
            setOnClickListener(AudioPlayControlClickListener(this@AudioPlayController, 1))
        }

        playingSlider = findViewById<View>(R.id.id_playing_slider) as? AudioPlayingSllder

        // Converts a slider fraction into a playlist entry and an offset within it. The loop
        // treats each entry's lastModified as that entry's length in seconds.
        playingSlider?.sliderListener = object : AudioPlayingSllder.AudioSliderListener {
            override fun onSliderChanged(value: Float) {
                val playlist = AudioPlayer.playlist ?: return
                val totalDuration = AudioPlayer.getTotalDuration()
                val targetTime = value * totalDuration

                var accumulated = 0.0
                var trackKey: String? = null
                var localPosition = 0.0

                // 전체 위치를 재생 목록의 항목과 그 항목 안의 위치(초)로 바꾼다.
                for (bookmark in playlist) {
                    val duration = bookmark.lastModified
                    if (accumulated + duration > targetTime) {
                        trackKey = bookmark.audioKey
                        localPosition = targetTime - accumulated
                        break
                    }
                    accumulated += duration
                }

                // A value of 1.0 gives a target of 75 in that example; no entry ends strictly
                // after it, so the sum reaches 75 and playback pauses. An empty playlist with a
                // zero total pauses the same way.
                if (totalDuration <= accumulated) {
                    // 목록 끝에 닿으면 재생을 멈춘다.
                    audioPlayerOf(this@AudioPlayController).pause()
                    return
                }

                val safeTrackKey = trackKey ?: return


                // Only a change of track reloads; the global flag is cleared before pausing, and
                // loadTrack sets it back to true.
                if (safeTrackKey != AudioPlayer.audioKey) {
                    val player = audioPlayerOf(this@AudioPlayController)

                    if (player.isPlaying()) {
                        AudioPlayer.playing = false
                        player.pause()
                    }

                    this@AudioPlayController.loadTrack(safeTrackKey)

                }

                // Offsets are in seconds and seekTo takes milliseconds, so any fraction below one
                // millisecond is truncated.
                audioPlayerOf(this@AudioPlayController).seekTo((localPosition * 1000).toLong())
            }
        }


        // Same reset as in loadTrack: the list holds the controller's callback, if present, and
        // then this view's playerCallback.
        audioPlayer.listeners.clear()
        audioPlayer.callback?.let { curCallback ->
            audioPlayer.listeners.add(curCallback)
        }
        audioPlayer.listeners.add(playerCallback)

        // Kept in playlistCallback so that detach and attach can remove it and add it back; a
        // playlist update refreshes the buttons and redraws the slider.
        AudioPlayer.addListener(object : AudioPlayer.PlaybackCallback {
            override fun onPlaylistUpdated() {
                updateButtonStates()
                playingSlider?.invalidate()
            }
        }.also { playlistCallback = it })

        // Refreshed first because updateControlLayout reads the orientation, screen size and
        // layout flags from ViewMetrics.
        ViewMetrics.updateScreenMetrics(context)

        updateControlLayout()
        updateButtonStates()
    }

}
