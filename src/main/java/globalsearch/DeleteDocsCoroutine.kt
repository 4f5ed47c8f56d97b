/*
 * Removes one document's stored search record through the repository.
 */
package globalsearch

class DeleteDocsCoroutine(
    private val viewModel: GlobalSearchViewModel,
    private val docKey: String
) {
    suspend fun run() {
        viewModel.repository.deleteDocument(docKey)
    }
}
