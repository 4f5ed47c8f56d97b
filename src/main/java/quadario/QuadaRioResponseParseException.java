package quadario;

import awserror.ServiceErrorException;

/**
 * This exception is thrown when we fail to parse an error response from the server
 **/
public class QuadaRioResponseParseException extends ServiceErrorException {
  /**
   * The cause is kept so the underlying parse failure stays in the stack trace.
   */
  public QuadaRioResponseParseException(Exception cause) {
    super("Failed to parse response as 'quadaRio1_1' error", cause);
  }
}
