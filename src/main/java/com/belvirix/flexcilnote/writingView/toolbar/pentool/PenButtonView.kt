/*
 * An image view that carries one pen button's settings: its pen index, stroke colour (opaque black
 * by default), stroke width, pen type and line style value.
 */
package com.belvirix.flexcilnote.writingView.toolbar.pentool

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.drawing.model.LineStyle
import app.drawing.model.PenType

class PenButtonView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    var pentoolIndex: Int = 0
    var penStrokeColor = Color.argb(1.0f, 0f, 0f, 0f)
    var penStrokeWidth = 0f
    var mode: PenType = PenType.ballPen
    var dashType: Int = LineStyle.LINE.value
}
