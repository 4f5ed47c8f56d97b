/*
 * Drives a row of six playback-speed buttons: onFinishInflate looks them up and attaches click
 * listeners, setSpeed stores the chosen speed in the audio note settings, and updateSelection
 * marks the button whose speed matches the stored value. The settings held by ConfigManager are
 * the shared state, so the selection reflects whatever speed was last saved there, by this view or
 * by other code, once updateSelection runs.
 */
package com.belvirix.flexcilnote.recording.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.belvirix.flexcilnote.edu.R
import app.recording.listener.AudioSpeedHalfClickListener
import app.recording.listener.AudioSpeedQuarterClickListener
import app.recording.listener.ProgressListener
import app.mainui.ViewClickDispatcher
import app.settings.ConfigManager

class AudioSpeedListLayout(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {
    @JvmField
    var actionListener: ProgressListener? = null

    @JvmField
    var speed05Button: Button? = null
    @JvmField
    var speed075Button: Button? = null
    @JvmField
    var speed10Button: Button? = null
    @JvmField
    var speed125Button: Button? = null
    @JvmField
    var speed15Button: Button? = null
    @JvmField
    var speed20Button: Button? = null

    /**
     * Saving must come before updateSelection because the selection is read back from the
     * settings, not from the argument.
     */
    fun setSpeed(speed: Float) {
        ConfigManager.audioNoteSettings.setPlaybackSpeed(speed)
        updateSelection()

        val listener = actionListener
        listener?.onProgress(speed)
    }

    fun updateSelection() {
        // Matching uses exact float equality, so a stored 1.0f selects the 1.0x button while a
        // value such as 1.1f leaves every button unselected.
        val currentSpeed = ConfigManager.audioNoteSettings.getPlaybackSpeed()

        // The buttons stay null until onFinishInflate has found them, so calls made earlier change
        // no selection.
        speed05Button?.isSelected = (currentSpeed == 0.5f)
        speed075Button?.isSelected = (currentSpeed == 0.75f)
        speed10Button?.isSelected = (currentSpeed == 1.0f)
        speed125Button?.isSelected = (currentSpeed == 1.25f)
        speed15Button?.isSelected = (currentSpeed == 1.5f)
        speed20Button?.isSelected = (currentSpeed == 2.0f)
    }

    public override fun onFinishInflate() {
        super.onFinishInflate()

        // A missing view, or one that is not a Button, leaves the field null, and the null-checked
        // calls then skip attaching its listener.
        speed05Button = findViewById<View>(R.id.id_play_speed_0_5x) as? Button
        speed05Button?.setOnClickListener(AudioSpeedHalfClickListener(this, 0))

        speed075Button = findViewById<View>(R.id.id_play_speed_0_75x) as? Button
        speed075Button?.setOnClickListener(AudioSpeedQuarterClickListener(this, 0))

        speed10Button = findViewById<View>(R.id.id_play_speed_1_0x) as? Button
        speed10Button?.setOnClickListener(com.amplifyframework.devmenu.TargetClickListener(10, this))

        speed125Button = findViewById<View>(R.id.id_play_speed_1_25x) as? Button
        speed125Button?.setOnClickListener(ViewClickDispatcher(7, this))

        speed15Button = findViewById<View>(R.id.id_play_speed_1_5x) as? Button
        speed15Button?.setOnClickListener(AudioSpeedHalfClickListener(this, 1))

        speed20Button = findViewById<View>(R.id.id_play_speed_2_0x) as? Button
        speed20Button?.setOnClickListener(AudioSpeedQuarterClickListener(this, 1))

        speed05Button?.isEnabled = true
        speed10Button?.isEnabled = true
        speed125Button?.isEnabled = true
        speed15Button?.isEnabled = true
        speed20Button?.isEnabled = true
    }

    fun setActionListener(listener: ProgressListener?) {
        actionListener = listener
    }

    companion object {
        const val INITIAL_VALUE = 0
    }
}
