/*
 * Edits the text of one sticky note inside a movable popup and reports the outcome through
 * StickynoteActionListener. bindNote stores a copy of the note and its key, then fills the edit
 * field. Typing switches to editing mode: apply is shown, delete is hidden and hasPendingEdit is
 * set. Tapping apply, or closing the popup with a pending edit, writes the text into the copy, or
 * into a new note when none was bound, and passes it to onNoteUpdated. Delete asks for
 * confirmation through the hosting WritingViewActivity and then reports the stored key.
 */
package com.belvirix.flexcilnote.ui.movablepopup.stickynote

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.u_2
import androidx.appcompat.widget.AppCompatEditText
import annotation.StickyNote
import app.callbacks2.ProcessingResultListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import app.control.DrawingResources
import app.drawing2.PageRect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.popup2.Dismissable
import app.popup3.AudioOptionsView

class StickynotePropertyPopupLayout(
    context: Context,
    attrs: AttributeSet?
) : RelativeLayout(context, attrs), AudioOptionsView, Dismissable {

    private var editText: AppCompatEditText? = null
    var actionListener: StickynoteActionListener? = null
    /**
     * Set by every text change and cleared by each setActionButtonsEditing(false), commit or
     * dismiss; it decides whether closing saves the text.
     */
    var hasPendingEdit: Boolean = false
    /**
     * A one-shot request consumed by the next refreshText.
     */
    private var shouldFocusOnBind: Boolean = false
    private var note: StickyNote? = null
    /**
     * Holds the bound note's key, not its text; the delete callback reports it.
     */
    private var noteText: String? = null

    /**
     * Always allows closing, so a container that asks first always goes on to call dismiss.
     */
    override fun canDismiss(): Boolean {
        return true
    }

    /**
     * Clears the pending flag so a following onPopupClosed does not save the text.
     */
    override fun dismiss() {
        hasPendingEdit = false
    }

    override fun onPopupClosed() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard for this window before any save.
        imm.hideSoftInputFromWindow(windowToken, 0)
        if (hasPendingEdit) {
            commitText()
        }
    }

    interface StickynoteActionListener {
        fun onEditCancelled()
        fun onDeleteNote(noteKey: String?)
        fun onPopupDismissed()
        fun onNoteUpdated(note: StickyNote?)
    }

    companion object {
        const val NO_STATE = 0
        fun requestFocusOnEdit(view: StickynotePropertyPopupLayout) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            // Does nothing when the service is unavailable.
            imm?.showSoftInput(view.editText, 0)
        }
    }

    @JvmName("assignActionListener")
    fun setActionListener(listener: StickynoteActionListener?) {
        this.actionListener = listener
    }

    fun bindNote(note: StickyNote?, focusOnText: Boolean) {
        noteText = note?.getKey()
        // Edits go to this copy; the bound object itself is never changed here.
        this.note = note?.copy() as? StickyNote
        shouldFocusOnBind = focusOnText
        refreshText()
        // setText in refreshText fires the text watcher, which marks an edit. This call must come
        // after it to clear that false pending state.
        setActionButtonsEditing(false)
    }

    fun refreshText() {
        val text = note?.getText() ?: ""
        editText?.setText(text)
        if (shouldFocusOnBind) {
            shouldFocusOnBind = false
            editText?.requestFocus()
            // Posted so the keyboard request runs on a later main-thread pass, after requestFocus.
            post {
                requestFocusOnEdit(this)
            }
        }
    }

    fun commitText() {
        // Nothing is saved or reset when the edit field was never found.
        val text = editText?.text?.toString() ?: return
        if (note != null) {
            note?.setText(text)
            actionListener?.onNoteUpdated(note)
        } else {
            // With no bound note, a fresh note with a default PageRect carries the text.
            val newNote = StickyNote(PageRect(), null, null, null)
            newNote.setText(text)
            actionListener?.onNoteUpdated(newNote)
        }
        // Clears hasPendingEdit, so a later onPopupClosed does not save the text a second time.
        setActionButtonsEditing(false)
    }

    fun updateSuggestPurchase() {
        val et = editText
        if (et != null) {
            // The edit field is enabled on every call, in both branches below.
            et.isEnabled = true
        }

        val suggestContainer = findViewById<View>(R.id.id_freeuser_suggest_purchase_container) as? ViewGroup
        // The suggestion bar is shown and clickable only while this flag is true.
        if (u_2.g) {
            suggestContainer?.visibility = View.VISIBLE
            suggestContainer?.setOnClickListener {
                // The purchase screen opens only when the context is a WritingViewActivity.
                if (context is WritingViewActivity) {
                    (context as WritingViewActivity).openPurchase()
                }
            }
        } else {
            suggestContainer?.visibility = View.GONE
            // Replaces the earlier listener, so a hidden bar no longer opens the purchase screen.
            suggestContainer?.setOnClickListener { }
        }
    }

    /**
     * Called when changing visibility
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Re-evaluates the purchase bar each time this view or an ancestor changes visibility.
        updateSuggestPurchase()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Link up event handlers
        editText = findViewById<View>(R.id.id_edit_contents) as? AppCompatEditText
        editText?.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                // Runs on every change, including programmatic setText, so callers reset the state
                // afterwards.
                setActionButtonsEditing(true)
            }
        })
        (findViewById<View>(R.id.id_cancel) as? ImageView)?.setOnClickListener {
            actionListener?.onEditCancelled()
        }
        (findViewById<View>(R.id.id_delete_action) as? ImageView)?.setOnClickListener {
            CoroutineScope(Dispatchers.Main).launch {
                showDeleteConfirm()
            }
        }
        findViewById<View>(R.id.id_apply)?.setOnClickListener {
            commitText()
        }

        // As in bindNote, the reset below has to follow refreshText, because setText marks an
        // edit.
        refreshText()
        setActionButtonsEditing(false)
        updateSuggestPurchase()
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // Consumes every touch that reaches this layout, so it is not passed on to parent views.
        return true
    }

    fun setActionButtonsEditing(isEditing: Boolean) {
        hasPendingEdit = isEditing
        val buttonApply = findViewById<View>(R.id.id_apply)
        val buttonRemove = findViewById<View>(R.id.id_delete_action) as? ImageView
        if (isEditing) {
            buttonRemove?.visibility = View.GONE
            buttonApply?.visibility = View.VISIBLE
        } else {
            buttonRemove?.visibility = View.VISIBLE
            buttonApply?.visibility = View.GONE
        }
    }

    private fun showDeleteConfirm() {
        // Without a WritingViewActivity context, no dialog appears and nothing is deleted.
        val activity = context as? WritingViewActivity ?: return
        activity.showActionDialog(
            R.string.tool_item_stickynote,
            R.string.stickynote_remove_caustion_msg,
            null,
            R.string.delete,
            DrawingResources.destructiveColor,
            null,
            StickynoteDeleteConfirmCallback(this)
        )
    }

    private class StickynoteDeleteConfirmCallback(val layout: StickynotePropertyPopupLayout): ProcessingResultListener {
        override fun onStart() { }
        override fun onComplete() {
            // The dismissal is reported before the deletion. The key is null when the bound note
            // was null.
            layout.actionListener?.onPopupDismissed()
            layout.actionListener?.onDeleteNote(layout.noteText)
        }
        override fun onDismiss() { }
    }
}
