/*
 * Lets the user edit a file's name in a slide-up container and passes the result to a callback.
 * onFinishInflate must run first so the text field exists before setEditingFileKey fills it from
 * the document found by key. When the container confirms, the typed text goes to the listener's
 * onConfirm, or a string resource does if the field is empty. Cancelling calls the listener's
 * onCancel, and both paths then hide the soft keyboard.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import com.belvirix.flexcilnote.edu.R
import app.document.core.DocumentManager

class FileEditLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs), SlideUpContentContainer.ContainerListener {

    interface FileEditCallback {
        fun onConfirm(newName: String)
        fun onCancel()
    }

    /** The rename form of FileEditCallback: a confirmed name arrives as onRename. */
    interface ActionListener : FileEditCallback {
        fun onRename(name: String)

        /**
         * Sends the general confirm on to onRename, so an implementer only writes onRename and
         * onCancel.
         */
        override fun onConfirm(newName: String) {
            onRename(newName)
        }
    }

    private var listener: FileEditCallback? = null
    private var nameEditText: AppCompatEditText? = null

    fun setActionListener(listener: FileEditCallback?) {
        this.listener = listener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        nameEditText = findViewById<View>(R.id.id_name_edittext) as? AppCompatEditText
    }

    /**
     * A null key, a key with no item, or an item that is not a document leaves the field's current
     * text as it is.
     */
    fun setEditingFileKey(key: String?) {
        if (key != null) {
            val item = DocumentManager.findFileItem(key, true)
            if (item != null && item.isDocument()) {
                nameEditText?.setText(item.name)
            }
        }
    }

    override fun onConfirm() {
        val newName = nameEditText?.text.toString()
        val finalName = if (newName.isEmpty()) {
            resources.getString(R.string.untitled_folder)
        } else {
            newName
        }
        
        listener?.onConfirm(finalName)

        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0)
    }

    override fun onCancel() {
        listener?.onCancel()

        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0)
    }
}
