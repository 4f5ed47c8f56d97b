/*
 * Waits on the view model for the document's write and saves the referenced search data
 * asynchronously only when that wait reports a write; a null view model does nothing.
 */
package app.document.core

import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData
import globalsearch.GlobalSearchViewModel
import kotlin.jvm.internal.Ref

suspend fun initDocumentInfosJob(viewModel: GlobalSearchViewModel?, documentKey: String, resultRef: Ref.ObjectRef<GlobalSearchDocumentDaoData>) {
    if (viewModel == null) {
        return;
    }

    val wrote = viewModel.waitDocWrite(documentKey)
    if (wrote) {
        viewModel.saveDocumentAsync(resultRef.element);
    }
}
