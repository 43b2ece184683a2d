/*
 * Converts bytes to Base64 text with '=' padding, and turns Base64 text from a String or a byte
 * range back into bytes written to an OutputStream. The constructor fills decodeTable from
 * alphabet, and both decode paths rely on that table. Decoding trims trailing whitespace, then
 * reads every four-character group before the final one in a loop that skips whitespace between
 * characters. It passes the final four characters to writeGroup, whose padding check decides
 * whether they give one, two or three bytes.
 */
package app.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 implementation.
 */
public class Base64Codec implements Codec {
    /**
     * A character's position here is the 6-bit value it stands for, so 'A' is 0, 'a' is 26 and '/'
     * is 63; initDecodeTable builds the reverse mapping from this order.
     */
    protected final byte[] alphabet = new byte[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/'};
    /**
     * Written by encode to fill out a short last group, and compared by writeGroup to tell how
     * many bytes that group holds.
     */
    protected byte padding = '=';
    /**
     * Indexed by character code 0-127; codes that are not in alphabet keep the value 0.
     */
    protected final byte[] decodeTable = new byte[128];

    public Base64Codec() {
        initDecodeTable();
    }

    /**
     * Decodes the final four characters. '=' in the third place means one byte and '=' only in the
     * fourth means two; otherwise all three bytes are written. OutputStream.write keeps only the
     * low 8 bits, so bits shifted above bit 7 drop out. Example "TQ==": T=19 and Q=16 give 19<<2 |
     * 16>>4 = 76 | 1 = 77, so one byte is written and 1 is returned.
     */
    private int writeGroup(OutputStream writer, char c0, char c1, char c2, char c3) throws IOException {
        if (c2 == padding) {
            int group = decodeTable[c0] << 2 | decodeTable[c1] >> 4;
            writer.write(group);
            return 1;
        } else if (c3 == padding) {
            int group = decodeTable[c0] << 2 | decodeTable[c1] >> 4;
            int group2 = decodeTable[c1] << 4 | decodeTable[c2] >> 2;
            writer.write(group);
            writer.write(group2);
            return 2;
        } else {
            int group = decodeTable[c0] << 2 | decodeTable[c1] >> 4;
            int group2 = decodeTable[c1] << 4 | decodeTable[c2] >> 2;
            int group3 = decodeTable[c2] << 6 | decodeTable[c3];
            writer.write(group);
            writer.write(group2);
            writer.write(group3);
            return 3;
        }
    }

    /**
     * Returns the first index at or after start that is not whitespace, or length if none is left;
     * the scan stops at the given bound, not at the end of the string.
     */
    private int skipWhitespace(String input, int start, int length) {
        while (start < length && isWhitespace(input.charAt(start))) {
            start++;
        }
        return start;
    }

    private int skipWhitespace(byte[] input, int start, int length) {
        while (start < length && isWhitespace((char) input[start])) {
            start++;
        }
        return start;
    }

    private boolean isWhitespace(char c) {
        return c == '\n' || c == '\r' || c == '\t' || c == ' ';
    }

    /**
     * Returns the number of bytes written. The final four characters are taken by position, so
     * whitespace inside them is not skipped. Example "TWFu TQ==": end=9 and last=5, the loop
     * decodes "TWFu" to "Man" and steps over the space to 5, and writeGroup adds "M", which gives
     * 4.
     */
    @Override
    public int decode(String input, OutputStream output) throws IOException {
        // Trailing whitespace is trimmed first so that end-4 points at the real final group.
        int end = input.length();
        while (end > 0 && isWhitespace(input.charAt(end - 1))) {
            end--;
        }
        // last is where the final group starts; the loop handles only the groups before it.
        int last = end - 4;
        int i = skipWhitespace(input, 0, last);
        int t = 0;
        while (i < last) {
            int n0 = this.decodeTable[input.charAt(i)];
            i = skipWhitespace(input, i + 1, last);
            int n1 = this.decodeTable[input.charAt(i)];
            i = skipWhitespace(input, i + 1, last);
            int n2 = this.decodeTable[input.charAt(i)];
            i = skipWhitespace(input, i + 1, last);
            int n3 = this.decodeTable[input.charAt(i)];
            // Each write keeps the low 8 bits, so for example n1<<4 keeps only n1's lower four
            // bits in the high half of the byte.
            output.write(n0 << 2 | n1 >> 4);
            output.write(n1 << 4 | n2 >> 2);
            output.write(n2 << 6 | n3);
            t += 3;
            i = skipWhitespace(input, i + 1, last);
        }
        t += writeGroup(output, input.charAt(last), input.charAt(end - 3),
                input.charAt(end - 2), input.charAt(end - 1));
        return t;
    }

    /**
     * Returns the number of characters written. Each full 3-byte group gives 4 characters, a
     * 2-byte tail gives 3 characters plus '=', and a 1-byte tail gives 2 characters plus "==".
     * Example length 5: remainder 2 and last 3, which gives 4 + 4 = 8.
     */
    @Override
    public int encode(byte[] data, int offset, int length, OutputStream writer) throws IOException {
        int remainder = length % 3;
        // last counts the bytes that make up full 3-byte groups.
        int last = length - remainder;
        int i = offset;
        while (i < offset + last) {
            // & 0xFF turns the signed byte into 0-255, so the shifts below pull in no sign bits.
            int b0 = data[i] & 0xFF;
            int b1 = data[i + 1] & 0xFF;
            int b2 = data[i + 2] & 0xFF;
            writer.write(alphabet[(b0 >>> 2) & 0x3F]);
            writer.write(alphabet[(b0 << 4 | b1 >>> 4) & 0x3F]);
            writer.write(alphabet[(b1 << 2 | b2 >>> 6) & 0x3F]);
            writer.write(alphabet[b2 & 0x3F]);
            i += 3;
        }
        switch (remainder) {
            case 2: {
                int b0 = data[i] & 0xFF;
                int b1 = data[i + 1] & 0xFF;
                writer.write(alphabet[(b0 >>> 2) & 0x3F]);
                writer.write(alphabet[(b0 << 4 | b1 >>> 4) & 0x3F]);
                writer.write(alphabet[(b1 << 2) & 0x3F]);
                writer.write(padding);
                break;
            }
            case 1: {
                int b0 = data[i] & 0xFF;
                writer.write(alphabet[(b0 >>> 2) & 0x3F]);
                writer.write(alphabet[(b0 << 4) & 0x3F]);
                writer.write(padding);
                writer.write(padding);
                break;
            }
            default:
                break;
        }
        return (last / 3 * 4) + (remainder == 0 ? 0 : 4);
    }

    /**
     * Reverses alphabet. All its characters are below 128, so each one is a valid index into
     * decodeTable.
     */
    protected void initDecodeTable() {
        for (int i = 0; i < alphabet.length; ++i) {
            this.decodeTable[this.alphabet[i]] = (byte) i;
        }
    }

    @Override
    public int decodeBytes(byte[] input, int offset, int length, OutputStream output) throws IOException {
        // end is exclusive. As in decode, trailing whitespace is trimmed, here back toward offset.
        int end = length + offset;
        while (end > offset && isWhitespace((char) input[end - 1])) {
            end--;
        }

        // last is counted from the trimmed end, so the final group lies within offset..end.
        int last = end - 4;
        int i = skipWhitespace(input, offset, last);
        int t = 0;
        while (i < last) {
            int n0 = this.decodeTable[input[i]];
            i = skipWhitespace(input, i + 1, last);
            int n1 = this.decodeTable[input[i]];
            i = skipWhitespace(input, i + 1, last);
            int n2 = this.decodeTable[input[i]];
            i = skipWhitespace(input, i + 1, last);
            int n3 = this.decodeTable[input[i]];
            output.write(n0 << 2 | n1 >> 4);
            output.write(n1 << 4 | n2 >> 2);
            output.write(n2 << 6 | n3);
            t += 3;
            i = skipWhitespace(input, i + 1, last);
        }
        t += writeGroup(output, (char) input[last], (char) input[end - 3], (char) input[end - 2], (char) input[end - 1]);

        return t;
    }
}
