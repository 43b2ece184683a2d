/*
 * Decodes a single message "key:data". The key piece is decrypted with a key built from the
 * session fields and the hex of sk, trying lower case first and then original case. The resulting
 * bytes decrypt the data piece, which is split on '&'. A type of "1" to "4" goes into digit, the
 * next field is appended to transactionData, and the rest go to dataFields, with the first two
 * Base64-decoded for type "4". The result is 0 on success or an 18xx or 1425 code.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

import com.ralronia.mobile200.embeddedSDK.crypto.hash.ChecksumUtil;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.Base64Util;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.StringCipher;

import java.util.Vector;

public class MessageDecoder {
    /**
     * Separates the key piece from the data piece.
     */
    private static String dValueSeparator = ":";
    /**
     * Separates fields inside the decrypted data.
     */
    private static String dFieldSeparator = "&";

    public static int decodeMessage(ExtendedSessionMessage keyDealerMessage, byte[] sk, String message, StringBuffer digit, StringBuffer transactionData, Vector<String> dataFields) {
        return parseMessage(keyDealerMessage, sk, message, digit, transactionData, dataFields);
    }

    private static String decryptString(byte[] key, String sourceText) throws Exception {
        StringCipher cipher = new StringCipher(key);
        return new String(decryptBytes(cipher, sourceText));
    }

    /**
     * Decrypts, strips the checksum and Base64-decodes; any failure becomes a bare Exception.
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
        String customAId = new String(org.bouncycastle.util.encoders.Hex.encode(sk));
        String keyMaterial = (osVersion + model + sessionId + customAId).toLowerCase();
        // Uses the first 32 characters of the combined text; shorter material makes substring
        // throw.
        byte[] keybytes = keyMaterial.substring(0, 32).getBytes();
        try {
            return decryptBytes(new StringCipher(keybytes), sourceText);
        } catch (Exception e) {
            // The failure is printed before the original-case retry, whose exception propagates.
            e.printStackTrace();
            String originalCaseKeyMaterial = osVersion + model + sessionId + customAId;
            return decryptBytes(new StringCipher(originalCaseKeyMaterial.substring(0, 32).getBytes()), sourceText);
        }
    }

    private static int parseMessage(ExtendedSessionMessage keyDealerMessage, byte[] sk, String message, StringBuffer digit, StringBuffer transactionData, Vector<String> dataFields) {
        try {
            Vector<String> dataPieces = TextUtils.splitTokens(message, dValueSeparator);
            int len = dataPieces.size();
            // Fewer than two pieces returns 1810; pieces beyond the second are ignored.
            if (len < 2) {
                return 1810;
            }
            String keyString = dataPieces.get(0);
            byte[] key = null;
            try {
                // A failure is swallowed, leaving key null so the next check returns 1811.
                key = decryptWithKey(keyDealerMessage, sk, keyString);
            } catch (Exception e2) {
            }
            if (key == null) {
                return 1811;
            }
            String dataString = dataPieces.get(1);
            try {
                String result = decryptString(key, dataString);
                try {
                    Vector<String> fields = TextUtils.splitTokens(result, dFieldSeparator);
                    int len2 = fields.size();
                    if (len2 <= 0) {
                        return 1813;
                    }
                    // The type is trimmed, so " 2" is accepted.
                    String type = fields.get(0).trim();
                    if (type.equals("1") || type.equals("2") || type.equals("3") || type.equals("4")) {
                        // digit is cleared, but transactionData is only appended to, so any
                        // earlier content stays.
                        digit.setLength(0);
                        digit.append(type);
                        fields.remove(0);
                        // If no field follows the type, get throws and the handler returns 1814,
                        // with digit already set.
                        transactionData.append(fields.get(0));
                        fields.remove(0);
                        // A charge key that fails to decode returns 1425; a charge data field that
                        // fails or is missing returns 1816.
                        if (type.equals("4")) {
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
                                    return 1816;
                                }
                                fields.set(1, decodedChargeData);
                            } catch (Exception e3) {
                                return 1816;
                            }
                        }
                        // Appends the remaining fields without clearing dataFields.
                        dataFields.addAll(fields);
                        return 0;
                    }
                    // An unknown type returns 1811, the same code as a key failure.
                    return 1811;
                } catch (Exception e4) {
                    // Failure while splitting or reading the decrypted fields.
                    return 1814;
                }
            } catch (Exception e5) {
                // The data piece could not be decrypted with the recovered key.
                return 1812;
            }
        } catch (Exception e6) {
        }
        // Reached only after the outermost handler caught an exception.
        return 1814;
    }
}
