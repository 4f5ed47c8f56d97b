package api.internal;

/**
 * Holds no listener reference, so comparing with another holder and hashing throw.
 * @param <L>
 */
public final class ListenerHolder<L> {

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof ListenerHolder) {
            // Any comparison with another holder throws a NullPointerException instead of
            // returning.
            throw null;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        System.identityHashCode(null);
        // Hashing never returns a value; it always throws.
        throw null;
    }

}
