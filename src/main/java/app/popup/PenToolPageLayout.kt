package app.popup

import android.content.Context
import android.widget.LinearLayout

class PenToolPageLayout(context: Context) : LinearLayout(context) {
    var actionListener: PopupActionListener? = null

    companion object {
        // Number of pen buttons shown on one pager page
        const val defaultValue = 7
    }
}
