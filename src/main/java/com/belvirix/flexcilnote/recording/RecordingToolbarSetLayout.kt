/*
 * Implements a recording and playback toolbar as a LinearLayout. onFinishInflate binds child views
 * by id and attaches click dispatchers. updateVisibility reads global AudioRecorder and
 * AudioPlayer state to decide whether the time text, player button and lock view are shown, then
 * calls refreshButtonState. refreshButtonState syncs the player button's selected state and the
 * remaining-time text. Playback controls and the listener are injected through setters, and while
 * they are null the toggle and playing checks do nothing.
 */
package com.belvirix.flexcilnote.recording

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.u_2
import app.audio.AudioPlayer
import app.audio.AudioRecorder
import app.audio.PlaybackControls
import app.audio.PlaybackListener
import app.click.ClickDispatcher
import app.mainui.ViewClickDispatcher
import app.restore.TimeFormatter
import com.amplifyframework.devmenu.TargetClickListener
import com.belvirix.flexcilnote.edu.R

/**
 * The view fields stay null until onFinishInflate binds them, so the calls before then only touch
 * nulls.
 */
class RecordingToolbarSetLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var recordingIcon: ImageView? = null
    var recordingTimeText: TextView? = null
    var playerButton: ImageButton? = null
    var controlInterface: PlaybackControls? = null
    var actionListener: PlaybackListener? = null

    companion object {
        const val INITIAL_STATE = 0
    }

    /**
     * With a null controller, isNotShuffling is false, so the else branch runs and
     * controller?.toggleRepeat() does nothing.
     */
    fun toggleRecording() {
        if (u_2.g) {
            controlInterface?.isRepeating()
            return
        }

        val audioInfo = controlInterface
        val isNotShuffling = audioInfo != null && !audioInfo.isShuffling()

        val controller = controlInterface
        if (isNotShuffling) {
            controller?.toggleShuffle()
        } else {
            controller?.toggleRepeat()
        }
    }

    /** 재생/녹음 버튼 상태 업데이트 리프레시 */
    fun refreshButtonState() {
        // Comparing with true treats a missing listener as not playing.
        val isAudioPlaying = actionListener?.isPlaying() == true

        playerButton?.isSelected = isAudioPlaying

        // The remaining duration is written only when the player is idle, meaning neither playing
        // nor recording.
        if (!isAudioPlaying && !AudioRecorder.isRecording()) {
            val remaining = AudioPlayer.getRemainingDuration()
            setRecordingTimeText(remaining)
        }
    }

    /** 오디오 정보/플레이어 버튼 등 가시성 업데이트 */
    fun updateVisibility() {
        val isAudioRecording = AudioRecorder.isRecording()

        recordingIcon?.isSelected = isAudioRecording

        val playlist = AudioPlayer.playlist
        // A null playlist and an empty one both count as having no playlist.
        val hasPlaylist = playlist != null && playlist.isNotEmpty()

        // 녹음 시간 텍스트 설정
        if (!isAudioRecording && !hasPlaylist) {
            // With neither a recording nor a playlist, GONE removes the time text from the layout
            // entirely.
            recordingTimeText?.visibility = View.GONE
        } else {
            // While recording, the existing text is kept and only made visible.
            if (!isAudioRecording) {
                val remaining = AudioPlayer.getRemainingDuration()
                setRecordingTimeText(remaining)
            }
            recordingTimeText?.visibility = View.VISIBLE
        }

        // 플레이어 버튼 설정
        if (!isAudioRecording && hasPlaylist) {
            playerButton?.visibility = View.VISIBLE
            refreshButtonState()
        } else {
            // INVISIBLE keeps the button's space in the row, unlike the GONE used for the time
            // text.
            playerButton?.visibility = View.INVISIBLE
        }

        val lockView = findViewById<View>(R.id.id_lock_recording)
        lockView?.visibility = if (u_2.g) View.VISIBLE else View.GONE
    }

    // 레이아웃 인플레이션 완료 시 호출
    override fun onFinishInflate() {
        super.onFinishInflate()

        // The as? casts give null when an id resolves to a view of another type, so every later
        // use goes through safe calls.
        val actionContainer = findViewById<View>(R.id.id_recording_action_container) as? ViewGroup
        actionContainer?.setOnClickListener(ClickDispatcher(11, this))

        recordingIcon = findViewById<View>(R.id.id_recording_action) as? ImageView
        recordingIcon?.setOnClickListener(TargetClickListener(9, this))

        recordingTimeText = findViewById<View>(R.id.id_recording_timetext) as? TextView

        // After this binding, the final refreshButtonState call sets the button's initial selected
        // state from the current listener.
        playerButton = findViewById<View>(R.id.id_player_view) as? ImageButton
        playerButton?.setOnClickListener(ViewClickDispatcher(6, this))

        // 버튼 상태 최종 설정
        refreshButtonState()
    }

    /** 재생 커맨드 인터페이스 설정 */
    fun setRecordingControlInterface(controller: PlaybackControls?) {
        this.controlInterface = controller
    }

    /** 녹음 시간 텍스트를 포맷에 맞게 설정 */
    fun setRecordingTimeText(timeValue: Double) {
        // toLong truncates toward zero before formatting, so 12.9 becomes 12.
        recordingTimeText?.text = TimeFormatter.formatDuration(timeValue.toLong())
    }

    /** 재생 액션 리스너 설정 */
    fun setRecordingToolbarActionListener(listener: PlaybackListener?) {
        this.actionListener = listener
    }
}
