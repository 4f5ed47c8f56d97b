/*
 * Writes global search index entries for one imported document. It first waits for pending page
 * writes for docKey and writes nothing if that wait returns false. It then saves one PDF-text
 * content record, then one annotation record per text box, then the page record. Each IO block is
 * awaited before the next one starts, so the records are written in that order.
 */
package app.document.core

import annotation.TextBox
import com.belvirix.flexcilnote.data.GlobalSearchContentDaoData
import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData
import globalsearch.GlobalSearchViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class ImportIndexingCoroutine(private val dao: GlobalSearchViewModel,
                              private val docKey: String,
                              private val docName: String,
                              private val docPath: String,
                              private val pageCount: Int,
                              private val docUpdatedAt: String,
                              private val pageUpdatedAt: Int,
                              private val pdfTextBoxes: List<TextBox>) {
    suspend fun importIndexing() {
        if (dao.waitPageWrite(docKey) == false) {
            return
        }
        CoroutineScope(Dispatchers.IO).async {
            // Every record here stores pageCount + 1 as its page value. For example, a pageCount
            // of 4 stores 5.
            val contentData = GlobalSearchContentDaoData(SearchResultType.PdfText, docUpdatedAt, docPath, docName, docKey, pageUpdatedAt, pageCount + 1)
            dao.saveContentAsync(contentData)
        }.await()
        CoroutineScope(Dispatchers.IO).async {
            for (index in pdfTextBoxes.indices) {
                val textBox = pdfTextBoxes[index]
                // The index stored is the text box's position in pdfTextBoxes, and an empty list
                // writes no annotation records.
                val contentData = GlobalSearchContentDaoData(SearchResultType.PdfAnnotation, textBox.getText(), docPath, docName, docKey, pageUpdatedAt, pageCount + 1, index, 0)
                dao.saveContentAsync(contentData)
            }
        }.await()
        val pageData = GlobalSearchPageDaoData(docKey, docName, docPath, pageCount + 1, SaveMode.NORMAL_SAVE)
        dao.savePageAsync(pageData)
        return
    }
}
