/*
 * Computes the 20-byte SHA-1 digest of a whole byte array with Bouncy Castle, using a new digest
 * object per call so that calls share no state.
 */
package d.b.a.c.crypto;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;

public class Sha1Util {

	public static byte[] sha1(byte[] inputBytes) {
        return digest(inputBytes);
    }

	private static byte[] digest(byte[] bytes) {
        Digest digest = new SHA1Digest();
        digest.update(bytes, 0, bytes.length);
        byte[] out = new byte[20];
        digest.doFinal(out, 0);

        return out;
    }
}
