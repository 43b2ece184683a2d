/*
 * Combines AesEcbCipher with Base64 so that encrypted data travels as a string; a new cipher is
 * built from the stored key for every call.
 */
package d.b.a.c.crypto;

import app.codec.bytes.ImmutableBytes;

public class CipherHelper {
    private ImmutableBytes key = null;

    public CipherHelper(byte[] key) {
        this.key = new ImmutableBytes(key);
    }

    public String encrypt(String input) throws Exception {
        AesEcbCipher aesCipher = new AesEcbCipher(this.key.getBytes());
        return Base64Util.encodeToString(aesCipher.encrypt(input));
    }

    public String decrypt(String str) throws Exception {
        byte[] bytes = Base64Util.decode(str.getBytes());
        AesEcbCipher aesCipher = new AesEcbCipher(this.key.getBytes());
        // Returns null when the decoded bytes are not a multiple of 16.
        return aesCipher.decryptToString(bytes);
    }
}
