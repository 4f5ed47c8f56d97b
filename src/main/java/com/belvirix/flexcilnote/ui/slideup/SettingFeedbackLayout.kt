/*
 * After inflation, hides the help container and wires the send-feedback button with a support
 * email and a device description.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.belvirix.flexcilnote.edu.R
import app.help.SupportLinks
import kotlin.jvm.internal.Ref
import app.listener.ActionClickListener
import app.listener.FeedbackActionListener

class SettingFeedbackLayout : LinearLayout {

  @JvmField
  var actionListener: FeedbackActionListener? = null

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  companion object {
    const val defaultValue = 0
  }

  fun setActionListener(actionListener: FeedbackActionListener?) {
    this.actionListener = actionListener
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    // Wrapped in Ref.ObjectRef holders, so the listener gets mutable references and reads whatever
    // each element holds at click time.
    val email: Ref.ObjectRef<String> = Ref.ObjectRef<String>()
    email.element = "support@noteapp.example"

    val userInfo: Ref.ObjectRef<String> = Ref.ObjectRef<String>()
    userInfo.element = String.format(
      "NoteApp Android Feedback %s Android %s, SDK %d / %s",
      Build.MODEL,
      Build.VERSION.RELEASE,
      Build.VERSION.SDK_INT,
      "1.3.1.0"
    )

    (findViewById<View>(R.id.id_feedback_app_help_container) as? ViewGroup)?.run {
      SupportLinks.javaClass
      // GONE removes the container from layout entirely, so it takes no space in the panel.
      setVisibility(View.GONE)
    }

    (findViewById<View>(R.id.id_send_feedback) as? Button)?.apply {
      setOnClickListener(
        ActionClickListener(
          1,
          this@SettingFeedbackLayout,
          email,
          userInfo
        )
      )
    }
  }
}
