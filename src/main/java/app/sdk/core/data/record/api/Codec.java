/*
 * Turns text into an encoded form and back; only encoding declares CryptoException.
 */
package app.sdk.core.data.record.api;

import app.sdk.core.data.record.crypto.CryptoException;

public interface Codec {

    String decode(String text);

    String encode(String text) throws CryptoException;

}
