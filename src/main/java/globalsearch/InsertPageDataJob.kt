/*
 * Inserts one page row through the view model's repository, blocking the calling thread until the
 * insert finishes.
 */
package globalsearch

import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData
import kotlinx.coroutines.runBlocking

class InsertPageDataJob(
    private val page: GlobalSearchPageDaoData,
    private val viewModel: GlobalSearchViewModel
) {
    suspend fun run() {
        runBlocking { InsertPageDataAction(viewModel.repository, page).run() }
    }
}
