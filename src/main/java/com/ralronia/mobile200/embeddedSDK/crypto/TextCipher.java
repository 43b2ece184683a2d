/*
 * Converts strings both ways by encryption and by Base64; encrypt and decrypt declare no checked
 * exception.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

interface TextCipher {
    String encodeText(String str) throws CodecException;

    String decryptText(String str);

    String decodeText(String str) throws CodecException;

    String encryptText(String str);
}
