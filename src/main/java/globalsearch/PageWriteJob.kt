/*
 * Returns the view model's page-write wait result for one document.
 */
package globalsearch

class PageWriteJob(
    private val viewModel: GlobalSearchViewModel,
    private val docId: String
) {
    suspend fun run() = viewModel.waitPageWrite(docId)
}
