/*
 * Handles a toggle of the shape edit menu between line and curve: it logs a developer event whose
 * name and flag follow the new state, then sets the toggle button's icon. When curvedLine is true
 * the button gets the straight icon, otherwise the curve icon.
 */
package com.belvirix.flexcilnote.writingView.writingContent.popupmenu

import android.os.Bundle
import com.belvirix.flexcilnote.edu.R
import analytics.AnalyticsTracker

class CurveToggleHandler(private val layout: PopupShapeColorEditMenuLayout) : (Boolean) -> Unit {
    override fun invoke(curvedLine: Boolean) {
        val toggleEventName = if (curvedLine) "dev_CurveToLine" else "dev_LineToCurve"
        // A failure while logging is caught and printed, so the icon below is still updated.
        try {
            val bundle = Bundle()
            bundle.putString("stringValue", toggleEventName)
            bundle.putBoolean("boolValue", curvedLine)
            bundle.putString("osValue", "android")
            AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", bundle)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        // lineCurveBtn stays null until the layout has finished inflating; in that case the safe
        // calls skip the icon change.
        val button = layout.lineCurveBtn
        if (curvedLine) {
            button?.setImageResource(R.drawable.ic_menubar_translate_to_straight)
        } else {
            button?.setImageResource(R.drawable.ic_menubar_translate_to_curve)
        }
    }
}
