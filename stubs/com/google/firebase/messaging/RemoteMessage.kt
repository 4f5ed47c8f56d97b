// Stand-in for com.google.firebase:firebase-messaging (RemoteMessage), which no registry here serves.
package com.google.firebase.messaging

/** A received message; [data] holds its key/value payload. */
class RemoteMessage(val data: Map<String, String>)
