/*
 * Installed by init; sets FeatureFlags.fcmToken to each newly received push token.
 */
package app.cloudsync

class TokenListener : FontEntry {
    override fun onTokenReceived(token: String) {
        FeatureFlags.fcmToken = String(token.toCharArray())
    }
}
