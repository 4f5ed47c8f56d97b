/*
 * Strips every character that is not a hex digit (0-9, A-F, a-f) from each piece of typed or
 * pasted text.
 */
package app.colorpicker

import android.text.InputFilter
import android.text.Spanned

class HexInputFilter : InputFilter {
    override fun filter(
        source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int
    ): CharSequence {
        val keepOriginal = StringBuilder()

        for (i in start until end) {
            val c = source[i]
            val keepChar = c.code >= 48 && c.code < 58 || c.code >= 65 && c.code < 71 || c.code >= 97 && c.code < 103
            if (keepChar) {
                keepOriginal.append(source[i])
            }
        }
        // An empty result rejects the whole edit; otherwise only the kept digits are inserted, in
        // their order.
        return if (keepOriginal.length == 0) "" else keepOriginal
    }
}
