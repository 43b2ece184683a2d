package com.ralronia.mobile200.embeddedSDK.crypto;

import java.util.Vector;

import org.json.JSONObject;

import com.ralronia.mobile200.embeddedSDK.crypto.cipher.Base64Util;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.BlockCipher;
import com.ralronia.mobile200.embeddedSDK.crypto.hash.ChecksumUtil;

public class ResponseDecoder {
	public static String paramSeparator = "&";
	public static String keyValueSeparator = ":";
	
	/**
	 * <p><b>Overloaded</b></p>
	 * 
	 * Look up similar methods in this class to see details.
	 */
	public static int decode(ExtendedSessionMessage msg, byte[] random, String responseMessage, StringBuffer typeStrBuf, Vector<String> messageParameters) {
		if(typeStrBuf == null || messageParameters == null)
		{
			return 1719;
		}
		
		return decodeInternal(msg, random, responseMessage, typeStrBuf, messageParameters, null);
	}
	
	/**
	 * <p><b>Overloaded</b></p>
	 * 
	 * Look up similar methods in this class to see details.
	 */
	public static int decode(ExtendedSessionMessage msg, byte[] random, String responseMessage, StringBuffer typeStrBuf, StringBuffer extraStrBuf, Vector<String> messageParameters) {
		if(extraStrBuf == null || typeStrBuf == null || messageParameters == null)
		{
			return 1819;
		}
		
		return decodeInternal(msg, random, responseMessage, typeStrBuf, messageParameters, extraStrBuf);
	}
	
	/**
	 * Decodes the response message. Returns 0 on success, otherwise an error code.
	 * When <code>extraStrBuf</code> is not null, the 18xx error codes are used and
	 * the token following the message type is appended to <code>extraStrBuf</code>.
	 * 
	 * @param msg
	 * @param random
	 * @param responseMessage
	 * @param typeStrBuf
	 * @param messageParameters
	 * @param extraStrBuf
	 * @return
	 */
	private static int decodeInternal(ExtendedSessionMessage msg, byte[] random, String responseMessage, StringBuffer typeStrBuf, Vector<String> messageParameters, StringBuffer extraStrBuf) {
		boolean isSignIn = extraStrBuf != null;
		byte[] key = null;
		String decResponseMsg;
		
		try {
			Vector<String> messageTokens = TextUtils.splitTokens(responseMessage.trim(), keyValueSeparator);
			int strObjLen = messageTokens.size();
			byte[] tmpKey = null;
			
			if(strObjLen < 2)
			{
				if(isSignIn)
					return 1810;
				else
					return 1710;
			}

			// try each token with the derived key
			for(int i = 0; i < strObjLen; i++) {
	            try {
					tmpKey = tryDecrypt(msg, random, messageTokens.get(i));
					
					if(tmpKey != null) {
						key = tmpKey;
						i = strObjLen + 99;	// done
					}
		        } catch(Exception e) {
		            // wrong key
		        }
			}
			
			if(key == null)
			{
				if(isSignIn)
					return 1811;
				else
					return 1711;		// wrong key
			}
			
			decResponseMsg = messageTokens.lastElement();
		} catch(Exception e) {
			e.printStackTrace();
			return isSignIn ? 1814 : 1714;
		}
		
		try {
			decResponseMsg = decryptPayload(random, key, decResponseMsg);
		} catch(Exception e) {
			return isSignIn ? 1812 : 1712;
		}
		
		try {
			JSONObject json = new JSONObject(decResponseMsg);
			
			// read separated parameters
			Vector<String> paramTokens = TextUtils.splitTokens(json.getString(""), paramSeparator);
			
			// check first parameter
			if(paramTokens.size() <= 0)
				return isSignIn ? 1813 : 1713;
			
			String messageTypeToken = paramTokens.get(0);
			
			// message type
			if(messageTypeToken.equals("1") || messageTypeToken.equals("2") || 
					messageTypeToken.equals("3") || messageTypeToken.equals("4")) {
	    	  typeStrBuf.setLength(0);
	    	  typeStrBuf.append(messageTypeToken);
	    	  
		      // remove message type
		      paramTokens.remove(0);
		      
		      // the extra buffer receives the next token
		      if(isSignIn) {
		    	  extraStrBuf.append(paramTokens.get(0));
		    	  
	              paramTokens.remove(0);
		      }
		 } else {
			 if(isSignIn)
				 return 1811;
			 else
				 return 1711;
		 }
		 
		 // message type 4 carries two extra values in the JSON object
       	 if(messageTypeToken.equals("4")) {
       		 String firstExtra = json.optString("");
       		 paramTokens.insertElementAt(json.optString(""), 0);
       		 
       		 paramTokens.insertElementAt(firstExtra, 0); 
       	 } 
	             
		 // add parameters
		 messageParameters.addAll(paramTokens);
	            
		 return 0;
            
		} catch(Exception e) {
			e.printStackTrace();
		}

		return isSignIn ? 1814 : 1714;
	}
	
