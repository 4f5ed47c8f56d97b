/*
 * Starts a background deletion for one document, removes it from the file store, then returns the
 * view model's readiness wait for that id.
 */
package globalsearch

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.pdf.settings.AppConfig

class DeleteDocJob(
    private val viewModel: GlobalSearchViewModel,
    private val docId: String
) {
    suspend fun run(): Boolean {
        // This launch is not awaited, so the store removal and the wait run alongside the
        // deletion.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            DeleteDocsCoroutine(viewModel, docId).run()
        }
        AppConfig.fileStore.removeDocument(docId)
        return viewModel.waitDocumentReady(docId)
    }
}
