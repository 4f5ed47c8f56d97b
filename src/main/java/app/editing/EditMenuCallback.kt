/*
 * Supplies the action-mode callback that fills a text box editor's context menu and turns its
 * translate item into a translation request. The menu is inflated from the annotation edit-text
 * menu resource. The exception is when SharedListHolder asks for a package check and the package
 * looked up is not installed; then the mode opens with an empty menu. A translate click sends the
 * selected text to TextBoxEditorManager.callbacks and then collapses the selection.
 */
package app.editing

import android.content.pm.PackageManager
import android.os.Build
import android.text.Editable
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import com.belvirix.flexcilnote.edu.R
import app.compat.IntentWindowApi
import device.SharedListHolder

internal class EditMenuCallback(val editor: TextBoxEditText) : ActionMode.Callback {

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        if (SharedListHolder.shouldCheckHitouch()) {
            val isInstalledHitouch = try {
                val pm: PackageManager = editor.context.packageManager
                // From API 33 the lookup passes the flags object from IntentWindowApi, and older
                // levels use the int overload with no flags. In both cases a missing package
                // throws NameNotFoundException, which yields false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo("com.huawei.hitouch", IntentWindowApi.getDefaultPackageFlags())
                } else {
                    pm.getPackageInfo("com.huawei.hitouch", 0)
                }
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }

            if (isInstalledHitouch.not()) {
                return true
            }
        }
        mode?.menuInflater?.inflate(R.menu.annotation_edittext_contextmenu, menu)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return true
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        // Items are matched by title text rather than by id, so the comparison follows the string
        // for the current locale.
        if (item?.title == editor.context.getString(R.string.menu_translate)) {
            val selectedText = editor.text?.let { editable: Editable ->
                if (editable.length > minOf(editor.selectionStart, editor.selectionEnd) && editable.length >= maxOf(editor.selectionStart, editor.selectionEnd)) {
                    editable.subSequence(minOf(editor.selectionStart, editor.selectionEnd), maxOf(editor.selectionStart, editor.selectionEnd)).toString()
                } else {
                    null
                }
            }

            selectedText?.let {
                TextBoxEditorManager.callbacks?.onTranslateRequested(it)

                // send cancel selection action
                editor.setSelection(editor.selectionStart)
            }
        }
        // Returns false for every item, the translate one included, so no click counts as handled
        // by this callback.
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {

    }
}
