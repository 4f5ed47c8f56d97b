/*
 * An image view type that adds no behaviour to AppCompatImageView.
 */
package com.belvirix.flexcilnote.writingView.toolbar.pentool

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class DimmedPenButtonFreeVersion(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
}
