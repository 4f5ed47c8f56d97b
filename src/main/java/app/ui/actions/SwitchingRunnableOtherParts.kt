// Kept out of the build (excluded-sources.txt): kinds of SwitchingRunnable that nothing posts and
// whose members (a pending-task flag on the annotation view, a cancellable pending runnable, an
// action callback) exist nowhere in the tree; SwitchingRunnable keeps the kinds the app posts.
package app.ui.actions

import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import save.DeferredRunnableHolder
import app.ui.callbacks.ActionListener

/** The unreached kinds of [SwitchingRunnable], as they stood in it. */
class SwitchingRunnableOtherParts(private val kind: Int, private val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            1 -> (target as AnnotationPDFView).hasPendingTask = false

            6 -> {
                val holder = target as DeferredRunnableHolder?
                if (holder != null) {
                    // A cancelled holder drops its runnable without running it; in either case the
                    // reference is cleared so it runs at most once.
                    if (!holder.isCancelled) {
                        holder.pendingRunnable?.run()
                    }
                    holder.pendingRunnable = null
                }
            }

            7 -> {
                val callback = target as ActionListener?
                callback?.onAction()
            }
        }
    }
}
