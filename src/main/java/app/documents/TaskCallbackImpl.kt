package app.documents

import app.callbacks2.ProcessingResultListener
import kotlin.jvm.internal.Ref
import vl.g_2
import vl.i0_2
import vl.x0_2

/**
 * Listener that starts merging the selected items once the preceding task completes.
 */
class TaskCallbackImpl(
    private val fragment: DocumentsFragment,
    private val pathRef: Ref.ObjectRef<String>
) : ProcessingResultListener {
    override fun onStart() {}
    override fun onComplete() {
        // The path is read at completion time, so a value written to pathRef after construction is
        // used.
        val path = pathRef.element
        val scope = i0_2.a(x0_2.c)
        val coroutine = MergeSelectedItemsCoroutine(fragment, path, null)
        g_2.e(scope, null, null, coroutine, 3)
    }

    override fun onDismiss() {}
}
