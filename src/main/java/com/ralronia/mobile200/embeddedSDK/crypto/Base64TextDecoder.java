/*
 * Decodes Base64 text to bytes with Bouncy Castle's Base64Encoder and reads those bytes as UTF-8.
 * Every failure, a null argument included, becomes an Exception whose only message is ERR-MSG-01.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.Charset;

public class Base64TextDecoder {
	public static String decode(String base64Text)throws Exception{
		try{
			ByteArrayOutputStream decodedStream = new ByteArrayOutputStream();
			DataOutputStream decodedDataStream = new DataOutputStream(decodedStream);
			
			org.bouncycastle.util.encoders.Base64Encoder codec = new org.bouncycastle.util.encoders.Base64Encoder();	
			codec.decode(base64Text.getBytes(), 0, base64Text.getBytes().length, decodedDataStream);
			
			return new String(decodedStream.toByteArray(), Charset.forName("UTF-8"));
		}catch(Exception e){
			// The cause is dropped, so callers see only the code and not what went wrong.
			throw new Exception("ERR-MSG-01");
		}
	}

}
