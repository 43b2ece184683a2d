/*
 * Carries a smaller set of session values than ExtendedSessionMessage but writes and reads the
 * same 21-token '#' layout, encrypted with a TextCipher. encode builds the plain text, encrypts it
 * and checks that decode accepts it before appending it to the output. decode decrypts, splits and
 * stores the tokens through the setters. Of the nested imei values, only errorCode, apiLevel and
 * sequenceNumber are kept, so the rest are parsed just to check their format. Results are int
 * status codes, 0 for success.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

import com.ralronia.mobile200.embeddedSDK.crypto.cipher.Base64Util;
import java.util.Random;
import java.util.Vector;

/**
 * Session message definition
 *
 * Setters without a body accept values this message type does not keep.
 */
public class SessionMessage implements TokenHandler {
    private int version = 0x01;
    private int status = 0;
    private String serialNumber = "";
    private String sessionKey = "";
    private int sequence = 0;
    private String imsi = "";
    private String imei = "";
    private String model = "";
    private String firmware = "";
    private String osVersion = "";
    private String userName = "";
    private int errorCode = 0;
    private int port = 0;
    private int lastResult = 0;
    private String sessionId = "";
    private String secret = "";
    private String authToken = "";
    private int hash = 0;
    private int batchSize = 0;
    private int sequenceNumber = 0;
    private int apiLevel = 0;
    private String signature = "";

    /**
     * Constructor
     */
    public SessionMessage() {
        // Leaves serialNumber, imsi, imei and userName at their declared "", so no String field
        // starts as null. encode calls length() on serialNumber, signature, secret and authToken
        // and returns 2000 if one of them has been set to null.
        this.version = 0x01;
        this.sessionId = "";
        this.hash = 0;
        this.batchSize = 0;
        this.status = 0;
        this.model = "";
        this.firmware = "";
        this.osVersion = "";
        this.sessionKey = "";
        this.errorCode = 0;
        this.port = 0;
        this.lastResult = 0;
        // sequenceNumber and apiLevel are declared as 0, and these assignments make a new message
        // report 1 for both.
        this.sequenceNumber = 0x01;
        this.apiLevel = 0x01;
        this.sequence = 0;
        this.authToken = "";
        this.secret = "";
        this.setSignature("");
    }

    /**
     * Returns 0 and appends the ciphertext to outResult on success. It returns 1317 when decode
     * rejects the ciphertext and 2000 when any step throws, and outResult is only touched on
     * success. The token order written here is the one decode reads by index.
     */
    public static int encode(SessionMessage message, com.ralronia.mobile200.embeddedSDK.crypto.TextCipher cipher, StringBuffer outResult) {
        StringBuilder builder = new StringBuilder();
        try {
            String separator = separator();
            int sequence;
            try {
                // Token 0 is a clock-seeded random number in 0 to 999999 that decode skips, so it
                // only varies the plain text between calls.
                sequence = new Random(System.currentTimeMillis()).nextInt(1000000);
            } catch (Exception ignored) {
                sequence = (int) System.currentTimeMillis() / 1234567;
            }

            builder.append(sequence);
            builder.append(separator);
            builder.append(message.getVersion());
            builder.append(separator);
            builder.append(message.getProtocolVersion());
            builder.append(separator);
            builder.append(message.getSessionId());
            builder.append(separator);
            builder.append(message.getHash());
            builder.append(separator);
            builder.append(message.getBatchSize());
            builder.append(separator);
            builder.append(message.getStatus());
            builder.append(separator);
            builder.append(message.getImsi());
            builder.append(separator);
            builder.append(message.getImei());
            builder.append(separator);
            builder.append(message.getSessionKey());
            builder.append(separator);
            builder.append(message.getSequence());
            builder.append(separator);
            builder.append(message.getOsVersion());
            builder.append(separator);
            builder.append(message.getModel());
            builder.append(separator);
            builder.append(message.getFirmware());
            builder.append(separator);
            builder.append(message.getUserName());
            builder.append(separator);
            builder.append(message.getPort());
            builder.append(separator);

            // The four trailing text fields are Base64-encoded through Base64Util only when
            // non-empty, and decode decodes only non-empty tokens. Their raw text is never placed
            // between separators.
            String serialNumber = message.getSerialNumber();
            if (serialNumber.length() > 0) {
                builder.append(Base64Util.encodeString(serialNumber.getBytes()));
            }

            builder.append(separator);
            builder.append(message.getLastResult());
            builder.append(separator);
            String signature = message.getSignature();
            if (signature.length() > 0) {
                builder.append(Base64Util.encodeString(signature.getBytes()));
            }

            builder.append(separator);
            String secret = message.getSecret();
            if (secret.length() > 0) {
                builder.append(Base64Util.encodeString(secret.getBytes()));
            }

            // No separator follows authToken, so the plain text always contains 20 '#' separators
            // besides any inside field values, giving tokens 0 to 20.
            builder.append(separator);
            String authToken = message.getAuthToken();
            if (authToken.length() > 0) {
                builder.append(Base64Util.encodeString(authToken.getBytes()));
            }

            String encrypted = cipher.encryptText(builder.toString());
            // The encrypted text must decode again before it is handed out
            if (decode(encrypted, cipher, new SessionMessage()) != 0) {
                return 1317;
            }
            // Appends to any text outResult already holds; a null outResult throws here and gives
            // 2000.
            outResult.append(encrypted);
            return 0;
        } catch (Exception ignored) {
            return 2000;
        }
    }

