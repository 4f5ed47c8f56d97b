package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.ui.callbacks.ClickDispatcher
import com.belvirix.flexcilnote.edu.R
import app.popup2.DeleteClickListener

/**
 * The backup and restore rows are optional; a row whose id is missing gets no click listener.
 */
class SettingBackupLayout : LinearLayout {

  interface ActionListener {
    fun onBackup()
    fun onRestore()
  }

  @JvmField
  var actionListener: ActionListener? = null

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  companion object {
    const val defaultValue = 0
  }

  /**
   * A null argument clears the listener.
   */
  fun setActionListener(actionListener: ActionListener?) {
    this.actionListener = actionListener
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    findViewById<View?>(R.id.id_do_backup)?.apply {
      // Backup and restore are sent through different dispatchers with codes 21 and 20; keep them
      // paired with these targets.
      setOnClickListener(DeleteClickListener(this@SettingBackupLayout, 21))
    }

    findViewById<View?>(R.id.id_do_restore)?.apply {
      setOnClickListener(ClickDispatcher(20, this@SettingBackupLayout))
    }

  }
}
