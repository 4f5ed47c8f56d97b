/*
 * Popup panel of seven switches whose checked states come from ConfigManager.gestureSettings. Each
 * switch gets one of four listener classes built with its own companion constant, and only then
 * are the stored states applied. The settings are saved once, when the popup host calls
 * onPopupClosed.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.lasso

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import app.listeners.AudioAndLabSwitchListener
import app.listeners.DocumentSwitchListener
import app.listeners.ViewerSwitchListener
import app.popup3.AudioOptionsView
import app.settings.ConfigManager
import app.toggle.SettingToggleListener
import com.belvirix.flexcilnote.edu.R

class LassoConfigLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), AudioOptionsView {
    private var shapeSwitch: SwitchCompat? = null
    private var stickyNoteSwitch: SwitchCompat? = null
    private var maskingSwitch: SwitchCompat? = null
    private var textSwitch: SwitchCompat? = null
    private var imageSwitch: SwitchCompat? = null
    private var highlightSwitch: SwitchCompat? = null
    private var penSwitch: SwitchCompat? = null

    /**
     * Saves the gesture settings in one call when the popup closes, covering every toggle made
     * while it was open.
     */
    override fun onPopupClosed() {
        ConfigManager.gestureSettings.save()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Each lookup uses as?, so a missing id or another view type leaves that switch null and
        // all of its later lines are skipped.
        penSwitch = findViewById<View>(R.id.id_switch_lasso_enable_pen) as? SwitchCompat
        penSwitch?.setOnCheckedChangeListener(SettingToggleListener(PEN))

        highlightSwitch = findViewById<View>(R.id.id_switch_lasso_enable_hightlight) as? SwitchCompat
        highlightSwitch?.setOnCheckedChangeListener(AudioAndLabSwitchListener(HIGHLIGHT))

        imageSwitch = findViewById<View>(R.id.id_switch_lasso_enable_image) as? SwitchCompat
        imageSwitch?.setOnCheckedChangeListener(ViewerSwitchListener(IMAGE))

        textSwitch = findViewById<View>(R.id.id_switch_lasso_enable_text) as? SwitchCompat
        textSwitch?.setOnCheckedChangeListener(DocumentSwitchListener(TEXT))

        maskingSwitch = findViewById<View>(R.id.id_switch_lasso_enable_masking) as? SwitchCompat
        maskingSwitch?.setOnCheckedChangeListener(SettingToggleListener(MASKING))

        stickyNoteSwitch = findViewById<View>(R.id.id_switch_lasso_enable_stickynote) as? SwitchCompat
        stickyNoteSwitch?.setOnCheckedChangeListener(AudioAndLabSwitchListener(STICKY_NOTE))

        shapeSwitch = findViewById<View>(R.id.id_switch_lasso_enable_shape) as? SwitchCompat
        shapeSwitch?.setOnCheckedChangeListener(ViewerSwitchListener(SHAPE))

        // Listeners are already attached, so each assignment calls its switch's listener whenever
        // the stored value differs from the inflated checked state; an equal value triggers
        // nothing.
        penSwitch?.isChecked = ConfigManager.gestureSettings.isPenEnabled()
        highlightSwitch?.isChecked = ConfigManager.gestureSettings.isHighlightEnabled()
        imageSwitch?.isChecked = ConfigManager.gestureSettings.isImageEnabled()
        textSwitch?.isChecked = ConfigManager.gestureSettings.isTextEnabled()
        maskingSwitch?.isChecked = ConfigManager.gestureSettings.isMaskingEnabled()
        stickyNoteSwitch?.isChecked = ConfigManager.gestureSettings.isStickyNoteEnabled()
        shapeSwitch?.isChecked = ConfigManager.gestureSettings.isShapeEnabled()
    }

    companion object {
        /** Read by the shared switch listeners when a lasso switch fires. */
        const val DEFAULT_VALUE = 0

        /**
         * Each constant goes only to its own switch's listener; equal values such as 2 for IMAGE,
         * TEXT and MASKING reach different listener classes.
         */
        private const val PEN = 1
        private const val HIGHLIGHT = 3
        private const val IMAGE = 2
        private const val TEXT = 2
        private const val MASKING = 2
        private const val STICKY_NOTE = 4
        private const val SHAPE = 3
    }
}
