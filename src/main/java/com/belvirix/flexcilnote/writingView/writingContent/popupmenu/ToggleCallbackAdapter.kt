/*
 * Wraps a CurveToggleHandler as a plain (Boolean) -> Unit and forwards each toggle to it
 * unchanged.
 */
package com.belvirix.flexcilnote.writingView.writingContent.popupmenu

class ToggleCallbackAdapter(callback: CurveToggleHandler) : (Boolean) -> Unit {
    val callback: (curvedLine: Boolean) -> Unit = callback

    override fun invoke(curvedLine: Boolean) {
        callback(curvedLine)
    }
}
