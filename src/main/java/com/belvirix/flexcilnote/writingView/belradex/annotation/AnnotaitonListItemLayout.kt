/*
 * Declares a FrameLayout subclass for annotation list items that adds no behaviour of its own.
 */
package com.belvirix.flexcilnote.writingView.belradex.annotation

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AnnotaitonListItemLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
