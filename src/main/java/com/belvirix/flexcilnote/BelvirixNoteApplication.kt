/*
 * Sets up process-wide services when the app starts: Amplify with the Cognito auth plugin, the
 * Firebase messaging token and analytics consent, DocumentManager's handler and suffix, and the
 * shared LazyCacheHolder in stateManager. Audio-becoming-noisy broadcasts and phone calls that
 * ring or go off-hook pause the holder's cache through stateManager. Activity lifecycle callbacks
 * keep SessionHelper.activity pointing at the current activity and count the started activities.
 * While that count is above zero, a resume starts a Timer that runs RunningSessionTimerTask every
 * five minutes. The timer is cancelled when the count falls back to zero.
 */
package com.belvirix.flexcilnote

import app.document.core.DocumentManager
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import auth.SocialAuthHelper
import app.cache.LazyCacheHolder
import com.amplifyframework.AmplifyException
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.belvirix.flexcilnote.edu.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import app.control.SessionHelper
import analytics.AnalyticsTracker
import app.mainui.TaskCompleteHandler
import app.mainui.PhoneCallStateListener
import java.util.Timer
import java.util.TimerTask

class BelvirixNoteApplication : Application() {

    /**
     * The number of activities between onActivityStarted and onActivityStopped; it decides when
     * sessionTimer is created and cancelled.
     */
    var activeActivityCount = 0
    /**
     * Null whenever no timer runs; onActivityResumed checks this, so at most one Timer exists at a
     * time.
     */
    var sessionTimer : Timer? = null

    var noisyReceiver: NoisyReceiver? = null

    /**
     * The AudioManager broadcast sent when audio output is about to move to the speaker, such as
     * when headphones are unplugged.
     */
    val audioNoisyAction = "android.media.AUDIO_BECOMING_NOISY"

