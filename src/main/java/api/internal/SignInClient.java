/*
 * Sign-in client that links a SignInSession to the connection handler stored in callbacks. Each
 * callback path casts callbacks to ApiConnectionHandler, so callbacks must be set before a, f or g
 * run. signInSession must be assigned before a starts sign-in. The scopes are read from the client
 * settings when the object is built.
 */
package api.internal;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;

import java.util.Set;

import concurrent.ApiHandler;
import signin.SessionFactories;
import signin.SessionFactory;
import signin.SignInSession;

public final class SignInClient extends com.google.android.gms.signin.internal.c_2
        implements com.google.android.gms.common.api.d_2.a_2, com.google.android.gms.common.api.d_2.b_2 {
    public ClientToken callbacks;
    public final SessionFactory clock;

    public final Handler handler;

    public static final SessionFactory defaultClock = SessionFactories.DEFAULT;

    public final Context context;

    public SignInSession signInSession;

    public final Set scopes;

    @Override

    public final void a() {
        // Passes this object as the session's sign-in target.
        signInSession.signIn(this);
    }

    @Override

    public final void f(int cause) {
        ApiConnectionHandler connectionHandler = (ApiConnectionHandler) callbacks;
        // Finds this handler's connection in the manager's clients map by its ApiKey. If no
        // connection is registered, the suspension is ignored.
        ApiClientConnection apiClientConnection = (ApiClientConnection) connectionHandler.manager.clients.get(connectionHandler.apiKey);
        if (apiClientConnection != null) {
            // A connection still waiting for sign-in fails with a fixed ConnectionResult code.
            // Otherwise the suspension cause is forwarded unchanged.
            if (apiClientConnection.awaitingSignIn) {
                apiClientConnection.failConnection(new ConnectionResult(17));
            } else {
                apiClientConnection.f(cause);
            }
        }
    }

    /**
     * Connection failures skip the lookup and go straight to the handler's sign-in failure path.
     */
    @Override

    public final void g(@NonNull final ConnectionResult connectionResult) {
        ((ApiConnectionHandler) callbacks).onSignInFailure(connectionResult);
    }

    public final com.google.android.gms.common.internal.d_2 clientSettings;

    public SignInClient(final Context context, final ApiHandler handler, @NonNull final com.google.android.gms.common.internal.d_2 clientSettings) {
        this.context = context;
        this.handler = handler;
        this.clientSettings = clientSettings;
        this.scopes = clientSettings.b;
        this.clock = SignInClient.defaultClock;
    }
}
