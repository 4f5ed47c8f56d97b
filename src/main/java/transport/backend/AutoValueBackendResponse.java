/*
 * Value class for BackendResponse: a non-null status plus the wait before the next request, with
 * equality and hash over both.
 */
package transport.backend;

public final class AutoValueBackendResponse extends BackendResponse {
  public final BackendResponse.Status status;
  public final long nextRequestWaitMillis;

  public AutoValueBackendResponse(BackendResponse.Status status, long nextRequestWaitMillis) {
    // A null status is rejected here, so equals, hashCode and toString can use it without checks.
    if (status == null) {
      throw new NullPointerException("Null status");
    } else {
      this.status = status;
      this.nextRequestWaitMillis = nextRequestWaitMillis;
    }
  }

  @Override
  public final BackendResponse.Status getStatus() {
    return this.status;
  }

  @Override
  public final long getNextRequestWaitMillis() {
    return this.nextRequestWaitMillis;
  }

  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (!(o instanceof BackendResponse)) {
      return false;
    } else {
      BackendResponse that = (BackendResponse)o;
      // Any BackendResponse with the same status and wait counts as equal, whatever its class.
      return this.status.equals(that.getStatus()) && this.nextRequestWaitMillis == that.getNextRequestWaitMillis();
    }
  }

  @Override
  public final int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.status.hashCode();
    h *= 1000003;
    long next = this.nextRequestWaitMillis;
    // Folds the 64-bit wait into 32 bits by XOR of its high and low halves, as Long.hashCode does;
    // a wait of 1 contributes 1.
    h ^= (int)(next >>> 32 ^ next);
    return h;
  }

  @Override
  public final String toString() {
    return "BackendResponse{status=" + this.status + ", nextRequestWaitMillis=" + this.nextRequestWaitMillis + "}";
  }
}
