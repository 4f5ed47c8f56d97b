package com.belvirix.flexcilnote.data.globalSearch

import app.document.core.SearchContentHolder
import app.document.core.SearchResultType

import com.belvirix.flexcilnote.data.GlobalSearchContentDaoData
import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData
import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData

/**
 * Access to the global search tables: documents, their pages, and the text contents found on
 * pages.
 */
interface GlobalSearchDocumentDao {
	fun insertDocument(data: GlobalSearchDocumentDaoData)

	fun updateDocument(data: GlobalSearchDocumentDaoData)

	fun deleteDocument(documentKey: String)

	fun getDocument(documentKey: String?): GlobalSearchDocumentDaoData?

	fun insertPage(data: GlobalSearchPageDaoData)

	fun updatePage(data: GlobalSearchPageDaoData)

	fun getAllDocuments(): ArrayList<GlobalSearchDocumentDaoData>

	fun getPage(combinationKey: String?): GlobalSearchPageDaoData?

	fun getAllPages(): ArrayList<GlobalSearchPageDaoData>

	fun insertContent(data: GlobalSearchContentDaoData)

	/**
	 * Removes one page's contents of one result type, leaving its other types in place.
	 */
	fun deleteContentsByType(combinationKey: String?, type: SearchResultType)

	/** Every content row of the document, in page order. */
	fun getContentsByDocumentKey(documentKey: String?): ArrayList<SearchContentHolder>

	/** Rows of one page with exactly this type and text. */
	fun getContentsByPage(combinationKey: String?, type: SearchResultType, content: String?): ArrayList<SearchContentHolder>

	fun getContentsByType(documentKey: String?, type: SearchResultType): ArrayList<SearchContentHolder>

	fun getContentsByTypeAndDocumentType(documentKey: String?, type: SearchResultType, documentType: Int): ArrayList<SearchContentHolder>

	fun getContentsByDocumentType(documentType: Int, documentKey: String?): ArrayList<SearchContentHolder>

	// The names the insert jobs call the same operations by.
	fun insertContentData(data: GlobalSearchContentDaoData)
	fun insertDocumentData(data: GlobalSearchDocumentDaoData)
	fun insertPageData(data: GlobalSearchPageDaoData)
	fun getPageByCombinationKey(combinationKey: String?): GlobalSearchPageDaoData?

	fun deleteAll()
}
