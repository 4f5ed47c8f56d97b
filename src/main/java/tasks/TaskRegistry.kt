package tasks

import android.os.Handler
import java.lang.ref.WeakReference

/** The editor's queue of deferred UI work; the view being destroyed detaches it. */
object TaskRegistry {
    class UiTaskRunner {
        var targetRef: WeakReference<Any?> = WeakReference(null)
        var handler: Handler? = null
    }

    @JvmField
    val uiTaskRunner = UiTaskRunner()
}
