package com.ralronia.mobile200.embeddedSDK.crypto.cipher;

import android.util.Log;

public class StringCipher {
	private i.a.a.k.a_2 cipher = null;
	
	public StringCipher(byte[] key){
		cipher = new i.a.a.k.a_2(key);
	}
	
	public String encrypt(String text){
		BlockCipher blockCipher = new BlockCipher(cipher.a());
		return Base64Util.encodeString(blockCipher.encryptText(text));
	}
	
	public String decrypt(String input){
		Log.d("embeddedSDK", "");
		
		BlockCipher blockCipher = new BlockCipher(cipher.a());
		return blockCipher.decryptText(Base64Util.decode(input.getBytes()));
	}
}
