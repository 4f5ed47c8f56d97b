// Stand-in for com.google.firebase:firebase-messaging (FirebaseMessagingService), which no registry
// here serves. Subclasses override the two callbacks; the base has nothing of its own to do.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    /** Called for each data message; the base class keeps no state about messages. */
    open fun onMessageReceived(message: RemoteMessage) {}

    /** Called when the token changes; the base class keeps no state about tokens. */
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
