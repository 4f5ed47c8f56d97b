/*
 * Handles a sign-in response in two checks: first the outer result, then the nested account
 * response. On full success it stores the account accessor and the client's scopes on the
 * connection handler, and hands them to the client only if the handler is already connected. Any
 * failed result, or a missing accessor or scope set, goes to onSignInFailure. The sign-in session
 * is disconnected at the end on every path.
 */
package api.internal;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.signin.internal.zak;

import java.util.Set;

public final class SignInResultTask implements Runnable {
    public SignInResultTask(final SignInClient holder, final zak response) {
        this.holder = holder;
        this.response = response;
    }

    @Override
    public final void run() {
        final zak response = this.response;
        ConnectionResult connectionResult = response.zaa();
        if (connectionResult.isSuccess()) {
            final zav accountResponse = response.zab();
            com.google.android.gms.common.internal.j_2.i(accountResponse);
            connectionResult = accountResponse.zaa();
            if (connectionResult.isSuccess()) {
                final com.google.android.gms.common.internal.g_2 accountAccessor = accountResponse.zab();
                final ApiConnectionHandler connectionHandler = (ApiConnectionHandler) this.holder.callbacks;
                final Set scopes;
                // The accessor and the scopes must both be non-null; if either is null, the case
                // is treated as a failure.
                if (accountAccessor != null && (scopes = this.holder.scopes) != null) {
                    connectionHandler.accountAccessor = accountAccessor;
                    connectionHandler.scopes = scopes;
                    // If the handler is not yet connected, the accessor and scopes are only stored
                    // on the handler.
                    if (connectionHandler.connected) {
                        connectionHandler.client.b(accountAccessor, scopes);
                    }
                } else {
                    Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                    connectionHandler.onSignInFailure(new ConnectionResult(4));
                }
            } else {
                // String.valueOf is used so the failure can be logged even if the result is null.
                final String value = String.valueOf(connectionResult);
                Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: " + value, new Exception());
                ((ApiConnectionHandler) this.holder.callbacks).onSignInFailure(connectionResult);
            }
        } else {
            ((ApiConnectionHandler) this.holder.callbacks).onSignInFailure(connectionResult);
        }
        // Reached after success and after every failure branch, so the session is always released.
        this.holder.signInSession.disconnect();
    }

    public final SignInClient holder;

    public final zak response;
}
