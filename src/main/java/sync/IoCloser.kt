package sync

import com.belvirix.flexcilnote.MainActivity
import java.lang.ref.WeakReference

/**
 * The main screen that a sync push message is handed to. The screen registers itself on resume;
 * the reference is weak so a closed screen is not kept alive.
 */
object IoCloser {
    @JvmField
    var listenerRef: WeakReference<MainActivity>? = null
}
