/*
 * Describes a key as raw key bytes, IV bytes and a validity flag.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

public interface CipherKey {
    byte[] getIv();

    byte[] getKey();

    boolean isValid();
}
