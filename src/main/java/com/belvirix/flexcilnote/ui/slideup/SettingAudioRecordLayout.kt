/*
 * Binds three recording switches and an audio speed list to ConfigManager.popupNoteSettings after
 * inflation. Each view is looked up with a safe cast, so a missing or differently typed view is
 * skipped instead of failing. Listeners are attached first and the checked states are set
 * afterward from the stored settings. As a result, a switch whose stored value differs from its
 * inflated state also reports that change to its listener.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.ui.AudioSpeedListLayout
import app.listeners.AudioAndLabSwitchListener
import app.listeners.DocumentSwitchListener
import app.settings.ConfigManager
import app.settings.DocumentMode
import billing.SharedListHolder
import app.toggle.SettingToggleListener

class SettingAudioRecordLayout : LinearLayout {

  /**
   * Null until onFinishInflate runs, and stays null if the layout lacks the view.
   */
  @JvmField
  var multiDocSwitch: Switch? = null
  @JvmField
  var audioSyncRenderSwitch: Switch? = null
  @JvmField
  var addAudioSyncSwitch: Switch? = null
  @JvmField
  var audioSpeedList: AudioSpeedListLayout? = null

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

  }

  companion object {
    const val defaultValue = 0
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    multiDocSwitch = (findViewById<View>(R.id.id_switch_recording_multidoc) as? Switch)?.also { switch ->
      switch.setOnCheckedChangeListener(DocumentSwitchListener(9))
    }

    audioSyncRenderSwitch =
      (findViewById<View>(R.id.id_switch_use_audiosync_render) as? Switch)?.also { switch ->
        switch.setOnCheckedChangeListener(SettingToggleListener(6))
      }

    addAudioSyncSwitch =
      (findViewById<View>(R.id.id_switch_use_addaudiosync_inplaying) as? Switch)?.also { switch ->
        switch.setOnCheckedChangeListener(AudioAndLabSwitchListener(11))
      }

    audioSpeedList = findViewById<View>(R.id.id_audiospeed_settinglist) as? AudioSpeedListLayout

    // Reads the shared list so its holder is initialized before the settings are applied.
    SharedListHolder.items

    multiDocSwitch?.apply {
      // Checked only when the stored recording mode equals the multiple-document mode's value; any
      // other mode leaves it off.
      setChecked(ConfigManager.popupNoteSettings.getRecordingMode() == DocumentMode.MULTIPLE_DOCUMENT.value)
    }

    audioSyncRenderSwitch?.apply {
      setChecked(ConfigManager.popupNoteSettings.isAudioSyncRenderEnabled())
    }

    addAudioSyncSwitch?.apply {
      setChecked(ConfigManager.popupNoteSettings.isAddAudioSyncEnabled())
    }

    audioSpeedList?.let {
      it.updateSelection()
    }
  }
}
