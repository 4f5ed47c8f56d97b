// Kept out of the build (excluded-sources.txt): material's side-sheet settling step that the
// shrinker merged into ViewActionRunnable. It reads SideSheetBehavior's private members, which the
// served library does not expose; ViewActionRunnable keeps the app's own cases.
package app.writing.listeners

import com.google.android.material.sidesheet.SideSheetBehavior

/** The library case of [ViewActionRunnable], as it stood in it. */
class ViewActionRunnableLibraryParts(val kind: Int, val target: Any?) : Runnable {

    override fun run() {
        when (kind) {
            10 -> {
                // Side sheet state tracking step
                val runnable = target as SideSheetBehavior.b_2
                // Clears the pending flag before continuing or settling the sheet.
                runnable.b = false
                val behavior = runnable.`this$0`
                val helper = behavior.i
                // While the helper still reports progress, the step is run again with the same
                // value.
                if (helper != null && helper.g()) {
                    runnable.a(runnable.a)
                } else {
                    val state = behavior.h
                    // Otherwise the target value is applied only when the behavior state is 2.
                    if (state == 2) {
                        behavior.t(runnable.a)
                    }
                }
            }
        }
    }
}
