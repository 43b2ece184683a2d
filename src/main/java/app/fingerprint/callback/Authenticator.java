/*
 * Fingerprint contract: check availability, start with a callback, and cancel a running attempt.
 */
package app.fingerprint.callback;

import app.fingerprint.exception.FingerprintException;

public interface Authenticator {
  boolean isAvailable();

  boolean authenticate(FingerprintCallback callback) throws FingerprintException;

  boolean hasSamsungFingerprint();

  void cancel();
}
