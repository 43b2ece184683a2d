/*
 * Encodes a byte range, or decodes a String or a byte range, writing the result to a stream and
 * returning a count.
 */
package app.codec;

import java.io.IOException;
import java.io.OutputStream;

public interface Codec {
    public int encode(byte[] data, int offset, int length, OutputStream writer) throws IOException;

    public int decode(String data, OutputStream writer) throws IOException;

    public int decodeBytes(byte[] data, int offset, int length, OutputStream writer) throws IOException;
}
