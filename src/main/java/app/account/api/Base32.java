/*
 * Turns Base32 text into bytes by collecting five bits per character and emitting one byte each
 * time eight or more bits are held.
 */
package app.account.api;

import java.io.ByteArrayOutputStream;

/**
 * RFC 4648 Base32 decoding of OTP secrets.
 */
public class Base32 {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * Decodes the text, ignoring case and trailing padding.
     *
     * @param text the Base32 text.
     * @return the decoded bytes.
     * @throws IllegalArgumentException when a character is not in the alphabet.
     */
    public static byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        // Only trailing "=" is removed, so an "=" anywhere else is not in ALPHABET and throws.
        for (char c : text.toUpperCase().replaceAll("=+$", "").toCharArray()) {
            int value = ALPHABET.indexOf(c);
            if (value < 0) {
                throw new IllegalArgumentException("Invalid Base32 character: " + c);
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                // write keeps only the low eight bits, so older bits left in buffer are ignored:
                // "MY" gives 12, then 408 with ten bits, which emits 408>>2 = 102.
                out.write(buffer >> bits);
            }
        }
        // Any fewer than eight leftover bits are dropped.
        return out.toByteArray();
    }
}
