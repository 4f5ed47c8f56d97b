/*
 * A LinearLayout item view with a mutable pos field, -1 until a caller sets it.
 */
package com.belvirix.flexcilnote.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class GridListItemLayoutView : LinearLayout {
    var pos = -1

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
