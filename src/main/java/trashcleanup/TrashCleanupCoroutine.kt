package trashcleanup

import app.cloudsync.WritingHost
import com.belvirix.flexcilnote.ui.ballonpopup.trashfragment.TrashGridItemPopupLayout
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body run after one trashed item is deleted for good: it logs the deletion, as the
 * delete-selected path (app.trash.TrashDeleteSelectedCoroutine) does for each item. The
 * continuation argument is the caller's leftover and is not used.
 */
class TrashCleanupCoroutine(
    private val layout: TrashGridItemPopupLayout,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Logging is skipped when the context does not implement WritingHost.
        (layout.context as? WritingHost)?.onLog("trashFiles_delDoc", false, null)
    }
}
