package com.ralronia.mobile200.embeddedSDK.crypto;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.Charset;

public class MessageEncoder {
	public static String encode(String toBeEncoded)throws Exception{
		try{
			ByteArrayOutputStream encodedStream = new ByteArrayOutputStream();
			DataOutputStream encodedDataStream = new DataOutputStream(encodedStream);
			
			org.bouncycastle.util.encoders.Base64Encoder codec = new org.bouncycastle.util.encoders.Base64Encoder();	
			codec.decode(toBeEncoded.getBytes(), 0, toBeEncoded.getBytes().length, encodedDataStream);
			
			return new String(encodedStream.toByteArray(), Charset.forName("UTF-8"));
		}catch(Exception e){
			throw new Exception("ERR-MSG-01");
		}
	}

}
