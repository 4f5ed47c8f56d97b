/*
 * Inserts one content row through the view model's repository, blocking the calling thread until
 * the insert action finishes.
 */
package globalsearch

import com.belvirix.flexcilnote.data.GlobalSearchContentDaoData
import kotlinx.coroutines.runBlocking

class InsertContentDataJob(
    private val viewModel: GlobalSearchViewModel,
    private val content: GlobalSearchContentDaoData
) {
    suspend fun run() {
        runBlocking { InsertContentDataAction(viewModel.repository, content).run() }
    }
}
