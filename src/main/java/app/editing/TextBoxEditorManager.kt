/*
 * Keeps the one text box editor in use and relays its selection and resize events to a single
 * EditorCallbacks, but only while that editor is visible and in an editing mode. attachEditor
 * first detaches any different editor, then registers this object as the editor's listener.
 * detachEditor undoes that, notifies an Annotatable parent, and drops the reference. The editor is
 * held weakly, so every read goes through get() and handles null.
 */
package app.editing

import android.graphics.Rect
import android.view.View
import app.control.ViewMetrics
import app.drawing2.TextStyle
import java.lang.ref.WeakReference

internal object TextBoxEditorManager : TextBoxEditText.SelectionListener {
    interface EditorCallbacks {
        fun onEditStarted()
        fun onSelectionRectChanged(editor: TextBoxEditText?, rect: Rect)
        fun onSelectionReset()
        fun onTranslateRequested(text: String)
        fun onEditorAttached(editor: TextBoxEditText?)
    }

    data class EditStyleInfo(
        val jstyle: TextStyle,
        val pageWidth: Float
    )

    @JvmField
    var currentEditor: WeakReference<TextBoxEditText> = WeakReference(null)
    var callbacks: EditorCallbacks? = null

    /**
     * Returns an empty Rect when no editor is attached.
     */
    fun getEditorRect(): Rect {
        return currentEditor.get()?.let { viewIn ->
            ViewMetrics.getRectInWritingView(viewIn)
        } ?: Rect()
    }

    fun isEditing(): Boolean {
        if (!isVisible()) return false
        val editor = currentEditor.get() ?: return false
        return editor.mode == TextEditMode.TEXT_EDITING ||
                editor.mode == TextEditMode.TEXT_EDITINGNEW
    }

    fun isVisible(): Boolean = currentEditor.get()?.visibility == View.VISIBLE

    override fun onEditorResized() {
        if (isEditing()) {
            callbacks?.onEditStarted()
        }
    }

    override fun onEditorSelectionChanged(editor: TextBoxEditText?) {
        if (isEditing()) {
            val r = Rect()
            // The reported rect is the editor's focused rect; it stays empty when editor is null.
            editor?.getFocusedRect(r)
            callbacks?.onSelectionRectChanged(editor, r)
        }
    }

    fun attachEditor(editText: TextBoxEditText) {
        // Attaching the same editor again skips the detach, so its parent is not notified.
        if (currentEditor.get() != null && currentEditor.get() != editText) {
            detachEditor()
        }
        currentEditor = WeakReference(editText)
        currentEditor.get()?.setSelectionChangedListener(this)
    }

    /**
     * The weak reference is cleared, so currentEditor no longer points to the detached view.
     */
    fun detachEditor() {
        currentEditor.get()?.setSelectionChangedListener(null)
        val annotatableParent =
            currentEditor.get()?.parent as? Annotatable
        annotatableParent?.onEditorDetached()
        currentEditor = WeakReference(null)
    }

    /**
     * Installs EditMenuCallback on the current editor and reports the selection both before and
     * after, so the callbacks receive the current rect twice.
     */
    fun resetSelectionMenu() {
        callbacks?.onSelectionReset()
        currentEditor.get()?.let { editor ->
            onEditorSelectionChanged(editor)
            editor.customSelectionActionModeCallback = EditMenuCallback(editor)
            onEditorSelectionChanged(editor)
        }
    }


    /** Ends the text box edit, keeping what was typed (the editor is detached). */
    fun finishEditing() = detachEditor()

    /**
     * The JVM name keeps this getter from clashing with the isEditing() function.
     */
    @get:JvmName("isEditingNow")
    val isEditing: Boolean get() = isEditing()
}
