package app.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Thin Hex encoding functionality.
 *
 */
public class Hex {
    /**
     * One shared HexCodec. Its only state is the tables it fills in its constructor.
     */
    private static final Codec codec = new HexCodec();

    /**
     * Decode a hex string.
     * @param input hex string
     * @return decoded bytes as byte array
     */
    public static byte[] decode(String input) {
        // A null string returns null instead of throwing.
        if(input == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            codec.decode(input, out);
        } catch(IOException ex) {
            // IOException is rethrown unchecked. ByteArrayOutputStream itself does not throw it.
            throw new RuntimeException("exception decoding Hex string: "+ex);
        }
        return out.toByteArray();
    }

    public static byte[] decode(byte[] input) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            codec.decodeBytes(input, 0, input.length, out);
        } catch(IOException ex) {
            throw new RuntimeException("exception decoding Hex string: "+ex);
        }
        return out.toByteArray();
    }

    /**
     * Translate an array of bytes (8-bits, 0-255) into hex characters.
     * @param input array of bytes
     * @return hex characters as byte array
     */
    public static byte[] encode(byte[] input, int inputOffset, int inputLength) {
        // Two lowercase hex characters per input byte. Example: {0x0A, 0xFF} gives "0aff".
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            codec.encode(input, inputOffset, inputLength, out);
        } catch(IOException ex) {
            throw new RuntimeException("exception encoding Hex string: "+ex);
        }
        return out.toByteArray();
    }

    public static byte[] encode(byte[] input) {
        return encode(input, 0, input.length);
    }
}
