package analytics

import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics

/** Process-wide access to the analytics instance, so callers need no Context. */
object AnalyticsTracker {

    @JvmStatic
    fun getFirebaseAnalytics(): FirebaseAnalytics = Firebase.analytics

    @JvmStatic
    fun getAnalytics(): FirebaseAnalytics = Firebase.analytics

    /** The same instance under the name most callers use. */
    @JvmStatic
    fun getInstance(): FirebaseAnalytics = Firebase.analytics

    @get:JvmName("instanceValue")
    val instance: FirebaseAnalytics get() = Firebase.analytics
}
