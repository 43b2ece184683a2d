/*
 * Keeps one random 32-byte key per name in a private file through BlobFiles, and uses it with
 * CipherHelper to encrypt and decrypt strings. loadKey creates and stores the key on its first
 * use, so encrypt and decrypt calls with the same name share one key.
 */
package app.security;

import android.content.Context;

import d.b.a.c.crypto.CipherHelper;
import d.b.a.c.crypto.Base64Util;
import app.codec.Hex;

import java.security.SecureRandom;

public class SecureBlobStore {

    /**
     * The file name is the hex form of the name's bytes in the default charset, converted to upper
     * case.
     */
    private static String encodeKeyName(String keyName) {
        byte[] qualifiedKeyName = Hex.encode(keyName.getBytes());
        return new String(qualifiedKeyName).toUpperCase();
    }

    public static boolean hasBlob(Context context, String blobName) {
        return BlobFiles.fileExists(context, encodeKeyName(blobName));
    }

    public static byte[] createKey(Context context, String keyName) throws Exception {
        SecureRandom sr = new SecureRandom();
        byte[] key1 = new byte[32];
        sr.nextBytes(key1);

        // The file holds key1 after Base64Util.encode. loadKey applies Base64Util.decode, and the
        // two must stay inverse, or a reload returns different bytes.
        BlobFiles.writeFile(context, encodeKeyName(keyName), Base64Util.encode(key1));
        return key1;
    }

    public static byte[] loadKey(Context context, String keyName) throws Exception {
        byte[] key;

        if(hasBlob(context, keyName)) {
            key = BlobFiles.readFile(context, encodeKeyName(keyName));
            key = Base64Util.decode(key);
        } else {
            // A name without a file gets a new key here, so decrypting under an unused name runs
            // with a key that no earlier ciphertext was made with.
            key = createKey(context, keyName);
        }

        return key;
    }

    public static String encrypt(Context context, String data, String keyName) throws Exception {
        return new CipherHelper(loadKey(context, keyName)).encrypt(data);
    }

    public static String decrypt(Context context, String data, String keyName) throws Exception {
        return new CipherHelper(loadKey(context, keyName)).decrypt(data);
    }
}
