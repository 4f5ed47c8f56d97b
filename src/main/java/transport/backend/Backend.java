/*
 * Encodes a single event and sends a batch request, returning the backend's response.
 */
package transport.backend;

import ff.h_2;
import ff.n_2;

public interface Backend {
    h_2 encode(n_2 log);

    AutoValueBackendResponse send(AutoValueBackendRequest backendRequest);
}
