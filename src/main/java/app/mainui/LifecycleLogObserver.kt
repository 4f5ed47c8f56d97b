/*
 * Writes one debug log line under the tag BelvirixAppLifeCycle for each lifecycle event delivered
 * by whatever owner it is registered with. The message text always names mainActivity, whatever
 * the actual source is.
 */
package app.mainui

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleLogObserver : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // The when covers every Lifecycle.Event constant, so each delivered event, ON_ANY
        // included, produces exactly one log line. The source argument is never read.
        when (event) {
            Lifecycle.Event.ON_CREATE -> Log.d(
                "BelvirixAppLifeCycle",
                "mainActivity ON_CREATE"
            )

            Lifecycle.Event.ON_START -> Log.d(
                "BelvirixAppLifeCycle",
                "mainActivity ON_START"
            )

            Lifecycle.Event.ON_RESUME -> Log.d(
                "BelvirixAppLifeCycle",
                "mainActivity ON_RESUME"
            )

            Lifecycle.Event.ON_PAUSE -> Log.d(
                "BelvirixAppLifeCycle",
                "mainActivity ON_PAUSE"
            )

            Lifecycle.Event.ON_STOP -> Log.d(
                "BelvirixAppLifeCycle",
                "mainActivity ON_STOP"
            )

            Lifecycle.Event.ON_DESTROY -> Log.d(
                "BelvirixAppLifeCycle",
                "mainActivity ON_DESTROY"
            )

            Lifecycle.Event.ON_ANY -> Log.d(
                "BelvirixAppLifeCycle",
                "mainActivity ON_ANY"
            )
        }
    }
}
