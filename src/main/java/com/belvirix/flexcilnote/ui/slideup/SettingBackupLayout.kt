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

  /** Restore is the settings screen's reset: it asks the host for a backup file to restore. */
  interface ActionListener {
    fun onResetClicked()
    fun onBackupClicked()

    // The names the button dispatchers call them by.
    fun onBackup() = onBackupClicked()
    fun onRestore() = onResetClicked()
    fun onManualBackup() = onBackupClicked()
  }

  /** The listener as the restore dispatcher reads it. */
  val listener: ActionListener? get() = actionListener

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
      // Backup and restore are sent through different dispatchers: ClickDispatcher 20 backs up,
      // DeleteClickListener 21 restores.
      setOnClickListener(ClickDispatcher(20, this@SettingBackupLayout))
    }

    findViewById<View?>(R.id.id_do_restore)?.apply {
      setOnClickListener(DeleteClickListener(this@SettingBackupLayout, 21))
    }

  }
}
