/*
 * Abstract request: a batch of events plus extra bytes, implemented by AutoValueBackendRequest.
 */
package transport.backend;

import ff.n_2;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class BackendRequest {
    public abstract Iterable<n_2> getEvents();

    public abstract byte[] getExtras();
}
