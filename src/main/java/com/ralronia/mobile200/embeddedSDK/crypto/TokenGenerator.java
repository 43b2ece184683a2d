package com.ralronia.mobile200.embeddedSDK.crypto;

import java.util.Vector;
import com.ralronia.mobile200.embeddedSDK.SessionConfig;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.Base64Util;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.BlockCipher;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.DigestUtil;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.StringCipher;
import com.ralronia.mobile200.embeddedSDK.crypto.hash.ChecksumUtil;

/**
 * Utility class that generates and verifies authentication tokens.
 */
public class TokenGenerator {
	/** 
	 * Seed decoded from the embedded data, used in key derivation.
	 */
	private String secretName;
	
	/**
	 * The password given to the constructor.
	 */
	private byte[] key;
	
	/**
	 * Cipher initialized with the derived key, used for the timestamp prefix.
	 */
	private StringCipher encoder;
	
	/**
	 * Block cipher initialized with the derived key, used to build the per token field key.
	 */
	private BlockCipher dateKeyCipher;
		
	/**
	 * Constructs an instance of this class
	 * <p>
	 * Note: the password must be at least 256 bits long.
	 * </p>
	 * @param passwd the password from which the token keys are derived
	 * @throws TokenException if the password is too short or the key could not be derived
	 */
	public TokenGenerator(byte[] passwd) throws TokenException {
					
		if (passwd == null || passwd.length == 0 ||
			passwd.length < 32) {
			throw createException("", null);	
		}

		try {
			 secretName = Base64Util.decodeString(TokenSeed.encodedSeed);
		} catch (Exception e) {
			throw createException("", e);
		}
				
		key = passwd;
		
		byte[] kek = deriveKey(key);
		encoder = new StringCipher(kek);
		dateKeyCipher = new BlockCipher(kek);
	}
	
	/**
	 * Creates and returns a token exception.
	 * 
	 * @param errMsg the error message
	 * @param e the origin exception (can be null, not attached)
	 * @return the token exception 
	 */
	private TokenException createException(String errMsg, Exception e){
		TokenException te = new TokenException();
		te.initCause(new Throwable(errMsg));
		
		return te;
	}
	
	/**
	 * Builds the timestamp prefix: the current time in milliseconds, followed by the session name
	 * beyond its fourth character, cut or padded to 15 characters, plus one check digit.
	 * 
	 * @param sessionConfig the session for which to build the timestamp
	 * @return the 16 character timestamp prefix
	 * @throws TokenException in case the timestamp prefix could not be generated
	 */
	private String buildTimestampPrefix(final SessionConfig sessionConfig) throws TokenException {

		try {
			// begin with a timestamp in milliseconds
			String beginDate = "" + System.currentTimeMillis();

			if(sessionConfig.getName().length() > 4) {
				beginDate += "" + sessionConfig.getName().substring(4);
			}

			// get date's length
			final int lenBeginDate = beginDate.length();

			// conditioned by exactly 15 characters length, append or truncate
			if (lenBeginDate > 15) {
				beginDate = beginDate.substring(lenBeginDate - 15);
			}
			else if (lenBeginDate < 15) {
				final String blankAppend = "               ";
				beginDate = beginDate.concat(blankAppend.substring(lenBeginDate));
			}

			// add the check digit

			beginDate += "" + computeCheckDigit(beginDate);

			return beginDate;
		}
		catch (Exception e) {
			throw createException("" + e.getMessage(), e);
		}

	}
	/**
	 * Encrypt the timestamp prefix
	 * 
	 * @param timestampPrefix The timestamp prefix.
	 * 
	 * @return The cipher of the timestamp prefix.
	 */
	private String encrypt(final String timestampPrefix){

		return encoder.encrypt(timestampPrefix);
	}

	/**
	 * Encrypts the username with a key built from the timestamp prefix.
	 * 
	 * @param username A username string given by clients.
	 * 
	 * @param timestampPrefix The timestamp prefix.
	 * 
	 * @return The cipher of the username.
	 * 
	 * @throws TokenException In case the username could not be encrypted
	 */
	private String encryptUsername(final String username, final String timestampPrefix) throws TokenException {

		final byte[] fieldKey;
		try {
			fieldKey = xorWithKey(key, timestampPrefix);
		} catch (Exception e) {
			throw createException("", e);
		}

		final StringCipher cipher = new StringCipher(fieldKey);

		String toEncrypt = null;

		try {

			toEncrypt = ChecksumUtil.appendChecksum(username);

			return cipher.encrypt(toEncrypt);
		}
		catch (Exception e) {
			throw createException("" + e.getMessage(), e);
		}
	}

	/**
	 * Derives the cipher key from the passed secret.
	 * 
	 * @param secret the password
	 * @return the derived key
	 * @throws TokenException in case the key could not be derived
	 */
	private byte[] deriveKey(byte[] secret) throws TokenException {

		try {
		
			BlockCipher ciph = new BlockCipher(org.bouncycastle.util.encoders.Hex.decode(secretName.getBytes()));
		
			byte[] ret = DigestUtil.digest(secret);
		
			byte[] ret2 = new byte[32];
			int i = 0;
		
			for(i= 0; i < ret.length; i++){
				ret2[i] = ret[i];
			}
		
			for(i = 20; i < ret2.length; i++){
				ret2[i] = 0x2A;
			}
		
			ciph = new BlockCipher(ciph.encryptBytes(ret2));
		
			return ciph.encryptBytes(secret);
		
		} catch (Exception e) {
			throw createException("" + e.getMessage(), e);
		}
	}
	
