/*
 * An open FrameLayout subclass with no added behavior, inflatable from XML through its (Context,
 * AttributeSet) constructor.
 */
package com.belvirix.flexcilnote.filemanager.sidemenu

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class SideMenuBottomInfoViewLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs)
