package analytics

import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics

/** Process-wide access to the analytics instance, so callers need no Context. */
object AnalyticsTracker {

    @JvmStatic
    fun getFirebaseAnalytics(): FirebaseAnalytics = Firebase.analytics
}
