/*
 * Immutable holder that pairs an API call with an int code and the client it is sent to.
 */
package api.internal;

public final class ClientRequest {
    public final int code;
    public final com.google.android.gms.common.api.c_2 client;
    public final ApiCall call;

    public ClientRequest(final ApiService call, final int code, final com.google.android.gms.common.api.c_2 client) {
        this.call = call;
        this.code = code;
        this.client = client;
    }
}
