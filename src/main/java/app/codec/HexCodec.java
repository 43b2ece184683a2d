/*
 * Converts each byte to two lowercase hex characters and decodes pairs of hex digits in either
 * case, skipping whitespace before each digit. The constructor fills decodeTable from alphabet and
 * copies the lowercase values to the uppercase letters.
 */
package app.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hex implementation.
 *
 *
 */
public class HexCodec implements Codec {
    /**
     * A character's position is the 4-bit value it stands for.
     */
    protected final byte[] alphabet = new byte[] {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
    protected final byte[] decodeTable = new byte[128];

    public HexCodec() {
        initDecodeTable();
    }

    private boolean isWhitespace(char c) {
        return c == '\n' || c == '\r' || c == '\t' || c == ' ';
    }

    @Override
    public int decode(String input, OutputStream output) throws IOException {
        int end = input.length();
        while (end > 0 && isWhitespace(input.charAt(end - 1))) {
            end--;
        }
        int t = 0;
        // Each pass reads a high digit and then a low digit, and the for loop's i++ steps past the
        // low one. Example "4a 0F": '4','a' give 74, the space is skipped, '0','F' give 15, and 2
        // is returned.
        for(int i = 0; i < end; i++) {
            //leading whitespace
            while(i < end && isWhitespace(input.charAt(i))) i++;
            int top = this.decodeTable[input.charAt(i++)];
            //more leading whitespace
            while(i < end && isWhitespace(input.charAt(i))) i++;
            int bottom = this.decodeTable[input.charAt(i)];

            // Puts top in the high four bits and bottom in the low four.
            output.write((top << 4) | bottom);
            t++;
        }
        return t;
    }

    @Override
    public int encode(byte[] data, int offset, int length, OutputStream writer) throws IOException {
        for(int i = offset; i < offset+length; i++) {
            int byt = data[i] & 0xFF;
            writer.write(alphabet[byt >>> 4]);
            writer.write(alphabet[byt & 0x0F]);
        }
        // Two characters are written for each input byte.
        return length*2;
    }

    /**
     * After the loop, 'A' to 'F' get the same values as 'a' to 'f', so decoding accepts either
     * case.
     */
    protected void initDecodeTable() {
        for (int i = 0; i < alphabet.length; ++i) {
            this.decodeTable[this.alphabet[i]] = (byte) i;
        }
        //add support for uppercase as well
        this.decodeTable['A'] = this.decodeTable['a'];
        this.decodeTable['B'] = this.decodeTable['b'];
        this.decodeTable['C'] = this.decodeTable['c'];
        this.decodeTable['D'] = this.decodeTable['d'];
        this.decodeTable['E'] = this.decodeTable['e'];
        this.decodeTable['F'] = this.decodeTable['f'];
    }

    @Override
    public int decodeBytes(byte[] input, int offset, int length, OutputStream output) throws IOException {
        int end = offset + length;
        while (end > offset && isWhitespace((char) input[end-1])) {
            end--;
        }
        int t = 0;
        // Same pairing as decode, applied to input from offset up to the trimmed end.
        for(int i = offset; i < end; i++) {
            //leading whitespace
            while(i < end && isWhitespace((char)input[i])) i++;
            int top = this.decodeTable[input[i++]];
            //more leading whitespace
            while(i < end && isWhitespace((char)input[i])) i++;
            int bottom = this.decodeTable[input[i]];

            output.write((top << 4) | bottom);
            t++;
        }
        return t;
    }
}
