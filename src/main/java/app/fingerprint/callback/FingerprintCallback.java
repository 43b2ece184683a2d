/*
 * Receives the outcome events of one fingerprint authentication attempt from either supported
 * fingerprint path.
 */
package app.fingerprint.callback;

import app.fingerprint.impl.FingerprintAuthenticator;

public interface FingerprintCallback {
  void onLockout();

  void onAuthStarted(boolean isSamsung, FingerprintAuthenticator authenticator);

  void onError(int errorCode, CharSequence errString);

  void onSuccess();

  void onFailure();
}