    /**
     * Returns 0 on success, 2123 for null input, 2130 when token 2 is not 1, and 2124 for fewer
     * than 19 tokens. It returns 2127 or 2125 for a bad imsi or imei section, and 2129 when
     * anything throws, such as a decryption failure or a non-numeric integer token. message is
     * written in place and may be partly filled on a non-zero return.
     */
    public static int decode(String input, com.ralronia.mobile200.embeddedSDK.crypto.TextCipher cipher, SessionMessage message) {
        if (input == null) {
            return 2123;
        }
        try {
            String separator = separator();
            Vector<String> parts = TextUtils.splitTokens(cipher.decryptText(input), separator);
            // Version from token 1 is stored before any check, so a 2130 or 2124 return still
            // changes it.
            message.setVersion(Integer.parseInt(parts.elementAt(1)));
            if (Integer.parseInt(parts.elementAt(2)) != 1) {
                return 2130;
            }
            // Checked after the protocol test, so a short text with a wrong token 2 gives 2130,
            // not 2124. Nineteen tokens guarantee indices 0 to 18 below, while 19 and 20 stay
            // optional.
            if (parts.size() < 19) {
                return 2124;
            }

            message.setSessionId(parts.elementAt(3));
            message.setHash(Integer.parseInt(parts.elementAt(4)));
            message.setBatchSize(Integer.parseInt(parts.elementAt(5)));
            message.setStatus(Integer.parseInt(parts.elementAt(6)));
            message.setImsi(parts.elementAt(7));
            message.setImei(parts.elementAt(8));
            message.setSessionKey(parts.elementAt(9));
            message.setSequence(Integer.parseInt(parts.elementAt(10)));
            message.setOsVersion(parts.elementAt(11));
            message.setModel(parts.elementAt(12));
            message.setFirmware(parts.elementAt(13));
            message.setUserName(parts.elementAt(14));
            message.setPort(Integer.parseInt(parts.elementAt(15)));

            String serialNumber = parts.elementAt(16);
            if (serialNumber.length() > 0) {
                message.setSerialNumber(Base64Util.decodeString(serialNumber.getBytes()));
            }

            message.setLastResult(Integer.parseInt(parts.elementAt(17)));
            String signature = parts.elementAt(18);
            if (signature.length() > 0) {
                message.setSignature(Base64Util.decodeString(signature.getBytes()));
            }

            // A missing secret or authToken token, or one whose Base64 decoding throws, sets the
            // field to "" instead of failing, so a 19-token text is still accepted.
            try {
                String secret = parts.elementAt(19);
                if (secret.length() > 0) {
                    message.setSecret(Base64Util.decodeString(secret.getBytes()));
                }
            } catch (Exception ignored) {
                message.setSecret("");
            }

            try {
                String authToken = parts.elementAt(20);
                if (authToken.length() > 0) {
                    message.setAuthToken(Base64Util.decodeString(authToken.getBytes()));
                }
            } catch (Exception ignored) {
                message.setAuthToken("");
            }

            // Only a non-zero status triggers the imsi and imei checks; with status 0 the method
            // returns 0 right after the main tokens.
            if (message.getStatus() != 0) {
                // Exactly 40 characters are required; any other length returns 2127.
                if (message.getImsi().length() != 40) {
                    return 2127;
                }
                // An imei of up to 2 characters skips the nested list, leaving errorCode, apiLevel
                // and sequenceNumber as they were.
                if (message.getImei().length() > 2) {
                    // The imei text is passed through cipher.decodeText and split on '#'. It needs
                    // at least 11 tokens: indices 0 to 9 are always read, and 10 onward only when
                    // there are 17 or more.
                    Vector<String> imeiParts = TextUtils.splitTokens(cipher.decodeText(message.getImei()), separator);
                    if (imeiParts.size() < 11) {
                        return 2125;
                    }
                    // errorCode is stored. The attempts value derived from its sign (0 gives 2,
                    // positive gives 1, negative gives 0) goes to a setter that keeps nothing
                    // here.
                    message.setErrorCode(Integer.parseInt(imeiParts.elementAt(0)));
                    if (message.getErrorCode() == 0) {
                        message.setAttempts(2);
                    } else if (message.getErrorCode() > 0) {
                        message.setAttempts(1);
                    } else {
                        message.setAttempts(0);
                    }
                    // Of these, only apiLevel from token 6 and sequenceNumber from token 7 are
                    // kept, but every integer token must still parse or the method returns 2129.
                    message.setChecksum(Integer.parseInt(imeiParts.elementAt(1)));
                    message.setReservedValue(Integer.parseInt(imeiParts.elementAt(2)));
                    message.setPollInterval(Integer.parseInt(imeiParts.elementAt(3)));
                    message.setRetryLimit(Integer.parseInt(imeiParts.elementAt(4)));
                    message.setFlagA(Integer.parseInt(imeiParts.elementAt(5)));
                    message.setApiLevel(Integer.parseInt(imeiParts.elementAt(6)));
                    message.setSequenceNumber(Integer.parseInt(imeiParts.elementAt(7)));
                    message.setFlagC(Integer.parseInt(imeiParts.elementAt(8)));
                    message.setReservedText(imeiParts.elementAt(9));
                    // The reset values and the mode and priority copies all go to setters that
                    // keep nothing in this class, so neither branch changes stored state. The else
                    // branch still returns 2129 if tokens 10 to 13, 15 or 16 are not integers.
                    if (imeiParts.size() < 17) {
                        message.setFlagA(0x01);
                        message.setFlagB(0x01);
                        message.setMode(message.getApiLevel());
                        message.setPriority(message.getSequenceNumber());
                        message.setFlagD(0x01);
                        message.setReservedData("MQ==");
                        message.setFlagC(0x01);
                        message.setReservedText("MQ==");
                        message.setTimeout(0);
                        message.setMaxRetries(0);
                    } else {
                        message.setFlagB(Integer.parseInt(imeiParts.elementAt(10)));
                        message.setMode(Integer.parseInt(imeiParts.elementAt(11)));
                        message.setPriority(Integer.parseInt(imeiParts.elementAt(12)));
                        message.setFlagD(Integer.parseInt(imeiParts.elementAt(13)));
                        message.setReservedData(imeiParts.elementAt(14));
                        message.setTimeout(Integer.parseInt(imeiParts.elementAt(15)));
                        message.setMaxRetries(Integer.parseInt(imeiParts.elementAt(16)));
                    }
                }
            }
            return 0;
        } catch (Exception ignored) {
            return 2129;
        }
    }

