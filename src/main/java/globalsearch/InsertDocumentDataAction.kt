/*
 * Inserts the given document data through repository.dao.insertDocumentData; run suspends, so it
 * needs a coroutine.
 */
package globalsearch

import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData

class InsertDocumentDataAction(
    val repository: GlobalSearchRepository,
    val data: GlobalSearchDocumentDaoData,
) {
    suspend fun run() {
        this.repository.dao.insertDocumentData(this.data)
    }
}
