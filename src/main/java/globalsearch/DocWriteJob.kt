/*
 * Queues a document-row insert only when the view model reports the document unindexed, then
 * returns the view model's write wait for that id.
 */
package globalsearch

import androidx.lifecycle.viewModelScope
import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DocWriteJob(
    private val viewModel: GlobalSearchViewModel,
    private val docId: String,
    private val document: GlobalSearchDocumentDaoData
) {
    suspend fun run(): Boolean {
        // An indexed document skips the insert, but the wait below still runs.
        if (!viewModel.isDocIndexed(docId)) {
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                InsertDocumentDataJob(document, viewModel).run()
            }
        }
        return viewModel.waitDocWrite(docId)
    }
}
