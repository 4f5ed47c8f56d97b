package androidx.appcompat.widget

import android.view.View
import com.belvirix.flexcilnote.ui.ballonpopup.BallonContentLayout

/**
 * Runnable posted after a UI step; [kind] picks the action and the type of [target]: 10 runs the
 * () -> Unit in target, 21 closes the balloon popup that holds the target view (the trash item
 * menu after its item was restored or deleted).
 */
class UiStepRunnable(private val kind: Int, private val target: Any?) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            10 -> (target as () -> Unit)()
            21 -> ((target as View).parent as? BallonContentLayout)?.dismiss()
        }
    }
}
