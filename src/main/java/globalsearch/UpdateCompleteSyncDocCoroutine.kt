/*
 * Marks one search document as fully synced. It saves a copy of the given record with
 * isCompleteSync set to true through the repository's updateDocument, and each other listed field
 * keeps its given value.
 */
package globalsearch

import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData

class UpdateCompleteSyncDocCoroutine(
    private val documentData: GlobalSearchDocumentDaoData,
    private val viewModel: GlobalSearchViewModel
) {
    suspend fun run() {
        val updateDocument = GlobalSearchDocumentDaoData(
            fileName = documentData.fileName,
            documentKey = documentData.documentKey,
            documentType = documentData.documentType,
            lastPageIndex = documentData.lastPageIndex,
            date = documentData.date,
            isCompleteSync = true
        )
        viewModel.repository.updateDocument(updateDocument)
    }
}
