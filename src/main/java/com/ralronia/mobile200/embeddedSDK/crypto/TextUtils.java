/*
 * Provides a session id built from the clock and a checksum, and a tokenizer that keeps empty
 * tokens.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

import com.ralronia.mobile200.embeddedSDK.crypto.hash.ChecksumUtil;

import java.util.Vector;

public class TextUtils {
    public static String generateSessionId() {
        String result;
        try {
            String timestamp = Long.valueOf(System.currentTimeMillis()).toString();
            // Current millisecond times are already longer than 6 digits, so the padding does not
            // change them.
            while (timestamp.length() < 6) {
                timestamp = timestamp + "0";
            }
            String checksum = ChecksumUtil.computeChecksum(timestamp);
            while (checksum.length() < 8) {
                checksum = checksum + "0";
            }
            // The checksum is padded to at least 8 characters and its first two are dropped, so
            // the id has at least 6.
            result = checksum.substring(2);
        } catch (Exception e) {
            throw sneakyThrow(new Exception("ERRO BRTSMAU GSR"));
        }
        return result;
    }

    // Splits on a single-character separator, keeping empty tokens.
    public static Vector<String> splitTokens(String text, String separator) {
        // The text advances one character past each match, so only single-character separators
        // split correctly. For example, "a::b" gives a, empty, b; ":a" gives empty, a; and "a:"
        // gives a, empty.
        int start = text.indexOf(separator);
        Vector<String> tokens = new Vector<>();
        while (start == 0) {
            tokens.addElement("");
            text = text.substring(start + 1);
            start = text.indexOf(separator);
        }
        while (start > 0) {
            String token = text.substring(0, start);
            tokens.addElement(token);
            text = text.substring(start + 1);
            start = text.indexOf(separator);
            while (start == 0) {
                tokens.addElement("");
                text = text.substring(start + 1);
                start = text.indexOf(separator);
            }
        }
        // The remainder is always added, so the result is never empty; "" gives one empty token.
        tokens.addElement(text.substring(0));
        return tokens;
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Rethrows the original throwable unchanged.
        throw (T) thrown;
    }
}
