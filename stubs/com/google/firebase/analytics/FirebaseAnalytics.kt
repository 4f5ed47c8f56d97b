// Stand-in for com.google.firebase:firebase-analytics (FirebaseAnalytics), which no registry here
// serves. Nothing is sent anywhere: logged events and the consent settings are kept in memory.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    enum class ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    enum class ConsentStatus { GRANTED, DENIED }

    /** Every event logged in this process, oldest first, with a copy of its parameters. */
    val loggedEvents: MutableList<Pair<String, Bundle?>> = mutableListOf()

    /** The consent last set for each type; types never set are absent. */
    val consent: MutableMap<ConsentType, ConsentStatus> = mutableMapOf()

    fun logEvent(name: String, params: Bundle?) {
        synchronized(loggedEvents) {
            loggedEvents.add(name to params?.let { Bundle(it) })
        }
    }

    /** Later calls only change the types they name, as consent is set type by type. */
    fun setConsent(consentSettings: Map<ConsentType, ConsentStatus>) {
        synchronized(consent) {
            consent.putAll(consentSettings)
        }
    }

    companion object {
        /** The one instance of this process, also behind [Firebase.analytics]. */
        internal val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
