/*
 * Creates an object from a backend name, an Encoding and a Transformer.
 */
package app.transport;

import ff.u_2;

public interface TransportFactory {
    u_2 create(
            String backendName, Encoding encoding, Transformer transformer);
}
