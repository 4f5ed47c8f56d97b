/*
 * Abstract result of a send: one of four statuses and the wait before the next request.
 */
package transport.backend;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class BackendResponse {

    public enum Status {
        OK,
        TRANSIENT_ERROR,
        FATAL_ERROR,
        INVALID_PAYLOAD
    }

    public abstract Status getStatus();

    public abstract long getNextRequestWaitMillis();

}
