/*
 * A plain View subclass that can be inflated from XML with attributes, and whose onDraw defers to
 * the base View.
 */
package com.belvirix.flexcilnote.presentationmode

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class FlxPresentationView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width
        val height = height
    }
}
