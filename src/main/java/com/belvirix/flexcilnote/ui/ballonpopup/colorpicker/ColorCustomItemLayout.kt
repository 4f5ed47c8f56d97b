/*
 * Lets the user build an opaque RGB color with three sliders, three 0–255 number fields,
 * plus/minus buttons and a six-digit hex field, and keeps all of them and a selected-color swatch
 * in step. Every input path ends in setColorValueToUI or setHexToUI, which rewrite the other
 * controls, and the color is reported through ColorPreviewListener.onPreview. Rewriting a field
 * runs its own TextWatcher at once, so the shared inputSource flag records which input is writing,
 * and each watcher and slider listener checks it to skip these echoes. Each pass posts a
 * ColorCustomItemRunnable to the view's queue afterwards.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.colorpicker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import app.colorpicker.ColorFormat
import app.colorpicker.ColorPreviewListener
import app.colorpicker.HexInputFilter
import com.belvirix.flexcilnote.edu.R
import app.control.ViewMetrics

class ColorCustomItemLayout : LinearLayout {

    /**
     * Only the inflation constructor is declared, so children are found in onFinishInflate rather
     * than built here.
     */
    constructor(context: Context, attrs: android.util.AttributeSet?) : super(context, attrs)

    /**
     * Looked up in onFinishInflate; each stays null if its id is absent or the view has another
     * type, and every use is null-safe.
     */
    private var redSlider: CustomColorSlider? = null
    private var greenSlider: CustomColorSlider? = null
    private var blueSlider: CustomColorSlider? = null

    /**
     * Each channel field holds a decimal 0–255 string that the onChangeColor delta methods parse
     * back with toInt.
     */
    private var redEdit: EditText? = null
    private var greenEdit: EditText? = null
    private var blueEdit: EditText? = null
    private var hexEdit: EditText? = null

    /**
     * Corner radius for both swatches: 4 scaled by ViewMetrics.density, e.g. 8 when density is 2.
     */
    val roundViewRadius = 4 * ViewMetrics.density
    /**
     * Painted opaque black in onFinishInflate; no other method in this class repaints it.
     */
    var originColorView: CustomColorRoundView? = null
    private var selectedColorView: CustomColorRoundView? = null

    private var colorChangedListener: ColorPreviewListener? = null

    /**
     * Records which input is writing the controls: watchers skip RGB, HEX and OUTSIDE writes, and
     * sliders apply only in NONE. This class never sets it back to NONE itself.
     */
    var inputSource = ColorFormat.NONE
    /**
     * Length of the hex text at the previous edit, so short codes are expanded only while the text
     * grows.
     */
    private var hexLength = 0
    /**
     * True while the hex watcher runs, so setColorValueToUI leaves the hex text being typed alone.
     */
    private var hexEditing = false

    companion object {
        // Normalizes a channel field to 0..255 and applies it; skipped while a hex or outside color is being applied.
        private fun onChannelTextChanged(
            layout: ColorCustomItemLayout,
            editable: android.text.Editable?,
            editText: EditText?,
            isUpdating: Boolean,
            setUpdating: (Boolean) -> Unit,
            onDelta: (Int, Boolean) -> Unit
        ) {
            // The watcher's own rewrite of its field re-enters here with isUpdating true and
            // stops.
            if (isUpdating) return
            // Text written by hex parsing, by a channel update or by an outside color must not be
            // read back as a user edit, or it would be reapplied and previewed a second time.
            if (layout.inputSource == ColorFormat.HEX || layout.inputSource == ColorFormat.OUTSIDE || layout.inputSource == ColorFormat.RGB) return
            
            // isUpdating arrives by value, so the watcher's field is set through this callback to
            // block re-entry.
            setUpdating(true)
            layout.inputSource = ColorFormat.RGB
            editable?.let {
                try {
                    val oldSelection = editText?.selectionEnd ?: 0
                    var text = it.toString()
                    
                    // Leading zeros are dropped: "007" becomes "7", and "00" becomes empty and
                    // then "0".
                    if (text.startsWith("0") && text.length > 1) {
                        text = text.trimStart('0')
                    }
                    if (text.isEmpty()) text = "0"

                    // Out-of-range values clamp, so "300" becomes 255; text that doesn't parse
                    // becomes 0.
                    val value = try { text.toInt().coerceIn(0, 255) } catch (e: NumberFormatException) { 0 }
                    
                    val newText = value.toString()
                    val didChange = newText != it.toString()

                    // Only a normalized value is written back; that write re-enters the watcher,
                    // which returns on isUpdating.
                    if (didChange) {
                        editText?.setText(newText)
                    }
                    
                    // Absolute mode replaces this channel with value; the other two channels are
                    // read from their fields.
                    onDelta(value, true)

                    // After a rewrite the caret goes to the end; otherwise the caret the user had
                    // is restored.
                    if (didChange) {
                        editText?.setSelection(editText.text?.length ?: 0)
                    } else {
                        editText?.setSelection(oldSelection)
                    }
                } catch (e: Exception) { }
            }
            setUpdating(false)
            // Posts ColorCustomItemRunnable with 0, while the hex watcher and setColorValueToUI
            // post it with 1.
            layout.post(app.colorpicker.ColorCustomItemRunnable(layout, 0))
        }
    }

    /**
     * Relative mode adds value to red and clamps, e.g. 254 + 1 gives 255 and 255 + 1 stays 255;
     * absolute mode uses value as given. Returns early only if a field or its text is null.
     */
    fun onChangeColorRDelta(value: Int, absolute: Boolean) {
        val r = redEdit?.text?.toString()?.toInt() ?: return
        val g = greenEdit?.text?.toString()?.toInt() ?: return
        val b = blueEdit?.text?.toString()?.toInt() ?: return

        val newColor = Color.argb(255, if (!absolute) (r + value).coerceIn(0..255) else value, g, b)
        // Set before setColorValueToUI so the watchers fired by its setText calls return at once
        // instead of reapplying the color.
        inputSource = ColorFormat.RGB
        setColorValueToUI(newColor, false)
        // The listener gets the color after all controls show it.
        colorChangedListener?.onPreview(newColor)
    }

    /**
     * Same as the red method, with green as the changed channel.
     */
    fun onChangeColorGDelta(value: Int, absolute: Boolean) {
        val r = redEdit?.text?.toString()?.toInt() ?: return
        val g = greenEdit?.text?.toString()?.toInt() ?: return
        val b = blueEdit?.text?.toString()?.toInt() ?: return

        val newColor = Color.argb(255, r, if (!absolute) (g + value).coerceIn(0..255) else value, b)
        inputSource = ColorFormat.RGB
        setColorValueToUI(newColor, false)
        colorChangedListener?.onPreview(newColor)
    }

    /**
     * Same as the red method, with blue as the changed channel.
     */
    fun onChangeColorBDelta(value: Int, absolute: Boolean) {
        val r = redEdit?.text?.toString()?.toInt() ?: return
        val g = greenEdit?.text?.toString()?.toInt() ?: return
        val b = blueEdit?.text?.toString()?.toInt() ?: return

        val newColor = Color.argb(255, r, g, if (!absolute) (b + value).coerceIn(0..255) else value)
        inputSource = ColorFormat.RGB
        setColorValueToUI(newColor, false)
        colorChangedListener?.onPreview(newColor)
    }

    /**
     * A touch while any of the four fields has focus drops that focus and hides the soft keyboard;
     * the event is still dispatched to children as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (redEdit?.isFocused == true || greenEdit?.isFocused == true || blueEdit?.isFocused == true || hexEdit?.isFocused == true) {
            clearFocus()
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onFinishInflate() {
        super.onFinishInflate()

        redSlider = findViewById<View>(R.id.id_slider_r) as? CustomColorSlider
        greenSlider = findViewById<View>(R.id.id_slider_g) as? CustomColorSlider
        blueSlider = findViewById<View>(R.id.id_slider_b) as? CustomColorSlider

        redEdit = findViewById<View>(R.id.id_edit_red) as? EditText
        greenEdit = findViewById<View>(R.id.id_edit_green) as? EditText
        blueEdit = findViewById<View>(R.id.id_edit_blue) as? EditText
        hexEdit = findViewById<View>(R.id.id_edit_hex) as? EditText
        // The LengthFilter caps hex text at six characters, alongside HexInputFilter.
        hexEdit?.filters = arrayOf(HexInputFilter(), android.text.InputFilter.LengthFilter(6))
        // Parses typed hex and applies it through setHexToUI, whose channel writes happen while
        // inputSource is HEX, so the channel watchers ignore them.
        hexEdit?.addTextChangedListener(object : android.text.TextWatcher {
            private var isUpdating = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                if (isUpdating) return
                // Hex text written by a slider, channel or outside color is not parsed again.
                if (inputSource == ColorFormat.RGB || inputSource == ColorFormat.OUTSIDE) return
                isUpdating = true
                hexEditing = true
                inputSource = ColorFormat.HEX
                s?.let {
                    try {
                        var hexColorString = it.toString()
                        if (hexColorString.length > 6) hexColorString = hexColorString.substring(0, 6)

                        // Newly typed 2- or 3-digit input is expanded to a full RRGGBB value.
                        val colorString = if (hexColorString.length == 2 && hexColorString.length > hexLength) {
                            "#" + hexColorString + hexColorString + hexColorString
                        } else if (hexColorString.length == 3 && hexColorString.length > hexLength) {
                            "#" + hexColorString[0] + hexColorString[0] + hexColorString[1] + hexColorString[1] + hexColorString[2] + hexColorString[2]
                        } else {
                            // Deletions and lengths 1, 4, 5 or 6 land here; e.g. backspacing "F0A"
                            // to "F0" gives "#F0", which fails to parse, so the color stays.
                            hexLength = hexColorString.length
                            "#$hexColorString"
                        }

                        // parseColor takes only #RRGGBB or #AARRGGBB, so partial codes throw and
                        // the catch ignores them; typing F, F0, F0A gives a failure, #F0F0F0, then
                        // #FF00AA.
                        val color = Color.parseColor(colorString)
                        // Recorded after a successful parse so the next keystroke is compared with
                        // this length.
                        hexLength = hexColorString.length
                        // The hex text stays as typed; "F0" is not replaced by its expansion.
                        setHexToUI(color)
                    } catch (e: Exception) { }
                }
                isUpdating = false
                hexEditing = false
                // Posted after every hex change, whether it parsed or not.
                post(app.colorpicker.ColorCustomItemRunnable(this@ColorCustomItemLayout, 1))
            }
        })
        originColorView = findViewById<View>(R.id.id_origin_color) as? CustomColorRoundView
        selectedColorView = findViewById<View>(R.id.id_cursel_color) as? CustomColorRoundView

        // Opaque black, built with the float overload.
        val originColor = Color.argb(1f, 0f, 0f, 0f)
        // The hex watcher is already registered, so writing "000000" here runs it and applies
        // black through setHexToUI; the channel watchers are added below, so these channel writes
        // don't reach them.
        setColorValueToUI(originColor, false)

        originColorView?.let {
            it.topRounded = true
            it.cornerRadius = roundViewRadius
            it.paint.color = originColor
            it.invalidate()
        }

        // Each channel watcher keeps its own isUpdating flag and sends edits to its channel's
        // delta method in absolute mode.
        redEdit?.addTextChangedListener(object : android.text.TextWatcher {
            private var isUpdating = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                onChannelTextChanged(this@ColorCustomItemLayout, s, redEdit, isUpdating, { isUpdating = it }, this@ColorCustomItemLayout::onChangeColorRDelta)
            }
        })

        greenEdit?.addTextChangedListener(object : android.text.TextWatcher {
            private var isUpdating = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                onChannelTextChanged(this@ColorCustomItemLayout, s, greenEdit, isUpdating, { isUpdating = it }, this@ColorCustomItemLayout::onChangeColorGDelta)
            }
        })

        blueEdit?.addTextChangedListener(object : android.text.TextWatcher {
            private var isUpdating = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                onChannelTextChanged(this@ColorCustomItemLayout, s, blueEdit, isUpdating, { isUpdating = it }, this@ColorCustomItemLayout::onChangeColorBDelta)
            }
        })

        // Slider picks apply only when inputSource is NONE.
        redSlider?.setListener(object : CustomColorSlider.SelectionListener {
            override fun onColorSelected(color: Int) {
                if (inputSource == ColorFormat.NONE) {
                    setColorValueToUI(color, false)
                    colorChangedListener?.onPreview(color)
                }
            }
        })

        greenSlider?.setListener(object : CustomColorSlider.SelectionListener {
            override fun onColorSelected(color: Int) {
                if (inputSource == ColorFormat.NONE) {
                    setColorValueToUI(color, false)
                    colorChangedListener?.onPreview(color)
                }
            }
        })

        blueSlider?.setListener(object : CustomColorSlider.SelectionListener {
            override fun onColorSelected(color: Int) {
                if (inputSource == ColorFormat.NONE) {
                    setColorValueToUI(color, false)
                    colorChangedListener?.onPreview(color)
                }
            }
        })

        (findViewById<View>(R.id.id_red_minus_btn) as? ImageButton)?.setOnClickListener { onChangeColorRDelta(-1, false) }
        (findViewById<View>(R.id.id_green_minus_btn) as? ImageButton)?.setOnClickListener { onChangeColorGDelta(-1, false) }
        (findViewById<View>(R.id.id_blue_minus_btn) as? ImageButton)?.setOnClickListener { onChangeColorBDelta(-1, false) }
        (findViewById<View>(R.id.id_red_plus_btn) as? ImageButton)?.setOnClickListener { onChangeColorRDelta(1, false) }
        (findViewById<View>(R.id.id_green_plus_btn) as? ImageButton)?.setOnClickListener { onChangeColorGDelta(1, false) }
        (findViewById<View>(R.id.id_blue_plus_btn) as? ImageButton)?.setOnClickListener { onChangeColorBDelta(1, false) }
    }

    /**
     * Stores the preview listener; null stops previews.
     */
    fun setColorChangedListener(listener: ColorPreviewListener?) {
        colorChangedListener = listener
    }

    /**
     * Applies a parsed hex color to sliders, channel fields and swatch, then notifies the
     * listener; the hex text is not touched.
     */
    fun setHexToUI(color: Int) {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)

        // Slider colors are forced opaque whatever alpha the input has.
        val alphaOpaque = 255

        // Arguments are the current color, then the same color with red at 0 and at 255; e.g. for
        // (10, 20, 30) red gets (0, 20, 30) and (255, 20, 30).
        redSlider?.setGradientColors(Color.argb(alphaOpaque, r, g, b), Color.argb(alphaOpaque, 0, g, b), Color.argb(alphaOpaque, 255, g, b))
        greenSlider?.setGradientColors(Color.argb(alphaOpaque, r, g, b), Color.argb(alphaOpaque, r, 0, b), Color.argb(alphaOpaque, r, 255, b))
        blueSlider?.setGradientColors(Color.argb(alphaOpaque, r, g, b), Color.argb(alphaOpaque, r, g, 0), Color.argb(alphaOpaque, r, g, 255))

        // These writes run the channel watchers, which return because the hex watcher has set
        // inputSource to HEX.
        redEdit?.setText(r.toString())
        greenEdit?.setText(g.toString())
        blueEdit?.setText(b.toString())

        selectedColorView?.let {
            it.topRounded = false
            it.cornerRadius = roundViewRadius
            it.paint.color = color
            it.invalidate()
        }

        colorChangedListener?.onPreview(color)
    }

    /**
     * Writes the color to sliders, channel fields, hex field and swatch but leaves the preview
     * listener to callers. isOutside marks an outside color so every watcher skips the writes.
     */
    fun setColorValueToUI(color: Int, isOutside: Boolean) {
        val finalColor = color
        val r = Color.red(finalColor)
        val g = Color.green(finalColor)
        val b = Color.blue(finalColor)

        if (isOutside) { inputSource = ColorFormat.OUTSIDE }

        val alphaOpaque = 255

        redSlider?.setGradientColors(Color.argb(alphaOpaque, r, g, b), Color.argb(alphaOpaque, 0, g, b), Color.argb(alphaOpaque, 255, g, b))
        greenSlider?.setGradientColors(Color.argb(alphaOpaque, r, g, b), Color.argb(alphaOpaque, r, 0, b), Color.argb(alphaOpaque, r, 255, b))
        blueSlider?.setGradientColors(Color.argb(alphaOpaque, r, g, b), Color.argb(alphaOpaque, r, g, 0), Color.argb(alphaOpaque, r, g, 255))

        // Each setText runs that field's watcher at once; it skips only when inputSource is RGB,
        // HEX or OUTSIDE.
        redEdit?.setText(r.toString())
        greenEdit?.setText(g.toString())
        blueEdit?.setText(b.toString())

        if (!hexEditing) {
            // Uppercase two-digit hex per channel, e.g. (255, 0, 170) gives "FF00AA".
            hexEdit?.setText(String.format("%02X%02X%02X", r, g, b))
        }

        selectedColorView?.let {
            it.topRounded = false
            it.cornerRadius = roundViewRadius
            // The swatch keeps the input's alpha, unlike the opaque slider colors.
            it.paint.color = finalColor
            it.invalidate()
        }

        // Posted after every call, with 1.
        post(app.colorpicker.ColorCustomItemRunnable(this, 1))
    }
}
