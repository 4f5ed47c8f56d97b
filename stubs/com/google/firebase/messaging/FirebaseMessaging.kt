// Stand-in for com.google.firebase:firebase-messaging (FirebaseMessaging), which no registry here
// serves. There is no push service behind it: it hands out one token per process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val tokenValue: String = UUID.randomUUID().toString().replace("-", "")

    /** Completes at once with this installation's token. */
    val token: Task<String>
        get() = Tasks.forResult(tokenValue)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
