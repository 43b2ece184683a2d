/*
 * Converts between raw bytes and Base64 through the BouncyCastle encoder, writing into an
 * in-memory stream and returning its bytes. Failures leave through sneakyThrow, so callers need no
 * throws clause yet can still receive a checked Exception.
 */
package com.ralronia.mobile200.embeddedSDK.crypto.cipher;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class Base64Util {

	public static String encodeString(byte[] input){
		do{
			byte[] out = encode(input);
			// The string is built with the platform default charset, as in decodeString.
			return new String(out);
		}while(false);
	}
	
	public static byte[] encode(byte[] input){
		do{
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(out);
				
				new org.bouncycastle.util.encoders.Base64Encoder().encode(input, 0, input.length, dataOut);
				return out.toByteArray();
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		}while(false);
	}
	
	public static String decodeString(byte[] input) {
		do{
			try {
				byte[] out = decode(input);
				return new String(out);
			} catch (Exception e) {
				break;
			}
		}while(false);
		
		throw sneakyThrow(new Exception());
	}
	
	public static byte[] decode(byte[] input) {
		do{
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(out);
				
				// Any decoding failure is swallowed here and replaced below by a bare Exception
				// with no message or cause.
				new org.bouncycastle.util.encoders.Base64Encoder().decode(input, 0, input.length, dataOut);
				return out.toByteArray();
			} catch (Exception e) {
				// invalid input
			}
			
		}while(false);
		
		throw sneakyThrow(new Exception());
	}
	
	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so no declaration is demanded; the
		// RuntimeException return type lets callers write throw sneakyThrow(...) so the method
		// visibly ends there.
		throw (T) thrown;
	}
}
