/*
 * Binds three recording and playback option switches in a popup to the stored popup-note settings.
 * After inflation it looks up each switch by id, keeps it in a field, attaches a listener to it,
 * and only then sets its checked state from ConfigManager.popupNoteSettings. Because the listeners
 * are attached first, restoring a state that differs from the layout's initial one fires that
 * switch's listener.
 */
package com.belvirix.flexcilnote.recording.ui.audioplayer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import app.listeners.AudioAndLabSwitchListener
import app.listeners.DocumentSwitchListener
import app.listeners.ViewerSwitchListener
import app.popup3.AudioOptionsView
import app.settings.ConfigManager
import app.settings.DocumentMode
import com.belvirix.flexcilnote.edu.R

class AudioMoreOptionLayout : LinearLayout, AudioOptionsView {
    companion object {
        const val DEFAULT_VALUE: Int = 0x00
    }

    /**
     * These fields stay null when the matching id is missing or is not a Switch, so every later
     * use goes through a safe call.
     */
    var multiDocSwitch: Switch? = null
    var audioSyncRenderSwitch: Switch? = null
    var addAudioSyncSwitch: Switch? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onPopupClosed() {}

    override fun onFinishInflate() {
        super.onFinishInflate()

        (findViewById<View>(R.id.id_switch_recording_multidoc) as? Switch)?.apply {
            multiDocSwitch = this
            setOnCheckedChangeListener(AudioAndLabSwitchListener(DEFAULT_VALUE))
        }

        (findViewById<View>(R.id.id_switch_use_audiosync_render) as? Switch)?.apply {
            audioSyncRenderSwitch = this
            setOnCheckedChangeListener(ViewerSwitchListener(DEFAULT_VALUE))
        }

        (findViewById<View>(R.id.id_switch_use_addaudiosync_inplaying) as? Switch)?.apply {
            addAudioSyncSwitch = this
            setOnCheckedChangeListener(DocumentSwitchListener(DEFAULT_VALUE))
        }

        // Checked only when the stored recording document mode equals MULTIPLE_DOCUMENT's value;
        // any other stored mode leaves it unchecked.
        multiDocSwitch?.isChecked = ConfigManager.popupNoteSettings.recordingDocumentMode() == DocumentMode.MULTIPLE_DOCUMENT.value

        audioSyncRenderSwitch?.isChecked = ConfigManager.popupNoteSettings.useAudioSyncRender()
        addAudioSyncSwitch?.isChecked = ConfigManager.popupNoteSettings.useAddAudioSyncInPlaying()
    }


}
