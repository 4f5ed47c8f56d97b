package app.ui.actions

import android.text.method.PasswordTransformationMethod
import android.view.View
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.smoothpen.SmoothPenCorrectionConfigLayout
import com.google.android.material.textfield.PasswordToggleEndIconDelegate

class SwitchingClickListener(private val kind: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        // kind picks the action and target must be of the matching type, or the cast throws
        // ClassCastException.
        when (kind) {
            0 -> (target as FloatingToolContainer).listener?.onToolButtonClick()

            1 -> SmoothPenCorrectionConfigLayout.handleClick(target as SmoothPenCorrectionConfigLayout)

            else -> {
                val layout = target as PasswordToggleEndIconDelegate
                val et = layout.editText
                // With no edit text attached the click does nothing.
                val start = et?.selectionEnd ?: return
                val currentEditText = layout.editText
                // Toggles between masked and plain text: a password transformation is removed,
                // anything else becomes masked.
                layout.editText!!.transformationMethod = if ((currentEditText?.transformationMethod as? PasswordTransformationMethod) != null) null else PasswordTransformationMethod.getInstance()
                // Changing the transformation moves the cursor, so the earlier selection end is
                // restored.
                if (start >= 0) layout.editText!!.setSelection(start)
                layout.refreshIconState()
            }
        }
    }
}
