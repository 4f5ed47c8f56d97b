package com.belvirix.flexcilnote.data.globalSearch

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

	/**
	 * Nullable keys are accepted; lookups with null return no rows or null.
	 */
	fun getPagesByDocumentKey(documentKey: String?): ArrayList<GlobalSearchPageDaoData>

	fun getPage(pageKey: String?): GlobalSearchPageDaoData?

	fun getAllPages(): ArrayList<GlobalSearchPageDaoData>

	fun insertContent(data: GlobalSearchContentDaoData)

	/**
	 * Removes one document's contents of one result type, leaving its other types in place.
	 */
	fun deleteContentsByType(documentKey: String, type: SearchResultType)

	fun getAllContents(): ArrayList<GlobalSearchContentDaoData>

	/**
	 * Limited to one page index within the document.
	 */
	fun getCombinationKeysByType(documentKey: String?, type: SearchResultType, pageIndex: Int): ArrayList<String>

	fun getPageKeysByDocument(documentKey: String?, type: SearchResultType): ArrayList<String>

	fun getContentsByPage(documentKey: String?, type: SearchResultType, pageKey: String): ArrayList<GlobalSearchContentDaoData>

	fun getContentsByPageIndex(pageIndex: Int, documentKey: String?): ArrayList<GlobalSearchContentDaoData>

	fun deleteAll()
}
