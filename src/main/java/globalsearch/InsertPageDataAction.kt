/*
 * Inserts the given page data through repository.dao.insertPageData; run suspends, so it needs a
 * coroutine.
 */
package globalsearch

import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData

class InsertPageDataAction(
    val repository: GlobalSearchRepository,
    val data: GlobalSearchPageDaoData,
) {
    suspend fun run() {
        this.repository.dao.insertPageData(this.data)
    }
}
