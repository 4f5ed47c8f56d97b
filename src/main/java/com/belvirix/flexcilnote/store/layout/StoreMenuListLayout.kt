/*
 * A ConstraintLayout with only the inflation constructor and no behaviour of its own.
 */
package com.belvirix.flexcilnote.store.layout

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

class StoreMenuListLayout : ConstraintLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
