package com.belvirix.flexcilnote.ui.ballonpopup.eraseredit

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.belvirix.flexcilnote.ui.IconTextButton

/**
 * Eraser options balloon: erase whole strokes ([strokePathButton]) or only the touched part of
 * them ([partialPathButton]); its click handlers keep one of the two selected.
 */
class EraserEditingLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    var strokePathButton: IconTextButton? = null
    var partialPathButton: IconTextButton? = null

    /** Names the partial-erase handler uses for the two buttons. */
    val bleedBox: IconTextButton? get() = partialPathButton
    val cropBox: IconTextButton? get() = strokePathButton

    companion object
}
