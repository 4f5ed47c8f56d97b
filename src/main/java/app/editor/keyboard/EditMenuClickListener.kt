/*
 * Routes a click on a keyboard edit-menu button: mode 0 only sends a font-size increase to the
 * menu layout's listener, while any other mode saves TextBoxEditText.savedStyle as JSON to the
 * config path and then sends a decrease.
 */
package app.editor.keyboard

import android.view.View
import app.editing.TextBoxEditText
import com.belvirix.flexcilnote.ui.keyboard.EditTextKeyboardCustomMenuLayout
import com.google.gson.stream.JsonWriter
import geometry.FileStorage
import java.io.StringWriter

class EditMenuClickListener(
    val menuLayout: EditTextKeyboardCustomMenuLayout,
    val mode: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (mode == 0) {
            this.menuLayout.actionListener?.onFontSizePlus()
            return
        }
        // Persist the current text style as JSON before notifying the listener.
        try {
            val stringWriter = StringWriter()
            val jsonWriter = JsonWriter(stringWriter)
            TextBoxEditText.savedStyle.writeJson(jsonWriter)
            jsonWriter.flush()
            jsonWriter.close()
            val jsonStr = stringWriter.toString()
            // An empty result skips opening the file, so nothing is written.
            if (jsonStr.isNotEmpty()) {
                val writer = FileStorage.openWriter(TextBoxEditText.Companion.ConfigPaths.getConfigPath())
                try {
                    writer.write(jsonStr)
                    writer.flush()
                } finally {
                    // Runs even if the write throws; that exception then reaches the outer catch.
                    writer.close()
                }
            }
        } catch (e: Exception) {
            // A failed save is only logged, and the decrease below still fires.
            e.printStackTrace()
        }
        this.menuLayout.actionListener?.onFontSizeMinus()
    }
}
