/*
 * Looks up a Backend by its name.
 */
package transport.backend;

public interface BackendProvider {
    Backend get(String name);
}
