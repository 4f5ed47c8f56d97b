package globalsearch

import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData

/**
 * Saves one page record through insertPage, built as a field-by-field copy of the given page data.
 */
class UpdatePageCoroutine(
    private val pageData: GlobalSearchPageDaoData,
    private val viewModel: GlobalSearchViewModel
) {
    suspend fun run() {
        val updatePage = GlobalSearchPageDaoData(
            combinationKey = pageData.combinationKey,
            pageKey = pageData.pageKey,
            documentKey = pageData.documentKey,
            pageIndex = pageData.pageIndex,
            blackListCheck = pageData.blackListCheck
        )
        viewModel.repository.insertPage(
            updatePage
        )
    }
}
