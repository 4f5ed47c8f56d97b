package imagecache;

import java.io.IOException;

/**
 * An {@link IOException} whose message carries an HTTP status code.
 */
public final class HttpStatusException extends IOException {

  private static final long serialVersionUID = 1L;

  public HttpStatusException(final String message,final int statusCode,final IOException cause)
  {
      // Status is only in the message text, e.g. "Not found, status code: 404".
      super(message + ", status code: " + statusCode, cause);
  }
}
