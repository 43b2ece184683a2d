/*
 * Checked, so callers of Authenticator.authenticate must catch or declare it.
 */
package app.fingerprint.exception;

/**
 * Thrown when fingerprint authentication cannot be started; the message is the error code.
 */
public class FingerprintException extends Exception {

  public FingerprintException(String message) {
    super(message);
  }
}
