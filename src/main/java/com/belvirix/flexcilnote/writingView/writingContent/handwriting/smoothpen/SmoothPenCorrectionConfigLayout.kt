/*
 * Binds a debug panel for pen smoothing to the shared DebugFlags object: a seek bar, minus and
 * plus buttons and three preset buttons all write the smoothing weight, and three switches write
 * boolean flags. onFinishInflate looks up the views, attaches listeners and then pulls the current
 * flag values into the controls, so the panel opens showing DebugFlags as they stand. Every weight
 * write is clamped to MIN_WEIGHT..MAX_WEIGHT (0..10) and is followed by updating the text and the
 * seek bar.
 */
package com.belvirix.flexcilnote.writingView.writingContent.handwriting.smoothpen

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R
import debug.DebugFlags

class SmoothPenCorrectionConfigLayout(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    /**
     * Setting progress fires onProgressChanged when the value differs, which writes the weight
     * back to DebugFlags and refreshes the text; with no seek bar bound this does nothing.
     */
    private fun setSmoothCurveWeightToSeekValue(weight: Int) {
        val value = weight
        this.seekBar?.progress = value
    }

    /**
     * The range is set before the progress so the weight is not clamped to a stale range; when
     * called from the seek bar's own listener it re-sets the same progress, which raises no
     * further change.
     */
    fun updateSeekBarRange() {
        val currentWeight = DebugFlags.weight
        this.seekBar?.min = MIN_WEIGHT
        this.seekBar?.max = MAX_WEIGHT
        setSmoothCurveWeightToSeekValue(currentWeight)
    }

    /**
     * Amount each minus or plus press moves the weight.
     */
    val weightStep = 1
    /**
     * Views bound in onFinishInflate; each stays null until then, or if the layout lacks the id or
     * the view has another type.
     */
    var valueText: TextView? = null
    var seekBar: SeekBar? = null
    var strokeOnlySwitch: Switch? = null
    var horzShapenSwitch: Switch? = null
    var removedPointsSwitch: Switch? = null

    /**
     * Setting isChecked fires each switch's change listener, which writes the same value back to
     * DebugFlags.
     */
    fun updateSwitches() {
        this.strokeOnlySwitch?.isChecked = DebugFlags.strokeOnly
        this.horzShapenSwitch?.isChecked = DebugFlags.horzShapen
        this.removedPointsSwitch?.isChecked = DebugFlags.removedPoints
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        val minusBtn = findViewById<View>(R.id.id_smoothcurve_minus_btn) as? ImageButton
        minusBtn?.setOnClickListener {
            // Clamped so a press at the bound stays put: at weight 0, 0 - 1 = -1 is coerced back
            // to 0.
            DebugFlags.weight =
                (DebugFlags.weight - weightStep).coerceIn(MIN_WEIGHT, MAX_WEIGHT)
            val currentVal = DebugFlags.weight
            valueText?.text = currentVal.toString()
            setSmoothCurveWeightToSeekValue(DebugFlags.weight)
            updateSeekBarRange()
        }

        val plusBtn = findViewById<View>(R.id.id_smoothcurve_plus_btn) as? ImageButton
        plusBtn?.setOnClickListener {
            // At weight 10, 10 + 1 = 11 is coerced back to MAX_WEIGHT, 10.
            DebugFlags.weight =
                (DebugFlags.weight + weightStep).coerceIn(MIN_WEIGHT, MAX_WEIGHT)
            val currentVal = DebugFlags.weight
            valueText?.text = currentVal.toString()
            setSmoothCurveWeightToSeekValue(DebugFlags.weight)
            updateSeekBarRange()
        }

        valueText = findViewById<View>(R.id.id_smoothcurve_value_textview) as? TextView
        seekBar = findViewById<View>(R.id.id_smoothcurve_seekbar) as? SeekBar
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Runs for user drags and for programmatic progress changes alike, since fromUser
                // is not checked.
                DebugFlags.weight = progress.coerceIn(MIN_WEIGHT, MAX_WEIGHT)
                val currentVal = DebugFlags.weight
                valueText?.text = currentVal.toString()
                updateSeekBarRange()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        // Pulls the stored weight into the seek bar after its listener is attached; if it differs
        // from the layout's progress, the listener fires and fills the text.
        updateSeekBarRange()

        strokeOnlySwitch = findViewById<View>(R.id.id_vectorpen_strokeonly_switch) as? Switch
        strokeOnlySwitch?.setOnCheckedChangeListener { _, isChecked ->
            DebugFlags.strokeOnly = isChecked
        }

        horzShapenSwitch = findViewById<View>(R.id.id_vectorpen_horz_shapen_switch) as? Switch
        horzShapenSwitch?.setOnCheckedChangeListener { _, isChecked ->
            DebugFlags.horzShapen = isChecked
        }

        removedPointsSwitch = findViewById<View>(R.id.id_removed_points_drawing) as? Switch
        removedPointsSwitch?.setOnCheckedChangeListener { _, isChecked ->
            DebugFlags.removedPoints = isChecked
        }

        // Runs after all three switch listeners are attached, so each check change echoes the flag
        // back to DebugFlags unchanged.
        updateSwitches()
        // Preset buttons: each sets a fixed smoothing weight and switch state
        val originalSetting = findViewById<View>(R.id.id_original_setting) as? Button
        originalSetting?.setOnClickListener {
            // Presets are coerced too; 0, 7 and 6 already lie in 0..10 and pass through unchanged.
            DebugFlags.weight = 0.coerceIn(MIN_WEIGHT, MAX_WEIGHT)
            val currentVal = DebugFlags.weight
            valueText?.text = currentVal.toString()
            setSmoothCurveWeightToSeekValue(DebugFlags.weight)

            // No preset touches removedPoints; updateSwitches then shows the new strokeOnly and
            // horzShapen values.
            DebugFlags.horzShapen = false
            DebugFlags.strokeOnly = false

            updateSwitches()
        }

        val goodSetting = findViewById<View>(R.id.id_good_setting) as? Button
        goodSetting?.setOnClickListener {
            DebugFlags.weight = 7.coerceIn(MIN_WEIGHT, MAX_WEIGHT)
            val currentVal = DebugFlags.weight
            valueText?.text = currentVal.toString()
            setSmoothCurveWeightToSeekValue(DebugFlags.weight)

            DebugFlags.horzShapen = true
            DebugFlags.strokeOnly = false

            updateSwitches()
        }

        val goodSetting2 = findViewById<View>(R.id.id_good_setting2) as? Button
        goodSetting2?.setOnClickListener {
            DebugFlags.weight = 6.coerceIn(MIN_WEIGHT, MAX_WEIGHT)
            val currentVal = DebugFlags.weight
            valueText?.text = currentVal.toString()
            setSmoothCurveWeightToSeekValue(DebugFlags.weight)

            DebugFlags.horzShapen = false
            DebugFlags.strokeOnly = false

            updateSwitches()
        }

    }

    companion object {
        /**
         * Exposes MIN_WEIGHT to Java as a static field, while MAX_WEIGHT is reached through the
         * companion's getter.
         */
        @JvmField
        val MIN_WEIGHT = 0
        val MAX_WEIGHT = 10
    }
}