    inner class NoisyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // A null action compares unequal, so the receiver then does nothing.
            if (action.equals(audioNoisyAction)) {
                stateManager?.getCache()?.pause()
            }
        }
    }

    companion object {
        /**
         * Set once in onCreate; stays null until then, so receivers firing earlier do nothing.
         */
        // A plain static field: PhoneCallStateListener (Java) reads it as one.
        @JvmField
        var stateManager: LazyCacheHolder? = null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Registered only below API 31 through TelephonyManager.listen. The idle state is ignored, so
     * nothing here resumes what was paused.
     */
    class CallStateListener : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_RINGING -> stateManager?.getCache()?.pause()
                TelephonyManager.CALL_STATE_OFFHOOK -> stateManager?.getCache()?.pause()
            }
            super.onCallStateChanged(state, incomingNumber)
        }
    }

    /**
     * Kept as a field so the same instance is the one passed to listen.
     */
    val phoneStateListener = CallStateListener()

    override fun onCreate() {
        super.onCreate()

        val appContext = applicationContext

        // The add and configure pair runs only while the flag is false, and the flag is set only
        // after configure returns.
        if (SocialAuthHelper.isConfigured == false) {
            try {
                Amplify.addPlugin(AWSCognitoAuthPlugin())
                Amplify.configure(appContext)
                try {
                    // A failure to load the string is logged and does not stop isConfigured from
                    // being set.
                    SocialAuthHelper.unknownErrorMessage = appContext.getString(R.string.edu_err_failed_login_wrong_authinfo)
                }  catch (ex: Exception) {
                    ex.printStackTrace()
                }
                SocialAuthHelper.isConfigured = true
            } catch (ex: AmplifyException) {
                // Rethrown unchecked, so an Amplify configuration failure aborts app start.
                throw RuntimeException(ex)
            }
        }

        // The token arrives asynchronously; TaskCompleteHandler gets the finished task along with
        // this application and 0.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(TaskCompleteHandler(this, 0))

        val firebaseAnalytics = AnalyticsTracker.getFirebaseAnalytics()

        // Grant every consent type
        val params = mapOf(
            FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to FirebaseAnalytics.ConsentStatus.GRANTED,
            FirebaseAnalytics.ConsentType.AD_STORAGE to FirebaseAnalytics.ConsentStatus.GRANTED,
            FirebaseAnalytics.ConsentType.AD_USER_DATA to FirebaseAnalytics.ConsentStatus.GRANTED,
            FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to FirebaseAnalytics.ConsentStatus.GRANTED
        )

        firebaseAnalytics.setConsent(params)

        // DocumentManager posts its results through this main-thread handler.
        DocumentManager.handler = Handler(appContext.mainLooper)
        // Image pages are converted into temporary PDFs named by key + this suffix.
        DocumentManager.tempPdfSuffix = ".pdf"

        // Assigned before the receivers and listeners below are registered, so their callbacks
        // find a holder.
        stateManager = LazyCacheHolder(appContext)

        val noisyFilter = IntentFilter()
        noisyFilter.addAction(audioNoisyAction)
        noisyReceiver = NoisyReceiver()
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver, while system
        // broadcasts such as this one still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(noisyReceiver, noisyFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(
                noisyReceiver, noisyFilter
            )
        }

        try {
            val telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            // From API 31 the callback is registered only if READ_PHONE_STATE is granted;
            // otherwise no call listener exists. Below 31, listen is called without a check, and
            // any exception it throws is caught below and only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    telephonyManager.registerTelephonyCallback(appContext.mainExecutor, PhoneCallStateListener())
                }
            } else {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                SessionHelper.activity = activity

                val simpleClassName = activity.javaClass.simpleName
                try {
                    mutableListOf(
                        "MainActivity", "WritingViewActivity"
                    ).contains(simpleClassName)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            override fun onActivityStarted(activity: Activity) {
                // Created, started and resumed all set the current activity. Paused, stopped and
                // destroyed clear it only if it still points at the same activity, so a newer
                // activity set during an overlapping transition is not erased.
                SessionHelper.activity = activity
                // Counted on start and decremented on stop; maxOf keeps it from going negative.
                this@BelvirixNoteApplication.activeActivityCount = maxOf(0, this@BelvirixNoteApplication.activeActivityCount + 1)

                val simpleClassName = activity.javaClass.simpleName
                try {
                    mutableListOf(
                        "MainActivity", "WritingViewActivity"
                    ).contains(simpleClassName)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            override fun onActivityResumed(activity: Activity) {
                SessionHelper.activity = activity

                val simpleClassName = activity.javaClass.simpleName
                try {
                    mutableListOf(
                        "MainActivity", "WritingViewActivity"
                    ).contains(simpleClassName)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                // The first run comes after 5*60*1000 = 300000 ms and then every 300000 ms, on a
                // non-daemon Timer thread.
                if (this@BelvirixNoteApplication.activeActivityCount > 0) {
                    if (this@BelvirixNoteApplication.sessionTimer == null) {
                        this@BelvirixNoteApplication.sessionTimer = Timer(false).apply {
                            schedule(RunningSessionTimerTask(), 5*60*1000L, 5*60*1000L)
                        }
                    }
                }
            }

            override fun onActivityPaused(activity: Activity) {
                if (SessionHelper.activity == activity) {
                    SessionHelper.activity = null
                }
            }

            override fun onActivityStopped(activity: Activity) {
                if (SessionHelper.activity == activity) {
                    SessionHelper.activity = null
                }

                // Example: A starts (1), B starts (2), A stops (1) and the timer keeps running; B
                // stops (0), the timer is cancelled and nulled, and the next resume with a
                // positive count starts a fresh one that again waits five minutes.
                this@BelvirixNoteApplication.activeActivityCount = maxOf(0, this@BelvirixNoteApplication.activeActivityCount - 1)

                if (this@BelvirixNoteApplication.activeActivityCount == 0) {
                    this@BelvirixNoteApplication.sessionTimer?.cancel()
                    this@BelvirixNoteApplication.sessionTimer = null
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {
                if (SessionHelper.activity == activity) {
                    SessionHelper.activity = null
                }
            }
        })
    }

    override fun onLowMemory() {
        Log.d("MemCheckTest", "application in lowMemoryMode")
        super.onLowMemory()
    }

    override fun onTerminate() {
        super.onTerminate()
        unregisterReceiver(noisyReceiver)
    }

    // Counts running sessions in the session preferences on every timer tick
    class RunningSessionTimerTask: TimerTask() {
        /**
         * Each tick reads, increments and commits two counters in SessionHelper's preferences,
         * runningSession and runningSessionAfterCrash; a stored 3 becomes 4. If getPreferences
         * returns null, the editors are null and nothing is stored. commit writes synchronously on
         * the Timer thread.
         */
        override fun run() {
            var sessionCountVal = 0
            val sessionPrefs = SessionHelper.getPreferences()
            sessionCountVal = sessionPrefs?.getInt("runningSession", 0) ?: 0
            sessionCountVal += 1
            var sharedPreferencesEditor: SharedPreferences.Editor? = SessionHelper.getPreferences()?.edit()
            sharedPreferencesEditor?.putInt("runningSession", sessionCountVal)
            sharedPreferencesEditor?.commit()

            sessionCountVal = SessionHelper.getPreferences()?.getInt("runningSessionAfterCrash", 0) ?: 0
            sessionCountVal += 1
            sharedPreferencesEditor = SessionHelper.getPreferences()?.edit()
            sharedPreferencesEditor?.putInt("runningSessionAfterCrash", sessionCountVal)
            sharedPreferencesEditor?.commit()
        }

    }
}
