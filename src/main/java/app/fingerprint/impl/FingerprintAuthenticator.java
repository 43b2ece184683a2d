/*
 * Starts fingerprint authentication through the platform FingerprintManager, or through the
 * Samsung Pass SDK when the platform path is not usable, and reports the outcome to a
 * FingerprintCallback. authenticate keeps the callback, calls onAuthStarted, then starts exactly
 * one path. The platform path first loads or generates a keystore key under the configured alias,
 * initializes an encrypting cipher with it, and authenticates with that cipher and the shared
 * cancellationSignal, which cancel() cancels. Platform results arrive through WeakAuthCallback and
 * Samsung results through identifyListener. Both forward to the callback and swallow any exception
 * it throws.
 */
package app.fingerprint.impl;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.core.content.ContextCompat;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import app.fingerprint.CryptoResourceIds;
import app.fingerprint.ResourceIds;
import app.fingerprint.callback.Authenticator;
import app.fingerprint.callback.FingerprintCallback;
import app.fingerprint.exception.FingerprintException;

/**
 * Fingerprint abstraction layer.
 */
public class FingerprintAuthenticator implements Authenticator {

  private final String keyAlias;
  /**
   * This single string is used both as the KeyStore type and as the KeyGenerator provider, so both
   * calls must accept it.
   */
  private final String keystoreType;
  /**
   * Reassigned by both generateKey and initCipher; initCipher reads keys from whichever instance
   * was assigned last, which is loaded in either case.
   */
  private KeyStore keyStore;
  private Cipher cipher;
  private Context context;
  private CancellationSignal cancellationSignal;
  /**
   * Set on every authenticate call and read by identifyListener only when a Samsung event arrives,
   * so a later authenticate call redirects those events. The platform path instead captures it
   * weakly at start.
   */
  private FingerprintCallback callback;
  /**
   * Maps a Samsung event status to a callback method. For example, 0 calls onSuccess, 8 calls
   * onLockout, 16 calls onError(16, "555"), and any other value, such as 4, calls onFailure.
   */
  private SpassFingerprint.IdentifyListener identifyListener =
      new SpassFingerprint.IdentifyListener() {
        @Override
        public void onFinished(int eventStatus) {
          try {
            if (callback != null) {
              switch (eventStatus) {
                case 0:
                  {
                    callback.onSuccess();
                    break;
                  }
                case 8:
                  {
                    callback.onLockout();
                    break;
                  }
                case 16:
                  {
                    callback.onError(16, "555");
                    break;
                  }
                default:
                  {
                    callback.onFailure();
                    break;
                  }
              }
            }
          } catch (Exception e) {
            // Do nothing
          }
        }

        // Only onFinished reports anything; these three lifecycle notifications are ignored.
        @Override
        public void onReady() {
          // Do nothing
        }

        @Override
        public void onStarted() {
          // Do nothing
        }

        @Override
        public void onCompleted() {
          // Do nothing
        }
      };

  /**
   * Both strings are resolved here, so construction fails if either resource is missing.
   */
  public FingerprintAuthenticator(Context c) {
    context = c;
    // A signal cannot be un-cancelled, so after cancel() the next platform authentication on this
    // instance takes a new one.
    cancellationSignal = new CancellationSignal();
    keyAlias = context.getString(ResourceIds.watchguard_fingerprint_key);
    keystoreType = context.getString(CryptoResourceIds.providerId);
  }

