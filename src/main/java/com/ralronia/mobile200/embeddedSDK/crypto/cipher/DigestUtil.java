/*
 * Hashes bytes with SHA-1 or computes an HMAC-SHA1 under a given key, both through BouncyCastle.
 * Every call builds its own digest object, so calls share no state.
 */
package com.ralronia.mobile200.embeddedSDK.crypto.cipher;

import org.bouncycastle.crypto.Mac;

/**
 * Digest and HMAC helpers, each producing a 20-byte result.
 *
 */
public class DigestUtil {
	public static byte[] digest(byte[] input){
		return sha1(input);
	}
	
	public static byte[] hmacDigest(byte[] key, byte[] input){
		return hmacSha1(key, input);
	}
	
	private static byte[] sha1(byte[] input){
		org.bouncycastle.crypto.Digest dig = new org.bouncycastle.crypto.digests.SHA1Digest();
		
		dig.update(input, 0, input.length);
		
		// SHA-1 output is always 20 bytes, so this buffer fits doFinal exactly.
		byte[] out = new byte[20];
		dig.doFinal(out, 0);
		
		return out;
	}
	
	private static byte[] hmacSha1(byte[] key, byte[] input){
		org.bouncycastle.crypto.params.KeyParameter cKey = new org.bouncycastle.crypto.params.KeyParameter(key);
		Mac mac = new org.bouncycastle.crypto.macs.HMac(new org.bouncycastle.crypto.digests.SHA1Digest());
		mac.init(cKey);
		mac.update(input, 0, input.length);
		
		// HMAC-SHA1 output has the SHA-1 size of 20 bytes.
		byte[] out = new byte[20];
		mac.doFinal(out, 0);
		
		return out;
	}
}