	/**
	 * Derives the payload key from <code>fullRandom</code> and the first 16 bytes of
	 * <code>decryptionKey</code>, then decrypts the Base64 <code>encryptedPayload</code>.
	 * If the decrypted JSON names a known encoding, the text is decoded with it.
	 * 
	 * @param fullRandom
	 * @param decryptionKey
	 * @param encryptedPayload
	 * @return the decrypted, trimmed text
	 */
	private static String decryptPayload(byte[] fullRandom, byte[] decryptionKey, String encryptedPayload) {
		// decode the fixed hex constant
		byte[] randomStrData = org.bouncycastle.util.encoders.Hex.decode("");
		
		// encrypt it with the random bytes as key
		BlockCipher rcipher = new BlockCipher(fullRandom);
		byte[] eRandom = rcipher.encryptBytes(randomStrData);
		
		// encrypt the random bytes with that result
		rcipher = new BlockCipher(eRandom);
		eRandom = rcipher.encryptBytes(fullRandom);
		
		// get new key bytes
		byte[] keyBytes = new byte[32];
		
		// fill in first half from the decrypted key data
		for(int i = 0; i < 16; i++)
			keyBytes[i] = decryptionKey[i];
		
		// fill in second half with the two halves of the random bytes XOR'd
		for(int i = 16; i < keyBytes.length; i++) {
			int ci = fullRandom[i-16];
			int si = fullRandom[i];
			
			keyBytes[i] = (byte)(si ^ ci);
		}
	    
		// derive the payload key
		BlockCipher cipher = new BlockCipher(keyBytes);
		byte[] encResponseKeyBytes = cipher.encryptBytes(eRandom);
		
		// decrypt response message
		cipher = new BlockCipher(encResponseKeyBytes);
		byte[] decrypted = cipher.decryptBytes(Base64Util.decode(encryptedPayload.getBytes()));
		String sline = new String(decrypted);

		try {
			JSONObject json;
			json = new JSONObject(sline);
			String encoding = json.optString("", null);

			if(encoding != null && encoding.length() > 1) {
				encoding = encoding.toLowerCase();

				if(encoding.equalsIgnoreCase("utf8"))
					sline = new String(decrypted,"UTF-8");
				else if(encoding.equalsIgnoreCase("latin1"))
					sline = new String(decrypted,"ISO-8859-1");
				else if(encoding.equalsIgnoreCase("utf16"))
					sline = new String(decrypted,"UTF-16");

			}

		} catch (Exception e) {
			// parsing as JSON object didn't work
			e.printStackTrace();
		}

		sline = sline.trim();
		
		return sline;
	}

	/*
	 * Decrypt the given token with a key derived from the session message
	 * and the random bytes. Returns the decrypted data if its CRC is valid,
	 * otherwise null.
	 */
	private static byte[] tryDecrypt(ExtendedSessionMessage msg, byte[] random, String strObj) throws Exception{
		if(msg == null)
			throw new Exception();
		
		String sessionId = msg.getSessionId();
		String osVersion = msg.getOsVersion();
		String model = msg.getModel();
		
		// convert random bytes to a hex string for the key string
		String strRandom = new String(org.bouncycastle.util.encoders.Hex.encode(random));

		String keyStrTemp = model + osVersion + sessionId + strRandom;

		keyStrTemp = keyStrTemp.toLowerCase();

		String keyStr = keyStrTemp.substring(0, 32);

		byte[] keyStrByte = keyStr.getBytes();

		BlockCipher cipher = null;
		byte[] decryptedKeyData = null;
		
		cipher = new BlockCipher(keyStrByte);
		
		try
		 {
			decryptedKeyData = cipher.decryptBytes(Base64Util.decode(strObj.getBytes()));
			
			if(decryptedKeyData != null && ChecksumUtil.stripCrc(decryptedKeyData) != null)
				return decryptedKeyData;
		}
		catch(Exception e)
			{  
			   // wrong key
			}
		
		return null;		
	}	
	
	
}
