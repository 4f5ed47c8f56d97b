/*
 * Inserts one document row through the view model's repository, blocking the calling thread until
 * the insert action finishes.
 */
package globalsearch

import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData
import kotlinx.coroutines.runBlocking

class InsertDocumentDataJob(
    private val document: GlobalSearchDocumentDaoData,
    private val viewModel: GlobalSearchViewModel
) {
    suspend fun run() {
        runBlocking { InsertDocumentDataAction(viewModel.repository, document).run() }
    }
}