    /**
     * Private, so version changes only through decode reading token 1.
     */
    private void setVersion(int version) {
        this.version = version;
    }

    /**
     * Same '#' separator and token order as ExtendedSessionMessage, so both types read and write
     * the same text layout.
     */
    private static String separator() {
        return "#";
    }

    public String getImei() {
        return this.imei;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return this.imsi;
    }

    public void setFlagA(int unused) {
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getSignature() {
        return this.signature;
    }

    public void setFlagB(int unused) {
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getSequence() {
        return this.sequence;
    }

    public void setReservedValue(int unused) {
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getFirmware() {
        return this.firmware;
    }

    public void setFlagD(int unused) {
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getVersion() {
        return this.version;
    }

    public void setFlagC(int unused) {
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getModel() {
        return this.model;
    }

    public void setChecksum(int unused) {
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public void setLastResult(int lastResult) {
        this.lastResult = lastResult;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setReservedText(String unused) {
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setAttempts(int unused) {
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setTimeout(int unused) {
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public int getLastResult() {
        return this.lastResult;
    }

    public void setMaxRetries(int unused) {
    }

    public void setReservedData(String unused) {
    }

    public int getPort() {
        return this.port;
    }

    public void setHash(int hash) {
        this.hash = hash;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getBatchSize() {
        return this.batchSize;
    }

    public void setApiLevel(int apiLevel) {
        this.apiLevel = apiLevel;
    }

    public int getHash() {
        return this.hash;
    }

    public void setPollInterval(int unused) {
    }

    public int getApiLevel() {
        return this.apiLevel;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setMode(int unused) {
    }

    public int getSequenceNumber() {
        return this.sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    public void setRetryLimit(int unused) {
    }

    public String getSecret() {
        return this.secret;
    }

    public void setPriority(int unused) {
    }

    /**
     * Always 1, the only value decode accepts in token 2.
     */
    public int getProtocolVersion() {
        return 1;
    }
}