  @TargetApi(Build.VERSION_CODES.M)
  private void generateKey() throws FingerprintKeyException {
    try {
      keyStore = KeyStore.getInstance(keystoreType);
      // Key generator for the configured key store provider
      KeyGenerator keyGenerator =
          KeyGenerator.getInstance(
              context.getString(CryptoResourceIds.algorithmId), keystoreType);

      // Create a new Key for the key store to eventually initialize the cipher object
      keyStore.load(null);
      keyGenerator.init(
          new KeyGenParameterSpec.Builder(
                  keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
              .setBlockModes(context.getString(CryptoResourceIds.blockModeId))
              .setUserAuthenticationRequired(true)
              .setEncryptionPaddings(context.getString(CryptoResourceIds.paddingId))
              .build());

      keyGenerator.generateKey();
    } catch (KeyStoreException
        | NoSuchAlgorithmException
        | NoSuchProviderException
        | InvalidAlgorithmParameterException
        | CertificateException
        | IOException exc) {
      exc.printStackTrace();
      // Every checked failure here reaches initCipher wrapped in this exception, and initCipher
      // reports it as "554".
      throw new FingerprintKeyException(exc);
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  private void initCipher() throws FingerprintException {
    SecretKey key;
    try {
      // Initialize the cipher object for encryption from the configured transformation
      cipher =
          Cipher.getInstance(
              context.getString(CryptoResourceIds.algorithmId)
                  + "/"
                  + context.getString(CryptoResourceIds.blockModeId)
                  + "/"
                  + context.getString(CryptoResourceIds.paddingId));

      keyStore = KeyStore.getInstance(keystoreType);
      keyStore.load(null);
      // getKey returns null when nothing is stored under the alias, which the next check handles.
      key = (SecretKey) keyStore.getKey(keyAlias, null);

      if (key == null) {
        generateKey();
        key = (SecretKey) keyStore.getKey(keyAlias, null);
      }

      // Try to init the cipher, if it fails, a new key will be generated
      try {
        // InvalidKeyException includes KeyPermanentlyInvalidatedException. Only one regeneration
        // is attempted; a second failure reaches the outer catch and becomes "554".
        cipher.init(Cipher.ENCRYPT_MODE, key);
      } catch (InvalidKeyException e) {
        generateKey();
        key = (SecretKey) keyStore.getKey(keyAlias, null);
        cipher.init(Cipher.ENCRYPT_MODE, key);
      }

    } catch (InvalidKeyException
        | UnrecoverableKeyException
        | FingerprintKeyException
        | KeyStoreException
        | IOException
        | CertificateException ke) {
      // Key and keystore failures map to "554", and an unavailable algorithm or padding maps to
      // "553".
      throw new FingerprintException("554");
    } catch (NoSuchPaddingException | NoSuchAlgorithmException e) {
      throw new FingerprintException("553");
    }
  }

  /**
   * Validate that we have all the prerequisites required to use the fingerprint api.
   *
   * <p>- Fingerprint reader hardware is available - At least one finger is already registered -
   * Permission to use fingerprint is given - Lock screen is secured and ready to use
   *
   * @return true if we can use the Fingerprint Sensor for the fingerprint API.
   */
  private boolean canUseFingerprint() {
    // The result is false below API 23, when either service is missing, when any of the four
    // conditions fails, or when any exception is thrown.
    boolean ret = false;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      try {
        KeyguardManager keyguardManager =
            (KeyguardManager)
                context.getSystemService(context.getString(ResourceIds.keyguard_service));
        FingerprintManager fingerPrintMgr =
            (FingerprintManager)
                context.getSystemService(context.getString(ResourceIds.fingerprint_service));

        if (fingerPrintMgr != null && keyguardManager != null) {
          boolean permissionGranted =
              ContextCompat.checkSelfPermission(
                      context, context.getString(ResourceIds.permission_use_fingerprint))
                  == PackageManager.PERMISSION_GRANTED;
          boolean isSensorAvailable = fingerPrintMgr.isHardwareDetected();
          boolean isFingerRegistered = fingerPrintMgr.hasEnrolledFingerprints();
          boolean isLockScreenReady = keyguardManager.isKeyguardSecure();
          ret =
              isSensorAvailable && permissionGranted && isFingerRegistered && isLockScreenReady;
        }
      } catch (Exception e) {
        // Ignore
      }
    }

    return ret;
  }

  /**
   * @return true if authentication was started, false if the fingerprint permission is not
   *     granted.
   * @throws FingerprintException could not initialize the cipher.
   */
  private boolean authenticateWithFingerprint() throws FingerprintException {
    // initCipher runs before the permission check, so a key or cipher failure throws even when
    // permission is missing. When permission is missing, the method returns false without starting
    // anything.
    boolean ret = false;

    FingerprintManager fingerPrintMgr =
        (FingerprintManager)
            context.getSystemService(context.getString(ResourceIds.fingerprint_service));
    initCipher();

    FingerprintManager.CryptoObject fCryptoObj = new FingerprintManager.CryptoObject(cipher);
    ret =
        ContextCompat.checkSelfPermission(
                context, context.getString(ResourceIds.permission_use_fingerprint))
            == PackageManager.PERMISSION_GRANTED;
    if (ret) {
      // A signal left canceled by an earlier cancel() is replaced here; otherwise the platform
      // would not start authentication on it.
      if (cancellationSignal.isCanceled()) {
        cancellationSignal = new CancellationSignal();
      }
      // Flags are 0, and a null handler delivers results on the main looper. The callback is held
      // only weakly by WeakAuthCallback.
      fingerPrintMgr.authenticate(
          fCryptoObj, cancellationSignal, 0, new WeakAuthCallback(callback), null);
    }
    return ret;
  }

  /**
   * Returns false when the Samsung fingerprint feature is not enabled. SDK-unsupported failures
   * become a FingerprintException with "555", and a true result means the SDK's own identify
   * dialog was started.
   */
  private boolean startSamsungIdentify() throws FingerprintException {
    Spass spass = new Spass();
    try {
      spass.initialize(context);
      boolean isFingerprintAvailable = spass.isFeatureEnabled(0);
      if (isFingerprintAvailable) {
        SpassFingerprint spassFingerprint = new SpassFingerprint(context);
        spassFingerprint.startIdentifyWithDialog(context, identifyListener, false);
        return true;
      }

      return false;
    } catch (SsdkUnsupportedException | UnsupportedOperationException e) {
      throw new FingerprintException("555");
    }
  }

  @Override
  public boolean isAvailable() {
    // Tries the platform prerequisites first and checks the Samsung SDK only when they fail.
    boolean ret = canUseFingerprint();

    if (!ret) {
      ret = hasSamsungFingerprint();
    }
    return ret;
  }

  /**
   * @return Whether the fingerprint authentication started
   * @throws FingerprintException when there is a problem with starting fingerprint
   */
  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public boolean authenticate(FingerprintCallback callback) throws FingerprintException {
    // onAuthStarted fires before the chosen path starts, so the callback may see a start that is
    // then followed by a false return or an exception. A null callback makes onAuthStarted throw a
    // NullPointerException. If neither path is available, the method returns false without calling
    // the callback.
    this.callback = callback;
    if (canUseFingerprint()) {
      this.callback.onAuthStarted(false, this);
      return authenticateWithFingerprint();
    } else if (hasSamsungFingerprint()) {
      this.callback.onAuthStarted(true, this);
      return startSamsungIdentify();
    }
    return false;
  }

  @Override
  public boolean hasSamsungFingerprint() {
    // True only on a Samsung device with the feature enabled and at least one registered finger;
    // SDK-unsupported exceptions leave the result false.
    boolean ret = false;

    if (SsdkVendorCheck.isSamsungDevice()) {
      Spass spass = new Spass();
      try {
        spass.initialize(context);
        ret = spass.isFeatureEnabled(0);
        if (ret) {
          SpassFingerprint fingerPrint = new SpassFingerprint(context);
          ret = fingerPrint.hasRegisteredFinger();
        }
      } catch (SsdkUnsupportedException | UnsupportedOperationException e) {
        // Do nothing.
      }
    }

    return ret;
  }

  @Override
  public void cancel() {
    // Cancels only the platform authentication signal; a Samsung identify started by
    // startSamsungIdentify is not affected.
    if (cancellationSignal != null) {
      cancellationSignal.cancel();
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  private static class WeakAuthCallback
      extends android.hardware.fingerprint.FingerprintManager.AuthenticationCallback {
    /**
     * Null when constructed with a null callback, in which case every event is skipped. Once the
     * referent is collected, get() returns null and the resulting exception is swallowed, so
     * events are dropped silently.
     */
    WeakReference<FingerprintCallback> callbackRef;

    public WeakAuthCallback(FingerprintCallback callback) {
      if (callback != null) {
        callbackRef = new WeakReference<>(callback);
      }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
      if (callbackRef != null) {
        try {
          callbackRef.get().onError(errorCode, errString);
        } catch (Exception e) {
          // Ignore
        }
      }
    }

    @Override
    public void onAuthenticationFailed() {
      if (callbackRef != null) {
        try {
          callbackRef.get().onFailure();
        } catch (Exception e) {
          // Ignore
        }
      }
    }

    @Override
    public void onAuthenticationSucceeded(
        android.hardware.fingerprint.FingerprintManager.AuthenticationResult result) {
      if (callbackRef != null) {
        try {
          callbackRef.get().onSuccess();
        } catch (Exception e) {
          // Ignore
        }
      }
    }
  }

  /**
   * A non-static inner class wrapping generateKey failures; initCipher converts it, so it never
   * escapes this class.
   */
  private class FingerprintKeyException extends Exception {

    private FingerprintKeyException(Exception e) {
      super(e);
    }
  }
}
