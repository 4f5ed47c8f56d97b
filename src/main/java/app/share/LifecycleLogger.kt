/*
 * Writes a debug log line for each lifecycle event of the owner it observes.
 */
package app.share

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleLogger : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // The message text names the writing activity whatever owner is passed as source.
        val message = when (event) {
            Lifecycle.Event.ON_RESUME -> "writingActivity ON_RESUME"
            Lifecycle.Event.ON_PAUSE -> "writingActivity ON_PAUSE"
            Lifecycle.Event.ON_CREATE -> "writingActivity ON_CREATE"
            Lifecycle.Event.ON_DESTROY -> "writingActivity ON_DESTROY"
            Lifecycle.Event.ON_START -> "writingActivity ON_START"
            Lifecycle.Event.ON_STOP -> "writingActivity ON_STOP"
            Lifecycle.Event.ON_ANY -> "writingActivity ON_ANY"
            else -> return
        }
        // All messages share one log tag, so filtering on it shows the full lifecycle sequence.
        Log.d("BelvirixAppLifeCycle", message)
    }
}
