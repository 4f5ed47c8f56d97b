/*
 * Image view for one tool button, carrying an integer toolModeIndex that starts at zero.
 */
package com.belvirix.flexcilnote.writingView.toolbar.pentool

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class ToolButtonView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    var toolModeIndex = 0
}
