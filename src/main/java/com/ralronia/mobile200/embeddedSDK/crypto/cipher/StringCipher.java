/*
 * Encrypts text to Base64 and back using BlockCipher's '*'-padded text methods, building a new
 * BlockCipher from the stored key on every call.
 */
package com.ralronia.mobile200.embeddedSDK.crypto.cipher;

import android.util.Log;

public class StringCipher {
	private org.bouncycastle.crypto.params.KeyParameter key = null;
	
	public StringCipher(byte[] key){
		this.key = new org.bouncycastle.crypto.params.KeyParameter(key);
	}
	
	public String encrypt(String text){
		BlockCipher blockCipher = new BlockCipher(key.getKey());
		return Base64Util.encodeString(blockCipher.encryptText(text));
	}
	
	public String decrypt(String input){
		Log.d("embeddedSDK", "");
		
		BlockCipher blockCipher = new BlockCipher(key.getKey());
		// Returns null if the decoded bytes are not a multiple of 16 long, and throws if the input
		// is not valid Base64.
		return blockCipher.decryptText(Base64Util.decode(input.getBytes()));
	}
}
