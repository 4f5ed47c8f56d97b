package com.belvirix.flexcilnote.ui.slideup

import android.app.Activity
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.drawing.model.StoragePaths
import app.pdf.settings.AppConfig
import com.belvirix.flexcilnote.edu.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Search history (10.4): texts searched in the document search panel, newest first, kept across starts. */
@RunWith(RobolectricTestRunner::class)
class SearchDocumentLayoutTest {

    @Test
    fun searchedTextsAreKeptNewestFirstAndComeBackWithThePanel() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        StoragePaths.initPaths(activity, "user")
        // The library folder the app makes at its first start.
        File(StoragePaths.documentsPath).mkdirs()
        AppConfig.searchHistory.entries.clear()
        val panel = LayoutInflater.from(activity).inflate(R.layout.filem_search_layout, null)
        val field = panel.findViewById<EditText>(R.id.id_search_text)

        for (text in listOf("cell", "  mitosis ", "cell", " ")) {
            field.setText(text)
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        // Trimmed, each text once, the latest search first; a blank search is not kept.
        assertEquals(listOf("cell", "mitosis"), AppConfig.searchHistory.entries)

        // The next start begins with an empty list; opening the panel reads the saved one.
        AppConfig.searchHistory.entries.clear()
        val reopened = LayoutInflater.from(activity).inflate(R.layout.filem_search_layout, null)
        assertEquals(listOf("cell", "mitosis"), AppConfig.searchHistory.entries)
        assertEquals(2, reopened.findViewById<RecyclerView>(R.id.rv_global_search_history).adapter!!.itemCount)
    }
}
