// Stand-in for firebase-analytics' Kotlin accessor `Firebase.analytics`: the same in-memory
// instance that FirebaseAnalytics.getInstance hands out.
package com.google.firebase.analytics

import com.google.firebase.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.instance
