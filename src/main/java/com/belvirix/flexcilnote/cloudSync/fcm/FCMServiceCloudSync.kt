/*
 * Bridges Firebase Cloud Messaging to cloud sync: pushes that carry a NeedSync value trigger a
 * sync request, and each refreshed token is stored in the sync preferences.
 */
package com.belvirix.flexcilnote.cloudSync.fcm

import sync.IoCloser

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import app.cloudsync.CloudSyncPrefs

class FCMServiceCloudSync : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Messages without NeedSync, or arriving while no listener is registered, are ignored.
        message.data.get("NeedSync")?.let {
            IoCloser.listenerRef?.get()?.onSyncRequested(it, emptyList())
        }
        super.onMessageReceived(message)
    }
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        CloudSyncPrefs.saveFcmToken(applicationContext, token, isCreateConnection = true)
    }
}
