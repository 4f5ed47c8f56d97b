/*
 * For one page, either inserts a new page row or moves an existing row one blacklist-check state
 * forward. Any existing row releases the PDF cache, and a finished last page triggers cleanup and
 * a document save.
 */
package globalsearch

import androidx.lifecycle.viewModelScope
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData
import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData
import app.document.core.SaveMode
import globalsearch.GlobalSearchViewModel.DocumentPdfCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.pdf.session.FileHelper

class PageInsertJob(
    private val pageIndex: Int,
    private val blocks: List<DocumentPage>,
    private val viewModel: GlobalSearchViewModel,
    private val combinationKey: String,
    private val documentKey: String,
    private val pageKey: String,
    private val docInfo: DocumentPdfCache,
    private val document: GlobalSearchDocumentDaoData
) {

    suspend fun run(): Boolean {
        // With five blocks, only index 4 is last; an empty list has no last index.
        val isLastPage = pageIndex == blocks.size - 1
        val data = viewModel.repository.dao.getPageByCombinationKey(combinationKey)
        // A missing row maps to NONE_SAVE and takes the fresh-insert path.
        val blackListCheck = if (data == null) SaveMode.NONE_SAVE else data.blackListCheck
        if (blackListCheck != SaveMode.NONE_SAVE) {
            docInfo.releaseAll()
            if (blackListCheck != SaveMode.NORMAL_SAVE && blackListCheck != SaveMode.PASS_BLACKLIST) {
                // Advance to the next blacklist check state and retry after a delay
                val nextMode = when (blackListCheck) {
                    // Each run takes one step: NEED_CHECK_FIRST, NEED_CHECK_LAST, CHECK_BLACKLIST,
                    // then PASS_BLACKLIST for any other mode.
                    SaveMode.NEED_CHECK_FIRST -> SaveMode.NEED_CHECK_LAST
                    SaveMode.NEED_CHECK_LAST -> SaveMode.CHECK_BLACKLIST
                    else -> SaveMode.PASS_BLACKLIST
                }
                // pageIndex + 1 stores a 1-based page number, so index 0 is saved as page 1.
                viewModel.savePageAsync(
                    GlobalSearchPageDaoData(
                        combinationKey,
                        pageKey,
                        documentKey,
                        pageIndex + 1,
                        nextMode
                    )
                )
                delay(viewModel.initialDelayMs)
                return true
            }
            // Only a NORMAL_SAVE or PASS_BLACKLIST row at the last index deletes the cached file,
            // notifies the listener and saves the document.
            if (isLastPage) {
                val docKey = docInfo.docKey
                if (FileHelper.fileExists(docKey)) {
                    FileHelper.deleteFile(docKey)
                }
                viewModel.listener?.onItemOpened(documentKey)
                viewModel.saveDocumentAsync(document)
            }
            return false
        }
        // New rows start at NORMAL_SAVE, bypassing the check states.
        val pageData = GlobalSearchPageDaoData(
            combinationKey,
            pageKey,
            documentKey,
            pageIndex + 1,
            SaveMode.NORMAL_SAVE
        )
        // If the document row cannot be read back, nothing is inserted and the job reports no more
        // work.
        if (!viewModel.waitDocWrite(documentKey)) {
            return false
        }
        // Not awaited, so true means only that the insert was queued.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            InsertPageDataJob(pageData, viewModel).run()
        }
        return true
    }
}
