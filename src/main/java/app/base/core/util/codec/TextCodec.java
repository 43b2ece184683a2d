/*
 * Static helpers that send byte-to-text conversion through Base64Util, so callers need not use it
 * directly.
 */
package app.base.core.util.codec;

import com.ralronia.mobile200.embeddedSDK.crypto.cipher.Base64Util;

/**
 * Text form of stored bytes: Base64, through the in-tree Base64Util.
 */
public class TextCodec {

    public static String encode(byte[] input) {
        return Base64Util.encodeString(input);
    }

    public static String decode(byte[] input) {
        return Base64Util.decodeString(input);
    }
}
