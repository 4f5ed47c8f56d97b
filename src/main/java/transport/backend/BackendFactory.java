/*
 * Builds a Backend for the given TransportContext.
 */
package transport.backend;

public interface BackendFactory {
    Backend create(TransportContext transportContext);
}
