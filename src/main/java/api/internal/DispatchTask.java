/*
 * Runnable that chooses one of three actions by its kind and casts the untyped payload to match.
 * The payload type must agree with the kind: a Runnable for kind 1, a SignInClient for kind 0, and
 * a ServiceClient otherwise. A mismatch fails with ClassCastException when run.
 */
package api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;

import service.RemoteService;
import service.ServiceClient;

public final class DispatchTask implements Runnable {
    public final Object payload;

    public final int kind;

    // kind 0 reports a failed sign-in, kind 1 runs the wrapped runnable at default priority,
    // any other kind sends the storage consent settings to the service.
    @Override
    public final void run() {
        final int i = this.kind;
        final Object status = this.payload;
        switch (i) {
            case 1: {
                // Priority 0 is the platform's default thread priority. It resets any priority
                // inherited from the worker thread before the wrapped task runs.
                android.os.Process.setThreadPriority(0);
                ((Runnable) status).run();
                break;
            }
            case 0: {
                final SignInClient signInClient = (SignInClient) status;
                final ClientToken callbacks = signInClient.callbacks;
                // Kind 0 does not carry the failure reason, so a fixed ConnectionResult code is
                // reported to the sign-in client's callbacks.
                final ConnectionResult connectionResult = new ConnectionResult(4);
                ((ApiConnectionHandler) callbacks).onSignInFailure(connectionResult);
                break;
            }
            default: {
                final ServiceClient value = (ServiceClient) status;
                final RemoteService service = value.service;
                // With no bound service nothing is sent, and afterServiceCall is skipped.
                if (service == null) {
                    value.logger().error.log("Failed to send storage consent settings to service");
                    return;
                }
                try {
                    service.setStorageConsent(value.buildRequest(false));
                    // Runs only after setStorageConsent returns normally. If a RemoteException is
                    // thrown, the error is logged and this follow-up is skipped.
                    value.afterServiceCall();
                } catch (final RemoteException ex) {
                    value.logger().error.logWith(ex, "Failed to send storage consent settings to the service");
                }
            }
        }
    }

    public DispatchTask(final Runnable runnable) {
        this.kind = 1;
        this.payload = runnable;
    }

    public DispatchTask(final int kind, final Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

}
