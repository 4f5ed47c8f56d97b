/*
 * Inserts the given content data through repository.dao.insertContentData; run suspends, so it
 * needs a coroutine.
 */
package globalsearch

import com.belvirix.flexcilnote.data.GlobalSearchContentDaoData

class InsertContentDataAction(
    val repository: GlobalSearchRepository,
    val data: GlobalSearchContentDaoData,
) {
    suspend fun run() {
        this.repository.dao.insertContentData(this.data)
    }
}
