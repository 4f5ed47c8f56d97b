package globalsearch

import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData

/**
 * Saves one page record through updatePage, built as a field-by-field copy of the given page data.
 * An update keeps the page's contents; an insert would replace the row, and the contents' foreign
 * key would delete them with it.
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
        viewModel.repository.dao.updatePage(
            updatePage
        )
    }
}
