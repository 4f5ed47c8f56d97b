/*
 * A debug settings panel view holding a purchasedPlanner flag, false by default, with no other
 * behavior.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class SettingDebugLayout : LinearLayout {

  var purchasedPlanner = false

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

  }

  override fun onFinishInflate() {
    super.onFinishInflate()
  }
}
