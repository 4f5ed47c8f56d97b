// Stand-in for firebase-common's `com.google.firebase.Firebase`, the entry object that the Kotlin
// accessors (such as `Firebase.analytics`) hang on. No registry here serves Firebase.
package com.google.firebase

object Firebase
