package com.ralronia.mobile200.embeddedSDK.crypto.hash;

import org.bouncycastle.util.encoders.Hex;

public class ChecksumUtil {
	private static int unsigned(int i) {
		return i < 0 ? i + 256 : i;
	}
	
	private static int crc32(byte[] bytes, int length){
		int crc = 0xFFFFFFFF;
		
		for(int n = 0; n < length; n++){
			int b = crc & 0xFF ^ unsigned(bytes[n]);
			
			for(int j = 0; j < 8; j++){
				int w = b & 1;
				b >>>= 1;
				if(w > 0) b = b ^ 0xEDB88320;
			}
			
			crc = (crc >>> 8) ^ b;
		}
		
		crc = ~crc;
		return crc;
	}
	
	/**
	 * Splits off the trailing 8-character CRC32 hex checksum and verifies it.
	 * @param cipherText the text followed by its checksum.
	 * @return the {@link String} without its checksum.
	 */
	public static String stripChecksum(String cipherText) {
		do{
			if(cipherText == null)
				break;
			
			int length = cipherText.length();
			if(length <= 8)
				break;
			
			int pos = length - 8;
			
			// message || crc32
			String message = cipherText.substring(0, pos);
			String checksum = cipherText.substring(pos);
			
			// check for data integrity
			String testCRC = ChecksumUtil.computeChecksum(message);
			if(!checksum.toUpperCase().equals(testCRC))
				break;
			
			return message;
		}while(false);
		
		throw sneakyThrow(new Exception("Invalid data."));
	}
	
	/**
	 * Splits off the trailing 4-byte CRC32 of a block-aligned byte array and verifies it.
	 * @param input the message followed by its checksum; length must be a multiple of 16.
	 * @return the message without its checksum.
	 */
	public static byte[] stripCrc(byte[] input) {
		do{
			if(input == null)
				break;
			
			try {
				int length = input.length;
				if(length % 16 != 0)
					break;
				
				int pos = length - 4;
				
				// message || crc32
				byte[] message = new byte[pos];
				byte[] checksum = new byte[4];
				
				// retrieve checksum
				int k = 0;
				for(int i = pos; i < length; i++)
					checksum[k++] = input[i];
				
				for(int i = 0; i < message.length; i++)
					message[i] = input[i];
				
				int r_crc = crc32(message, pos);
				
				
				// correct CRC32 form
				String test = Integer.toHexString(r_crc).toUpperCase();
				while(test.length() < 8)
					test = "0" + test;

				byte[] testBytes = Hex.decode(test.getBytes());
				
				// verify
				for(int i = 0; i < testBytes.length; i++)
					if(testBytes[i] != checksum[i])
						throw new Exception();
				
				return message;
			} catch (Exception e) {
				// invalid data
			}
		}while(false);
		
		throw sneakyThrow(new Exception("Invalid data."));
	}
	
	/**
	 * @param text
	 * @return input text with checksum appended.
	 * @throws Exception
	 */
	public static String appendChecksum(String text) throws Exception{
		do{
			if(text == null || text.length() <= 0)
				break;
			
			return text + computeChecksum(text);
		}while(false);
		
		throw new Exception("Invalid data.");
	}
	
	/**
	 * @param text
	 * @return checksum of <code>text</code>
	 */
	public static String computeChecksum(String text) {
		byte[] bytes = text.getBytes();
		String CRC32 = Integer.toHexString(crc32(bytes,bytes.length)).toUpperCase();
		
		// correct CRC32 form
		while(CRC32.length() < 8)
			CRC32 = "0" + CRC32;
		
		return CRC32;
	}
	
	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
