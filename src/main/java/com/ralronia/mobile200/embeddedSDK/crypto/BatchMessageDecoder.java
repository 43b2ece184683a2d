/*
 * Decodes a batch message of the form count, key pieces, data, joined by ':'. Each key piece is
 * tried in turn, decrypted with a key built from the session fields and the hex form of sk, until
 * one yields key bytes. The last piece is then decrypted with those bytes and split on '&'. The
 * first field is a digit code written into digit; the rest are appended to dataFields, with the
 * first two Base64-decoded when the digit is "4". The int result is 0 on success or a 17xx or 1425
 * code, so callers must check it before reading digit or dataFields.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

import com.ralronia.mobile200.embeddedSDK.crypto.hash.ChecksumUtil;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.Base64Util;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.StringCipher;

import java.util.Vector;

class BatchMessageDecoder {
    /**
     * Separates count, key pieces and data in the raw message.
     */
    private static String dValueSeparator = ":";
    /**
     * Separates the fields inside the decrypted data.
     */
    private static String dFieldSeparator = "&";

    /**
     * Public entry point; it passes every argument unchanged to the parser.
     */
    public static int decodeMessages(ExtendedSessionMessage keyDealerMessage, byte[] sk, String rawMessages, StringBuffer digit, Vector<String> dataFields) {
        return parseBatchMessage(keyDealerMessage, sk, rawMessages, digit, dataFields);
    }

    /**
     * A fresh StringCipher is built per call; the decrypted bytes become a String in the platform
     * default charset.
     */
    private static String decryptString(byte[] key, String sourceText) throws Exception {
        StringCipher cipher = new StringCipher(key);
        return new String(decryptBytes(cipher, sourceText));
    }

    /**
     * Decrypts, strips the checksum, then Base64-decodes what remains. Any failure in those three
     * steps is rethrown as a bare Exception, so callers see only success or failure.
     */
    private static byte[] decryptBytes(StringCipher cipher, String sourceText) throws Exception {
        try {
            String result = cipher.decrypt(sourceText);
            return Base64Util.decode(ChecksumUtil.stripChecksum(result).getBytes());
        } catch (Exception e) {
            throw new Exception();
        }
    }

    // The key is derived from the session data; a lower-cased variant is tried first.
    private static byte[] decryptWithKey(ExtendedSessionMessage keyDealerMessage, byte[] sk, String sourceText) throws Exception {
        String sessionId = keyDealerMessage.getSessionId();
        String model = keyDealerMessage.getModel();
        String osVersion = keyDealerMessage.getOsVersion();
        // sk is hex-encoded, so each of its bytes adds two characters to the key material.
        String customAId = new String(org.bouncycastle.util.encoders.Hex.encode(sk));
        String keyMaterial = (osVersion + model + sessionId + customAId).toLowerCase();
        // Only the first 32 characters become the key. For example, osVersion "11" plus model
        // "ABC" plus a 6-character sessionId take 11 characters, leaving 21 for the hex of sk. If
        // the combined text is under 32 characters, substring throws and the caller sees a
        // failure.
        byte[] keybytes = keyMaterial.substring(0, 32).getBytes();
        try {
            return decryptBytes(new StringCipher(keybytes), sourceText);
        } catch (Exception e) {
            // The original-case retry is the last attempt; its exception propagates to the caller.
            String originalCaseKeyMaterial = osVersion + model + sessionId + customAId;
            return decryptBytes(new StringCipher(originalCaseKeyMaterial.substring(0, 32).getBytes()), sourceText);
        }
    }

    private static int parseBatchMessage(ExtendedSessionMessage keyDealerMessage, byte[] sk, String rawMessages, StringBuffer digit, Vector<String> dataFields) {
        try {
            // Empty tokens are kept. Fewer than three pieces (count, at least one key, data) is
            // rejected with 1710.
            Vector<String> messagePieces = TextUtils.splitTokens(rawMessages, dValueSeparator);
            int len = messagePieces.size();
            if (len < 3) {
                return 1710;
            }
            String qtyStr = messagePieces.get(0);
            // A non-numeric count throws NumberFormatException, which the outermost handler turns
            // into 1714.
            int qty = Integer.parseInt(qtyStr);
            if (qty <= 0) {
                return 1711;
            }
            byte[] key = null;
            int keyIndex = 0;
            // Try each key piece until one decrypts
            while (keyIndex < qty) {
                try {
                    // Key piece i sits at index i + 1 because index 0 holds the count. An index
                    // past the end throws and is counted as a failed piece.
                    String keyString = messagePieces.get(keyIndex + 1);
                    key = decryptWithKey(keyDealerMessage, sk, keyString);
                    if (key != null) {
                        // Pushing keyIndex past qty ends the loop at the first key that decrypts;
                        // the extra 99 only keeps it above qty.
                        keyIndex = qty;
                        keyIndex += 99;
                    } else {
                        keyIndex++;
                    }
                } catch (Exception e2) {
                    keyIndex++;
                }
            }
            // Every one of the qty pieces failed to decrypt.
            if (key == null) {
                return 1711;
            }
            // The data is always taken from the last piece, whatever the count says.
            String dataString = messagePieces.lastElement();
            try {
                String result = decryptString(key, dataString);
                try {
                    Vector<String> fields = TextUtils.splitTokens(result, dFieldSeparator);
                    int len2 = fields.size();
                    if (len2 <= 0) {
                        return 1713;
                    }
                    String digitTemp = fields.get(0);
                    // Only "2", "3" or "4" is accepted; for example "1" returns 1711.
                    if (!digitTemp.equals("2") && !digitTemp.equals("3") && !digitTemp.equals("4")) {
                        return 1711;
                    }
                    // digit is cleared so it holds exactly this code. It stays set even if the
                    // charge-field decoding below fails.
                    digit.setLength(0);
                    digit.append(digitTemp);
                    fields.remove(0);
                    // For "4", the first two remaining fields are Base64 text, each replaced in
                    // place by its decoded form. A missing second field throws and returns 1425.
                    if (digitTemp.equals("4")) {
                        try {
                            String chargeKey = fields.get(0);
                            String decodedChargeKey = Base64TextDecoder.decode(chargeKey);
                            if (decodedChargeKey == null) {
                                return 1425;
                            }
                            fields.set(0, decodedChargeKey);
                            String chargeData = fields.get(1);
                            String decodedChargeData = Base64TextDecoder.decode(chargeData);
                            if (decodedChargeData == null) {
                                return 1425;
                            }
                            fields.set(1, decodedChargeData);
                        } catch (Exception e3) {
                            return 1425;
                        }
                    }
                    // The fields are appended, so anything already in dataFields is kept.
                    dataFields.addAll(fields);
                    return 0;
                } catch (Exception e4) {
                    // 1714 covers failures while splitting or handling the decrypted fields.
                    return 1714;
                }
            } catch (Exception e5) {
                // 1712 means the data piece could not be decrypted with the recovered key.
                return 1712;
            }
        } catch (Exception e6) {
        }
        // Reached only when the outer handler caught an exception, such as a bad count.
        return 1714;
    }
}
