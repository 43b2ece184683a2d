/*
 * Message-less checked exception that the codecs raise when key setup or encoding fails.
 */
package app.sdk.core.data.record.crypto;

public class CryptoException extends Exception {

}
