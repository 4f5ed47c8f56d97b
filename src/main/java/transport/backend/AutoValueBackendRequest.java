/*
 * Value class for BackendRequest that holds the events and the extra bytes. Its equality and hash
 * depend on the events and on the contents of the byte array.
 */
package transport.backend;

import ff.n_2;

import java.util.Arrays;

public final class AutoValueBackendRequest extends BackendRequest {
  public final Iterable<n_2> events;
  /**
   * Stored as passed, so later changes to the caller's array show through here and in equals and
   * hashCode.
   */
  public final byte[] extras;

  public AutoValueBackendRequest(Iterable<n_2> events, byte[] extras) {
    this.events = events;
    this.extras = extras;
  }

  public AutoValueBackendRequest() {
    throw null;
  }

  @Override
  public final Iterable<n_2> getEvents() {
    return this.events;
  }

  @Override
  public final byte[] getExtras() {
    return this.extras;
  }

  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (!(o instanceof BackendRequest)) {
      return false;
    } else {
      BackendRequest that = (BackendRequest)o;
      // Extras are compared by content, and the field is read directly when the other object is
      // this class; any BackendRequest with equal events and bytes counts as equal.
      return this.events.equals(that.getEvents())
              && Arrays.equals(this.extras, that instanceof AutoValueBackendRequest ? ((AutoValueBackendRequest)that).extras : that.getExtras());
    }
  }

  @Override
  public final int hashCode() {
    // Combines the events hash with the byte array's content hash using the multiplier 1000003, so
    // equal requests hash alike.
    return (this.events.hashCode() ^ 1000003) * 1000003 ^ Arrays.hashCode(this.extras);
  }

  @Override
  public final String toString() {
    return "BackendRequest{events=" + this.events + ", extras=" + Arrays.toString(this.extras) + "}";
  }
}
