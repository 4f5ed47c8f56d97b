package globalsearch

import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData
import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData
import com.belvirix.flexcilnote.data.globalSearch.GlobalSearchDocumentDao
import app.document.core.SearchContentHolder
import app.document.core.SearchResultType

/**
 * Thin wrapper over GlobalSearchDocumentDao; every call runs on the caller's thread, so callers
 * pick the dispatcher.
 */
class GlobalSearchRepository(private val documentDao: GlobalSearchDocumentDao) {

    fun getCombinationKeys(docKey: String, type: SearchResultType): List<SearchContentHolder> =
        documentDao.getCombinationKeysByType(docKey, type)

    fun getPageKeys(docKey: String, type: SearchResultType, pageUUID: Int): List<SearchContentHolder> =
        documentDao.getPageKeysByDocument(docKey, type, pageUUID)

    /**
     * True when the DAO returns at least one content row for this combination key, type and word;
     * an empty list gives false.
     */
    fun hasContent(combinationKey: String, type: SearchResultType, word: String): Boolean =
        documentDao.getContentsByPage(combinationKey, type, word).isNotEmpty()

    fun getDocument(docKey: String): GlobalSearchDocumentDaoData? =
        documentDao.getDocument(docKey)

    fun updateDocument(data: GlobalSearchDocumentDaoData) =
        documentDao.updateDocument(data)

    fun insertPage(data: GlobalSearchPageDaoData) =
        documentDao.insertPage(data)

    fun deleteDocument(docKey: String) =
        documentDao.deleteDocument(docKey)

    /**
     * Exposes the DAO for queries this wrapper does not cover, such as getAllPages.
     */
    fun getDocumentDao() = documentDao
}
