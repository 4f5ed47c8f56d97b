/*
 * Shows a delete-account caution sheet whose delete button stays disabled until the check button
 * is selected. actionListener is the only listener field: both setters and the listener getter
 * read or write it, and onBack falls through to onCancelled. onFinishInflate wires the delete,
 * back and check buttons, then sets the initial disabled state. updateDeleteButtonState has to run
 * again whenever the check button's selection changes.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import app.ui.callbacks.ClickDispatcher
import com.amplifyframework.devmenu.ScreenClickListener
import com.belvirix.flexcilnote.edu.R
import app.popup2.DeleteClickListener

class SettingSconnAccountDeleteCaustionLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface DeleteCaustionListener {
        fun onDeleteConfirmed()
        fun onCancelled()

        /** The back button's name for cancelling. */
        fun onBack() = onCancelled()
    }

    @JvmField
    var actionListener: DeleteCaustionListener? = null

    fun setActionListener(listener: DeleteCaustionListener?) {
        actionListener = listener
    }

    /** The listener as the back-button dispatcher reads it. */
    val listener: DeleteCaustionListener? get() = actionListener

    fun setDeleteCaustionListener(listener: DeleteCaustionListener?) {
        actionListener = listener
    }
    var deleteButton: Button? = null
    
    fun setSlideActionController(controller: SlideActionController?) {}

    override fun onFinishInflate() {
        super.onFinishInflate()
        deleteButton = findViewById<View>(R.id.id_delete_sconnaccount) as? Button
        deleteButton?.setOnClickListener(
            DeleteClickListener(this, 24))
        
        findViewById<View>(R.id.id_back_btn)?.setOnClickListener(
            ClickDispatcher(21, this)
        )
        (findViewById<View>(R.id.id_check_btn) as? ImageButton)?.apply {
            // Starting unselected means the delete button begins disabled.
            isSelected = false
            setOnClickListener(
                ScreenClickListener(this, 10, this@SettingSconnAccountDeleteCaustionLayout)
            )
        }
        updateDeleteButtonState()
    }
    

    // 확인 버튼이 선택된 경우에만 삭제 버튼을 활성화
    fun updateDeleteButtonState() {
        val checkBtn = findViewById<View>(R.id.id_check_btn) as? ImageButton
        // The == true test treats a missing check button as unselected, which disables delete.
        deleteButton?.isEnabled = checkBtn?.isSelected == true
    }
}
