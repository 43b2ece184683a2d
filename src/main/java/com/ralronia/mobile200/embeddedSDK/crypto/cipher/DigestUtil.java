package com.ralronia.mobile200.embeddedSDK.crypto.cipher;

import i.a.a.f_2;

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
		i.a.a.d_2 dig = new i.a.a.h.c_2();
		
		dig.a(input, 0, input.length);
		
		byte[] out = new byte[20];
		dig.a(out, 0);
		
		return out;
	}
	
	private static byte[] hmacSha1(byte[] key, byte[] input){
		i.a.a.k.a_2 cKey = new i.a.a.k.a_2(key);
		f_2 mac = new i.a.a.j.a_2(new i.a.a.h.c_2());
		mac.a(cKey);
		mac.a(input, 0, input.length);
		
		byte[] out = new byte[20];
		mac.a(out, 0);
		
		return out;
	}
}