	/**
	 * XOR the 32 bytes long key with the encrypted date.
	 * 
	 * @param key The 32 bytes long key.
	 * @param date The timestamp prefix.
	 * 
	 * @return A 32 bytes long key derived by XORing the key with the encrypted date.
	 */
	private byte[] xorWithKey(byte[] key, String date) {

		byte[] res = new byte[32];
		
		byte[] dateKey = dateKeyCipher.encryptBytes(org.bouncycastle.util.encoders.Hex.decode(secretName.getBytes()));

		BlockCipher cipher = new BlockCipher(dateKey);

		byte[] date2 = cipher.encryptText(date);
		
		for (int i = 0; i < 32; i++) {
			res[i] = (byte) (date2[i % 16] ^ key[i]);
		}

		return res;
	}
	
	/**
	 * Decrypts the timestamp prefix and validates its check digit.
	 * 
	 * @param encoded The encrypted timestamp prefix
	 * 
	 * @return The 16 character timestamp prefix.
	 * 
	 * @throws TokenException In case decryption fails or it renders invalid results
	 */
	private String decodeChecked(String encoded) throws TokenException {
						
		String userDate = encoder.decrypt(encoded);
		
		if (userDate.length() != 16){
			throw createException("", null);
		}

		final int checkDigit;

		try {
			checkDigit = Integer.parseInt(String.valueOf(userDate.charAt(15)));
		} catch (Exception e) {
			throw createException("", e);
		}

		if (computeCheckDigit(userDate.substring(0, 15)) != checkDigit){
			throw createException("", null);
		}

		return userDate;
	}
	
	/**
	 * Builds the key from the timestamp prefix, decrypts the field with it and then strips the checksum.
	 * 
	 * @param encrypted The encrypted field.
	 * @param validDate The timestamp prefix by which the actual key is built.
	 * 
	 * @return The plain text field.
	 * 
	 * @throws TokenException In case decryption fails or it renders invalid results
	 */
	private String decryptField(String encrypted, String validDate)
			throws TokenException {

		final StringCipher cipher;
		try {
			cipher = new StringCipher(xorWithKey(key, validDate));

			return ChecksumUtil.stripChecksum(cipher.decrypt(encrypted));
		}
		catch (Exception e) {
			throw createException("" + e.getMessage(), e);
		}
	}

	/**
	 * Compute weighted modulo 10 check digit of the input string. Characters that are not digits are skipped.
	 * 
	 * @param numString
	 *            Input string.
	 * @return Modulo 10 check digit, or -1 for a null input.
	 * @throws TokenException 
	 */
	private int computeCheckDigit(String numString) throws TokenException {

		int result = 0;

		if (numString == null) {
			result = -1;
		}
		else {

			try {
				// Trim it and reinitialize it.
				numString = numString.trim();

				// Initialize the weight & sum.
				int weight = 2;
				int sum = 0;

				// Traverse the entire string coming from the last character.
				for (int index = numString.length() - 1; index >= 0; index--) {

					try	{
						String currentChar = String.valueOf(numString.charAt(index));
						int currentDigit = Integer.parseInt(currentChar);

						int weightedValue = currentDigit * weight;

						// If the weighted value exceeds 10, then take its unit digit and add 1. i.e. 13 -> 3+1 -> 4.
						if (weightedValue > 10) {
							weightedValue %= 10;
							weightedValue++;
						}

						// Update the sum.
						sum += weightedValue;

						// Change the weight.
						if (weight == 2) {
							weight = 1;
						}
						else {
							weight = 2;
						}
					}
					// This is not a number, skip it.
					catch (Exception e) {
					}
				}

				// Compute the Mod value.
				result = sum % 10;

				if (result != 0) {
					result = 10 - result;
				}
			}
			catch (Exception e) {
				throw createException("" + e.getMessage(), e);
			}
		}

		return result;
	}

	public int verifyToken(final String token, final Vector<String> tokenTokens) {
		try {
			tokenTokens.addAll(TextUtils.splitTokens(token, ":"));

			if (tokenTokens.size() != 2) {
				tokenTokens.clear();
				return 1200;
			}

			String ret = decodeChecked(tokenTokens.elementAt(0));

			ret = decryptField(tokenTokens.elementAt(1), ret);

			tokenTokens.clear();
			tokenTokens.addAll(TextUtils.splitTokens(ret, "&"));
		}catch (Exception e) {
			tokenTokens.clear();
			return 1200;
		}

		return 0;
	}
	
	/**
	 * Generates a token with the given username.
	 * 
	 * @param username The username for which we want to generate the token
	 * @param sessionConfig The session, or null for a new one
	 * 
	 * @return The token.
	 * @throws TokenException 
	 */
	public String generateToken(final String username, final SessionConfig sessionConfig)
			throws TokenException {
		
		String validDate = null;
		try {
			if(sessionConfig == null){
				validDate = buildTimestampPrefix(new SessionConfig());
			}else{
				validDate = buildTimestampPrefix(sessionConfig);
			}
			return encrypt(validDate) + ":" + encryptUsername(username, validDate);
		} catch (Exception e) {
			throw createException("" + e.getMessage(), e);
		}
	}
}
