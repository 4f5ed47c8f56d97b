/*
 * Gives the view model and the search jobs one object for reading and writing search documents,
 * pages and contents through a GlobalSearchDocumentDao. Every method forwards to a single DAO
 * call, to another method of this class, or returns the DAO itself, so the class holds no state
 * beyond that DAO. Several methods are aliases of each other: containsPage and containsContent
 * both end in hasContent, getPageData in getPage, getCombinationKeysByType in getCombinationKeys
 * and getContentsByTypeAndScope in getPageKeys.
 */
package globalsearch

import com.belvirix.flexcilnote.data.GlobalSearchContentDaoData
import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData
import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData
import com.belvirix.flexcilnote.data.globalSearch.GlobalSearchDocumentDao
import app.document.core.SearchContentHolder
import app.document.core.SearchResultType

class GlobalSearchRepository(private val documentDao: GlobalSearchDocumentDao) {

    fun getCombinationKeys(docKey: String, type: SearchResultType): List<SearchContentHolder> =
        documentDao.getContentsByType(docKey, type)

    /**
     * The third argument goes to the DAO's document-type query; getContentsByTypeAndScope reaches
     * this same query with the value named scope.
     */
    fun getPageKeys(docKey: String, type: SearchResultType, pageUUID: Int): List<SearchContentHolder> =
        documentDao.getContentsByTypeAndDocumentType(docKey, type, pageUUID)

    /**
     * True when the DAO returns at least one content row for this page key, type and word; an
     * empty list gives false.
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
     * Returns the same object as the dao property; InitGlobalSearchCoroutine reads all saved pages
     * through it.
     */
    fun getDocumentDao() = documentDao

    // --- The names the view model and the search jobs use ---

    val dao: GlobalSearchDocumentDao get() = documentDao

    /** Drops the page's stored contents of [type], so they can be written again. */
    fun updatePageStatus(combinationKey: String, type: SearchResultType) =
        documentDao.deleteContentsByType(combinationKey, type)

    /**
     * Same result as hasContent, which containsContent also returns.
     */
    fun containsPage(combinationKey: String, type: SearchResultType, word: String): Boolean =
        hasContent(combinationKey, type, word)

    fun containsContent(combinationKey: String, type: SearchResultType, word: String): Boolean =
        hasContent(combinationKey, type, word)

    fun getPage(combinationKey: String): GlobalSearchPageDaoData? = documentDao.getPage(combinationKey)

    fun getPageData(combinationKey: String): GlobalSearchPageDaoData? = getPage(combinationKey)

    /**
     * Every saved page row; InitGlobalSearchCoroutine logs its size as the saved page count.
     */
    fun getAllPages(): ArrayList<GlobalSearchPageDaoData> = documentDao.getAllPages()

    fun insertContent(data: GlobalSearchContentDaoData) = documentDao.insertContent(data)

    fun insertDocument(data: GlobalSearchDocumentDaoData) = documentDao.insertDocument(data)

    fun getCombinationKeysByType(docKey: String, type: SearchResultType): List<SearchContentHolder> =
        getCombinationKeys(docKey, type)

    fun getAllContents(docKey: String): List<SearchContentHolder> = documentDao.getContentsByDocumentKey(docKey)

    /** Contents of one type within documents of one scope (document type). */
    fun getContentsByTypeAndScope(docKey: String, type: SearchResultType, scope: Int): List<SearchContentHolder> =
        getPageKeys(docKey, type, scope)

    /**
     * Here scope comes first and is passed first to the DAO, while getContentsByTypeAndScope takes
     * the document key first.
     */
    fun getContentsByPageIndex(scope: Int, docKey: String): List<SearchContentHolder> =
        documentDao.getContentsByDocumentType(scope, docKey)
}
