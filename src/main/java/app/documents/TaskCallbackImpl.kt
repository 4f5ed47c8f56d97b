/*
 * Starts merging the selected items when a processing task completes, launching
 * MergeSelectedItemsCoroutine on the IO dispatcher with the path read from pathRef at that moment.
 * Start and dismiss do nothing.
 */
package app.documents

import app.callbacks2.ProcessingResultListener
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TaskCallbackImpl(
    private val fragment: DocumentsFragment,
    private val pathRef: Ref.ObjectRef<String>
) : ProcessingResultListener {
    override fun onStart() {}
    override fun onComplete() {
        val path = pathRef.element
        val scope = CoroutineScope(Dispatchers.IO)
        val coroutine = MergeSelectedItemsCoroutine(fragment, path, null)
        scope.launch(block = coroutine)
    }

    override fun onDismiss() {}
}
