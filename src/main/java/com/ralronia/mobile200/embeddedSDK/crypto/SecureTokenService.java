/*
 * Builds and checks two-part text tokens from a secret of at least 32 bytes. The constructor
 * derives one key from that secret and a decoded seed, and keys a StringCipher and a BlockCipher
 * with it. generateToken encrypts a 16-character time-based prefix with that cipher and encrypts
 * the checksummed user name under a field key built from the same prefix. verifyToken must decrypt
 * and check the prefix first, because it rebuilds the field key for the second part.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

import java.util.Vector;
import com.ralronia.mobile200.embeddedSDK.SessionConfig;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.Base64Util;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.BlockCipher;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.DigestUtil;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.StringCipher;
import com.ralronia.mobile200.embeddedSDK.crypto.hash.ChecksumUtil;

public class SecureTokenService {
		
		private static final byte[] encodedSecret = {};
		
		/**
		 * Holds the caller's array itself, not a copy; xorWithKey reads its first 32 bytes for
		 * every token, so later changes to that array change the field keys.
		 */
		private byte[] key;
		
		private String secretName = null;
		
		/**
		 * Keyed with the derived key; it encrypts the prefix in generateToken and decrypts it in
		 * decodeChecked, so both ends need the same secret.
		 */
		private StringCipher encoder;
		
		private BlockCipher dateKeyCipher;
		
		public SecureTokenService(byte[] secret) throws TokenException {

			// The given secret must be at least 256 bits long; the token keys are derived from it.
			if (secret == null || secret.length == 0 ||
					secret.length < 32){
						throw createException("", null);
			}

			try {
				// Must run before deriveKey, which hex-decodes this decoded seed text; a decoding
				// failure becomes a TokenException.
				secretName = Base64Util.decodeString(TokenSeed.encodedSeed);
			} catch (Exception e) {
				throw createException("", e);
			}

			key = secret;

			byte[] kek = deriveKey(key);

			encoder = new StringCipher(kek);
			dateKeyCipher = new BlockCipher(kek);
		}
		
		/**
		 * The cause is a new Throwable holding only errMsg; e is not stored, and callers here pass
		 * either an empty string or the caught exception's message.
		 */
		private TokenException createException(String errMsg, Exception e){
			TokenException te = new TokenException();
			te.initCause(new Throwable(errMsg));
			
			return te;
		}
		
		private String buildTimestampPrefix(SessionConfig sessionConfig)
				throws TokenException {

			try {
				
				String beginDate = "" + System.currentTimeMillis();
				
				// Appends the session name from its fifth character onward, e.g. name ABCDxy adds
				// xy; a null name throws and is rethrown as a TokenException.
				if(sessionConfig.getName().length() > 4){
					beginDate += sessionConfig.getName().substring(4);
				}
				
				int lenBeginDate = beginDate.length();
						
				// Forces exactly 15 characters: longer text keeps its last 15, so the leading time
				// digits are dropped first; shorter text is padded with spaces, e.g. 13 characters
				// get two.
				if (lenBeginDate > 15) {
					beginDate = beginDate.substring(lenBeginDate - 15, lenBeginDate);
				}else if (lenBeginDate < 15) {
					beginDate = beginDate.concat("               ".substring(lenBeginDate));
				}
				// The check digit brings the length to 16, which decodeChecked requires;
				// computeCheckDigit trims the padding spaces before summing.
				return beginDate + computeCheckDigit(beginDate);
			} catch (Exception e) {
				throw createException("" + e.getMessage(), e);
			}
		}

		private String encrypt(String validDate){
			return encoder.encrypt(validDate);
		}
		
		private String encryptUsername(String userName, String validDate)
				throws TokenException {
			
			byte[] fieldKey;
			
			try {
				fieldKey = xorWithKey(key, validDate);
			} catch (Exception e) {
				throw createException("", e);
			}

			StringCipher cipher = new StringCipher(fieldKey);

			String toEncrypt = null;
			try {
				toEncrypt = ChecksumUtil.appendChecksum(userName);
				return cipher.encrypt(toEncrypt);
			} catch (Exception e) {
				throw createException("" + e.getMessage(), e);
			}
		}

		private byte[] deriveKey(byte[] secret) throws TokenException {

			try {
			
				byte[] seedKey = org.bouncycastle.util.encoders.Hex.decode(secretName.getBytes());
				BlockCipher ciph = new BlockCipher(seedKey);
			
				// The copy loop assumes a digest of at most 32 bytes; bytes from index 20 on are
				// then overwritten with seed bytes read from indexes 5 through 27, so the seed
				// must decode to at least 28 bytes.
				byte[] ret = DigestUtil.digest(secret);
			
				byte[] ret2 = new byte[32];
				int i = 0;
			
				for(i= 0; i < ret.length; i++){
					ret2[i] = ret[i];
				}
			
				int iRet2 = 20;
				int iKey = 5;
			
				// The last 12 bytes are every second byte of the seed key, starting at index 5.
				for(; iRet2 < ret2.length; iRet2++, iKey += 2){
					ret2[iRet2] = seedKey[iKey];
				}
			
				// Two stages: the seed-keyed cipher encrypts the mixed 32 bytes, and that output
				// keys the cipher that encrypts the whole secret, giving the key for encoder and
				// dateKeyCipher.
				ciph = new BlockCipher(ciph.encryptBytes(ret2));
			
				return ciph.encryptBytes(secret);
			
			} catch (Exception e) {
				throw createException("" + e.getMessage(), e);
			}
		}
		
		private byte[] xorWithKey(byte[] key, String validDate) {

			byte[] res = new byte[32];
			
			// dateKey depends only on the seed and the derived key; the part that varies per token
			// is the encrypted prefix below.
			byte[] dateKey = dateKeyCipher.encryptBytes(org.bouncycastle.util.encoders.Hex.decode(secretName.getBytes()));

			BlockCipher cipher = new BlockCipher(dateKey);

			byte[] date = cipher.encryptText(validDate);
			
			// Only the first 16 bytes of the encrypted prefix are used, each twice, and key must
			// hold at least 32 bytes, which the constructor's length check ensures.
			for (int i = 0; i < 32; i++) {
				res[i] = (byte) (date[i % 16] ^ key[i]);
			}

			return res;
		}
		
		private String decodeChecked(String encoded) throws TokenException {
						
			String userDate = encoder.decrypt(encoded);
			
			// A plaintext of any other length is rejected before its last character is read as a
			// digit.
			if (userDate.length() != 16){
				throw createException("", null);
			}
			
			int checkDigit;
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
		
		private String decryptField(String encrypted, String validDate)
				throws TokenException {

			StringCipher cipher;
			
			try {
				cipher = new StringCipher(xorWithKey(key, validDate));
				return ChecksumUtil.stripChecksum(cipher.decrypt(encrypted));
			} catch (Exception e) {
				throw createException("" + e.getMessage(), e);
			}
		}
		
		/**
		 * Weights digits 2, 1, 2, ... from the right and turns products above 10 into unit digit
		 * plus one; e.g. 1234 gives 4x2=8, 3x1=3, 2x2=4, 1x1=1, sum 16, result 10-6=4. Non-digits
		 * are skipped without toggling the weight, a product of exactly 10 stays 10, empty input
		 * gives 0 and null gives -1.
		 */
		private int computeCheckDigit(String numString) throws TokenException {

			int result = -1;
			
			if (numString != null) {
				
				try {
					
					numString = numString.trim();
					
					int weight = 2;
					int sum = 0;
					
					for (int index = numString.length() - 1; index >= 0; index--) {

					
						try {
							String currentChar = String.valueOf(numString.charAt(index));
							int currentDigit = Integer.parseInt(currentChar);

							int weightedValue = currentDigit * weight;

							if (weightedValue > 10) {
								weightedValue %= 10;
								weightedValue++;
							}

							// Update the sum.
							sum += weightedValue;

							// Change the weight.
							if (weight == 2) {
								weight = 1;
							} else {
								weight = 2;
							}
						} catch (Exception e) {
						}
					}
					
					result = 0;
					
					if (sum % 10 != 0) {
						result = 10 - (sum % 10);
					}

				} catch (Exception e) {
					throw createException("" + e.getMessage(), e);
				}
			}
			return result;
		}
		
		/**
		 * On success fills tokenTokens with the &-separated fields of the decrypted user name and
		 * returns 0; on a wrong part count or any failure it clears the vector and returns 1200.
		 */
		public int verifyToken(final String token, final Vector<String> tokenTokens) {
			try {
				// Appends to whatever tokenTokens already holds, so any earlier entries count
				// toward the required two.
				tokenTokens.addAll(TextUtils.splitTokens(token, ":"));

				if (tokenTokens.size() != 2) {
					tokenTokens.clear();
					return 1200;
				}

				String ret = decodeChecked(tokenTokens.elementAt(0));

				// The decoded prefix, check digit included, is the same text generateToken passed
				// to encryptUsername, so it rebuilds the same field key.
				ret = decryptField(tokenTokens.elementAt(1), ret);

				tokenTokens.clear();
				tokenTokens.addAll(TextUtils.splitTokens(ret, "&"));
			}catch (Exception e) {
				tokenTokens.clear();
				return 1200;
			}

			return 0;
		}
		
		public String generateToken(final String userName, final SessionConfig sessionConfig)
				throws TokenException {
			
			String validDate = null;
			try {
				if(sessionConfig == null){
					// A null session falls back to a default SessionConfig, whose name then
					// decides what, if anything, is appended to the time.
					validDate = buildTimestampPrefix(new SessionConfig());
				}else{
					validDate = buildTimestampPrefix(sessionConfig);
				}
				// One prefix feeds both parts, which is what lets verifyToken recover the field
				// key from the first part alone.
				return encrypt(validDate) + ":" + encryptUsername(userName, validDate);
			} catch (Exception e) {
				throw createException("" + e.getMessage(), e);
			}
		}

		
}
