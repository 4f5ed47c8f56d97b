package app.writing.listeners

import android.app.NotificationManager
import android.content.Context
import android.os.Binder
import android.util.Log
import androidx.appcompat.widget.b0_2
import app.annotation.AnnotationType
import app.platform.recording.WindowApiCompat
import app.tasks.CompletionTask
import com.belvirix.flexcilnote.writingView.WritingFragment
import com.google.firebase.messaging.x_2

/**
 * The type code picks the branch in run: 0 redraws pdfView, 1 redraws popupNotePdfView, anything
 * else configures the notification delegate.
 */
class MultiTaskRunnable private constructor(val t: Any, val i: Any?, val bool: Boolean, val type: Int): Runnable {

    /**
     * Stores the task in the i slot with type 2, so run casts t to Context and i to
     * CompletionTask.
     */
    constructor(context: Context, bool: Boolean, task: CompletionTask) : this(context, task, bool, 2)

    constructor(t: WritingFragment, i: Int?, bool: Boolean, type: Int) : this(t as Any, i, bool, type)

    override fun run() {
        when(type) {
            0 -> {
                (t as WritingFragment).pdfView?.let {
                    it.scheduleRedraw(AnnotationType.ALL, bool)
                }
            }
            1 -> {
                (t as WritingFragment).popupNotePdfView?.let {
                    it.scheduleRedraw(AnnotationType.ALL, bool)
                }
            }
            else -> {
                val context = t as Context
                val task = i as CompletionTask
                try {
                    // The delegate is changed only when the caller's uid matches this app's uid;
                    // otherwise an error is logged.
                    if (Binder.getCallingUid() == context.applicationInfo.uid) {
                        x_2.a(context).edit().putBoolean("proxy_notification_initialized", true).apply()
                        val notificationManager = context.getSystemService(
                            NotificationManager::class.java
                        )
                        if (bool) {
                            b0_2.k(notificationManager)
                        } else if ("com.google.android.gms" == notificationManager.notificationDelegate) {
                            WindowApiCompat.disableNotificationDelegate(notificationManager)
                        }
                    } else {
                        Log.e(
                            "FirebaseMessaging",
                            "error configuring notification delegate for package " + context.getPackageName()
                        )
                    }
                } finally {
                    // Runs in finally so the waiting task always completes, even if a cast or
                    // system call throws.
                    task.complete(null)
                }
            }
        }
    }
}
