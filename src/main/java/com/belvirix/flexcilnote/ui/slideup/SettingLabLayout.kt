/*
 * Drives an experimental handwriting settings panel whose controls write directly into
 * ConfigManager.viewerSettings and DebugFlags. onFinishInflate looks up the views and attaches
 * listeners. It hides the low-latency options when LowLatencySurfaceView is unavailable, and it
 * loads the stored values into the switches last. The plus and minus buttons, the seek bar and
 * three preset buttons all share one smooth-curve weight, clamped to 0..10. Each of these paths
 * writes DebugFlags.smoothCurveWeight first and then mirrors it into the label and the seek bar.
 * The companion functions take the layout as a parameter and reach its private members through it.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import analytics.AnalyticsTracker
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencySurfaceView
import app.settings.ConfigManager
import debug.DebugFlags
import kotlin.math.max
import kotlin.math.min
import app.listener.LabSettingClickListener

class SettingLabLayout(context: Context, attrs: AttributeSet?): LinearLayout(context, attrs) {

    private var useFbrLowLatencySwitch: SwitchCompat? = null

    private var improveHandwritingSwitch: SwitchCompat? = null

    private var polygonSwitch: SwitchCompat? = null
    private var ellipseSwitch: SwitchCompat? = null
    private var polylineSwitch: SwitchCompat? = null

    private var smoothCurveValueText: TextView? = null
    private var smoothCurveSeekBar: SeekBar? = null

    /**
     * The amount each plus or minus press moves the curve weight.
     */
    private val stepSize = 1

    companion object {
        /** Read by the shared switch listeners when a switch of this page fires. */
        const val ZERO = 0

        @JvmStatic
        fun decreaseSmoothCurve(layout: SettingLabLayout) {
            DebugFlags.smoothCurveWeight = max(0, min(10, DebugFlags.smoothCurveWeight - layout.stepSize))
            val valueInt = DebugFlags.smoothCurveWeight
            layout.smoothCurveValueText?.text = valueInt.toString()

            layout.setSmoothCurveWeightToSeekValue(valueInt)
            layout.refreshSeekBarRange()
        }
        @JvmStatic
        fun increaseSmoothCurve(layout: SettingLabLayout) {
            DebugFlags.smoothCurveWeight = max(0, min(10, DebugFlags.smoothCurveWeight + layout.stepSize))
            val valueInt = DebugFlags.smoothCurveWeight
            layout.smoothCurveValueText?.text = valueInt.toString()

            layout.setSmoothCurveWeightToSeekValue(valueInt)
            layout.refreshSeekBarRange()
        }

        /**
         * The three preset buttons map to pen types 0, 1 and 2 of setSmoothPenTypeSetting.
         */
        @JvmStatic
        fun selectPenTypeNone(layout: SettingLabLayout) {
            layout.setSmoothPenTypeSetting(0)
        }
        @JvmStatic
        fun selectPenTypeOne(layout: SettingLabLayout) {
            layout.setSmoothPenTypeSetting(1)
        }
        @JvmStatic
        fun selectPenTypeTwo(layout: SettingLabLayout) {
            layout.setSmoothPenTypeSetting(2)
        }

        @JvmStatic
        fun onImproveHandwritingToggled(layout: SettingLabLayout, isChecked: Boolean) {
            if (isChecked) {
                layout.setSmoothPenTypeSetting(1)
            } else {
                layout.setSmoothPenTypeSetting(0)
            }

            val isImproved = (ConfigManager.viewerSettings.smoothPenType == 1)
            val eventName = if (isImproved) "dev_ImproveHandwriting" else "dev_NotImproveHandwriting"
            // Any exception from building or sending the event is printed and swallowed, so the
            // settings already written stay in place.
            try {
                val params = Bundle().apply {
                    putString("stringValue", eventName)
                    putBoolean("boolValue", isImproved)
                    putString("osValue", "android")
                }
                AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setSmoothCurveWeightToSeekValue(valueInt: Int) {
        smoothCurveSeekBar?.progress = valueInt
    }

    // Pen types 1 and 2 apply preset curve weights; any other type resets the weight to 0.
    private fun setSmoothPenTypeSetting(type: Int) {
        // Each branch writes the weight to DebugFlags, the label and the seek bar.
        // penTypeTwoEnabled is set only for type 2, smoothingFlag is cleared in every case, and
        // the type is stored in viewerSettings last. Type 1 gives weight 6 and type 2 gives weight
        // 7.
        when (type) {
            1 -> {
                val valueInt = max(0, min(10, 6))
                DebugFlags.smoothCurveWeight = valueInt
                smoothCurveValueText?.text = valueInt.toString()

                setSmoothCurveWeightToSeekValue(valueInt)
                DebugFlags.penTypeTwoEnabled = false
                DebugFlags.smoothingFlag = false
                ConfigManager.viewerSettings.smoothPenType = 1
            }
            2 -> {
                val valueInt = max(0, min(10, 7))
                DebugFlags.smoothCurveWeight = valueInt
                smoothCurveValueText?.text = valueInt.toString()

                setSmoothCurveWeightToSeekValue(valueInt)
                DebugFlags.penTypeTwoEnabled = true
                DebugFlags.smoothingFlag = false
                ConfigManager.viewerSettings.smoothPenType = 2
            }
            else -> {
                val valueInt = max(0, min(10, 0))
                DebugFlags.smoothCurveWeight = valueInt
                smoothCurveValueText?.text = valueInt.toString()

                setSmoothCurveWeightToSeekValue(valueInt)
                DebugFlags.penTypeTwoEnabled = false
                DebugFlags.smoothingFlag = false
                ConfigManager.viewerSettings.smoothPenType = 0
            }
        }

    }

    /**
     * Reapplies the 0..10 bounds before setting the progress, so the bar's range matches the clamp
     * used by the buttons and the presets.
     */
    fun refreshSeekBarRange() {
        val valueInt = DebugFlags.smoothCurveWeight
        smoothCurveSeekBar?.min = 0
        smoothCurveSeekBar?.max = 10
        setSmoothCurveWeightToSeekValue(valueInt)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        useFbrLowLatencySwitch = findViewById<View>(R.id.id_switch_use_fbr_lowlatency) as? SwitchCompat
        useFbrLowLatencySwitch?.setOnCheckedChangeListener { _, isChecked ->
            ConfigManager.viewerSettings.useFbrLowLatency = isChecked
        }
        improveHandwritingSwitch = findViewById<View>(R.id.id_switch_use_improve_handwriting) as? SwitchCompat
        improveHandwritingSwitch?.setOnCheckedChangeListener { _, isChecked ->
            onImproveHandwritingToggled(this, isChecked)
        }

        val lowLatencyOptContainer: ViewGroup? = findViewById<View>(R.id.id_low_laterncy_opt_container) as? ViewGroup

        // When low latency is unavailable, a stored true is cleared here, before the switches are
        // loaded at the end, so this switch is loaded as off.
        if(LowLatencySurfaceView.isAvailable()) {
            lowLatencyOptContainer?.visibility = View.VISIBLE
        } else {
            if (ConfigManager.viewerSettings.useFbrLowLatency) {
                ConfigManager.viewerSettings.useFbrLowLatency = false
            }
            lowLatencyOptContainer?.visibility = View.GONE
        }

        val openDocumentListButton: View? = findViewById(R.id.id_do_check_documentlist)
        openDocumentListButton?.setOnClickListener(LabSettingClickListener(this, 0))

        val smoothCurveMinusButton: ImageButton? = findViewById<View>(R.id.id_smoothcurve_minus_btn) as? ImageButton
        smoothCurveMinusButton?.setOnClickListener { decreaseSmoothCurve(this) }

        val smoothCurvePlusButton: ImageButton? = findViewById<View>(R.id.id_smoothcurve_plus_btn) as? ImageButton
        smoothCurvePlusButton?.setOnClickListener { increaseSmoothCurve(this) }

        smoothCurveValueText = findViewById<View>(R.id.id_smoothcurve_value_textview) as? TextView
        smoothCurveSeekBar = findViewById<View>(R.id.id_smoothcurve_seekbar) as? SeekBar

        smoothCurveSeekBar?.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            // Clamps the reported progress, stores it as the weight and updates the label.
            // refreshSeekBarRange then sets the progress to the value just reported. The buttons
            // and presets also land here whenever they change the progress programmatically.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val valueInt = max(0, min(10, progress))
                DebugFlags.smoothCurveWeight = valueInt
                smoothCurveValueText?.text = valueInt.toString()
                refreshSeekBarRange()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })
        // Loads the current weight into the bar once the bar and its listener are in place. If
        // this changes the progress, onProgressChanged also updates the label.
        refreshSeekBarRange()

        val originalSettingButton: Button? = findViewById<View>(R.id.id_original_setting) as? Button
        originalSettingButton?.setOnClickListener { selectPenTypeNone(this) }

        val goodSettingButton: Button? = findViewById<View>(R.id.id_good_setting) as? Button
        goodSettingButton?.setOnClickListener { selectPenTypeOne(this) }

        val goodSetting2Button: Button? = findViewById<View>(R.id.id_good_setting2) as? Button
        goodSetting2Button?.setOnClickListener { selectPenTypeTwo(this) }

        polygonSwitch = findViewById<View>(R.id.id_switch_use_polygon) as? SwitchCompat
        polygonSwitch?.setOnCheckedChangeListener { _, isChecked ->
            ConfigManager.viewerSettings.usePolygon = isChecked
        }
        ellipseSwitch = findViewById<View>(R.id.id_switch_use_ellipse) as? SwitchCompat
        ellipseSwitch?.setOnCheckedChangeListener { _, isChecked ->
            ConfigManager.viewerSettings.useEllipse = isChecked
        }
        polylineSwitch = findViewById<View>(R.id.id_switch_use_polyline) as? SwitchCompat
        polylineSwitch?.setOnCheckedChangeListener { _, isChecked ->
            ConfigManager.viewerSettings.usePolyline = isChecked
        }

        // These assignments run after the listeners are attached, so any switch whose state
        // changes here calls its listener.
        useFbrLowLatencySwitch?.isChecked = ConfigManager.viewerSettings.useFbrLowLatency
        // Only pen type 1 shows as checked, and type 2 shows as unchecked. If this assignment
        // checks the switch, its listener calls onImproveHandwritingToggled. That reapplies type
        // 1, which resets the weight to 6, and logs the analytics event.
        improveHandwritingSwitch?.isChecked = (ConfigManager.viewerSettings.smoothPenType == 1)
        polygonSwitch?.isChecked = ConfigManager.viewerSettings.usePolygon
        ellipseSwitch?.isChecked = ConfigManager.viewerSettings.useEllipse
        polylineSwitch?.isChecked = ConfigManager.viewerSettings.usePolyline
    }
}
