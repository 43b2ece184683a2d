/*
 * Plain holder of three key arrays fixed at construction, plus one static slot shared by all
 * instances. isValid is the only check, and it looks at lengths, not contents.
 */
package com.ralronia.mobile200.embeddedSDK.session;

import com.ralronia.mobile200.embeddedSDK.crypto.CipherKey;

import java.io.Serializable;

/*
 Keys of an initialized session: the IV, the record key and the auth key
 (separator byte followed by the digest of the auth data).
 */
public class KeyHolder implements CipherKey, Serializable {

    // The device salt that last decrypted a record (see FallbackTextCipher).
    private static byte[] sharedSecret;

    private final byte[] iv;
    private final byte[] key;
    private final byte[] authKey;

    public KeyHolder(byte[] iv, byte[] key, byte[] authKey) {
        // The arrays are kept as passed, not copied, so later changes by the caller show through
        // getIv and getKey.
        this.iv = iv;
        this.key = key;
        this.authKey = authKey;
    }

    /**
     * Static, so there is one value for the whole process, and each call replaces it for every
     * KeyHolder.
     */
    public static void setSharedSecret(byte[] secret) {
        sharedSecret = secret;
    }

    @Override
    public byte[] getIv() {
        return iv;
    }

    @Override
    public byte[] getKey() {
        return key;
    }

    // The record ciphers need a 32-byte key; the IV is one 16-byte block.
    @Override
    public boolean isValid() {
        return iv != null && iv.length == 16 && key != null && key.length == 32 && authKey != null;
    }
}
