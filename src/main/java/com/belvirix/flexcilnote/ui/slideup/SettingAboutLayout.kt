/*
 * An About panel view inflated from XML that adds no behavior beyond LinearLayout's own inflation.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class SettingAboutLayout : LinearLayout {

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

  }

  override fun onFinishInflate() {
    super.onFinishInflate()
  }
}
