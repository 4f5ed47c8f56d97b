/*
 * Routes Amplify hub events to caller callbacks. Initialization success and failure are only
 * logged. Any other event name is parsed as an auth channel event. Sign-in, sign-out and session
 * expiry each go to their own callback along with the event's data, and all remaining events go to
 * onUnhandledEvent.
 */
package auth

import android.util.Log
import com.amplifyframework.auth.AuthChannelEventName
import com.amplifyframework.core.InitializationStatus
import com.amplifyframework.hub.HubEvent
import com.amplifyframework.hub.HubSubscriber

class HubEventListener(
    private val onSignIn: (Any?) -> Unit,
    private val onSignedOut: (Any?) -> Unit,
    private val onSessionExpired: (Any?) -> Unit,
    private val onUnhandledEvent: (Any?) -> Unit
) : HubSubscriber {

    override fun onEvent(hubEvent: HubEvent<*>) {
        // Any name that reaches the else branch must match an AuthChannelEventName constant,
        // because valueOf throws IllegalArgumentException for a name that matches none.
        when {
            hubEvent.name == InitializationStatus.SUCCEEDED.toString() ->
                Log.i("AmplifyWrapper", "Auth successfully initialized")

            hubEvent.name == InitializationStatus.FAILED.toString() ->
                Log.i("AmplifyWrapper", "Auth failed to succeed")

            else ->
                when (AuthChannelEventName.valueOf(hubEvent.name)) {
                    AuthChannelEventName.SIGNED_IN ->
                        onSignIn(hubEvent.data)

                    AuthChannelEventName.SIGNED_OUT ->
                        onSignedOut(hubEvent.data)

                    AuthChannelEventName.SESSION_EXPIRED ->
                        onSessionExpired(hubEvent.data)

                    else ->
                        onUnhandledEvent(hubEvent.data)
                }
        }
    }
}
