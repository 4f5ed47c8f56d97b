// Kept out of the build (excluded-sources.txt): two cases of ViewTaskRunnable whose targets
// (a thumbnail controller with a main-thread executor, a snackbar controller) exist nowhere in the
// tree, and that nothing posts; ViewTaskRunnable keeps the cases the app posts.
package app.writing.listeners

import app.menu.MenuActionDispatcher
import app.thumbnail.ThumbnailController
import app.snackbar.SnackbarController

/** The unreached cases of [ViewTaskRunnable], as they stood in it. */
class ViewTaskRunnableOtherParts(val type: Int, val obj: Any?) : java.lang.Runnable {

    override fun run() {
        when (type) {
            11 -> {
                (obj as ThumbnailController).apply {
                    this.mainHandler.execute(MenuActionDispatcher(9, this))
                }
            }

            14 -> {
                (obj as SnackbarController).update(false)
            }
        }
    }
}
