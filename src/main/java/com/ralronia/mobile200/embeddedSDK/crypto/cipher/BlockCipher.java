/*
 * Runs AES on each 16-byte block independently under one fixed key, so equal input blocks give
 * equal output blocks and there is no chaining or IV. The byte methods demand block-aligned input,
 * while the text methods pad with '*' on the way in and strip trailing '*' on the way out. So
 * encryptText pairs with decryptText and encryptBytes with decryptBytes.
 */
package com.ralronia.mobile200.embeddedSDK.crypto.cipher;

/**
 * Encrypts and decrypts data in 16-byte blocks with the key given to the
 * constructor. Text is padded with '*' up to a multiple of 16 bytes.
 */
public class BlockCipher {
	private org.bouncycastle.crypto.params.KeyParameter key = null;
	
	public BlockCipher(byte[] key){
		this.key = new org.bouncycastle.crypto.params.KeyParameter(key);
	}
	
	private void processBlock(byte[] in, byte[] out, boolean encryption){
		// A fresh engine is built and initialised for every block, so an instance keeps only the
		// key and holds no cipher state between calls.
		org.bouncycastle.crypto.BlockCipher aes = new org.bouncycastle.crypto.engines.AESEngine();
		
		try {
			aes.init(encryption, key);
		} catch (IllegalArgumentException e) {}
		
		aes.processBlock(in, 0, out, 0);
		aes.reset();
	}
	
	public byte[] encryptText(String text){
		byte[] out;
		
		if(text.getBytes().length == 16){
			out = new byte[16];
			processBlock(text.getBytes(), out, true);
		}
		else{
			// Padding counts bytes in the default charset. A 20-byte text gets 12 '*' to reach 32
			// bytes, giving two blocks. An empty text stays empty and yields an empty array.
			while(text.getBytes().length % 16 != 0)
				text += "*";
			
			byte[] bytes = text.getBytes();
			int l = bytes.length / 16;
			out = new byte[16 * l];
			byte[] temp = new byte[16];
			
			int k = 0;
			
			for(int j = 0; j < l; j++){
				byte[] s = java.util.Arrays.copyOfRange(bytes, j * 16 , (j+1) * 16);
				
				processBlock(s, temp, true);
				
				for(int i = 0; i < temp.length; i++)
					out[k++] = temp[i];
			}
		}
		
		return out;
	}
	
	public byte[] decryptBytes(byte[] cryptBytes) {
		int l = cryptBytes.length;
		// Misaligned input returns null here, whereas encryptBytes throws for the same case.
		if(l % 16 != 0)
			return null;
		
		byte[] temp = new byte[16];
		byte[] temp2 = new byte[16];
		byte[] out;
		
		if(l == 16){
			out = new byte[16];
			processBlock(cryptBytes, out, false);
		}
		else{
			int m = cryptBytes.length / 16;
			out = new byte[16 * m];
			
			for(int j = 0; j < m; j++){
				int ofs = j * 16;
				for(int i = 0; i < 16; i++)
					temp2[i] = cryptBytes[ofs+i];
				
				processBlock(temp2, temp, false);
				
				for(int i = 0; i < 16; i++)
					out[i + ofs] = temp[i];
			}
		}
		
		return out;
	}
	
	public byte[] encryptBytes(byte[] cryptBytes) {
		do{
			// Null or misaligned input is thrown as an undeclared checked Exception rather than
			// returning null.
			if(cryptBytes == null)
				throw sneakyThrow(new Exception());
			
			if(cryptBytes.length % 16 != 0)
				throw sneakyThrow(new Exception());
			
			byte[] temp = new byte[16];
			byte[] temp2 = new byte[16];
			
			int m = cryptBytes.length / 16;
			byte[] out = new byte[16 * m];
			
			for(int j = 0; j < m; j++){
				int ofs = j * 16;
				for(int i = 0; i < 16; i++)
					temp2[i] = cryptBytes[ofs+i];
				
				processBlock(temp2, temp, true);
				
				for(int i = 0; i < 16; i++)
					out[i + ofs] = temp[i];
			}
			
			return out;
		}while(false);
	}
	
	public String decryptText(byte[] cryptBytes){
		int l = cryptBytes.length;
		if(l % 16 != 0)
			return null;
		
		byte[] temp = new byte[16];
		byte[] temp2 = new byte[16];
		byte[] out;
		
		if(l == 16){
			out = new byte[16];
			processBlock(cryptBytes, out, false);
		}
		else{
			int m = cryptBytes.length / 16;
			out = new byte[16 * m];
			
			for(int j = 0; j < m; j++){
				int ofs = j * 16;
				for(int i = 0; i < 16; i++)
					temp2[i] = cryptBytes[ofs+i];
				
				processBlock(temp2, temp, false);
				
				for(int i = 0; i < 16; i++)
					out[i + ofs] = temp[i];
			}
		}
		
		// Every trailing '*' is removed, so a plaintext that itself ended in '*' comes back
		// without those characters.
		return new String(out).replaceAll("\\*+$", "");
	}
	
	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
