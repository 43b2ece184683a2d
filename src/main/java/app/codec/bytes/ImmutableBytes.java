/*
 * Wraps a byte range as a KeyParameter and keeps a separate copy of that range that getBytes hands
 * out.
 */
package app.codec.bytes;

import org.bouncycastle.crypto.params.KeyParameter;

public class ImmutableBytes extends KeyParameter {

    /**
     * getBytes returns this array itself, so every caller shares it.
     */
    private byte[] bytes;

    public ImmutableBytes(byte bytes[]) {
        this(bytes, 0, bytes.length);
    }

    public ImmutableBytes(byte source[], int offset, int length) {
        super(source, offset, length);
        //make a copy so it may be treated as immutable
        this.bytes = new byte[length];
        System.arraycopy(source, offset, bytes, 0, length);
    }

    public byte[] getBytes() {
        return bytes;
    }

}
