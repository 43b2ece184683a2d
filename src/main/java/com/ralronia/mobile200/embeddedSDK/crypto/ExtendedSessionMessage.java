/*
 * Holds a session's device, status and configuration values and converts them to and from one
 * encrypted text string. encode joins the fields with '#' in a fixed order and encrypts the result
 * with a TextCipher. It then decodes that ciphertext into a fresh instance as a check before
 * handing it out. decode reverses the steps and, when the status is non-zero, also unpacks a
 * second '#' list carried inside the imei field through cipher.decodeText. Both methods report an
 * int status, 0 for success, instead of throwing, and SessionState.loadFrom reads a decoded
 * instance through its getters.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

import com.ralronia.mobile200.embeddedSDK.crypto.cipher.Base64Util;
import java.util.Random;
import java.util.Vector;

/**
 * Extended session message model
 *
 * Setters without a body accept values this message type does not keep.
 */
public class ExtendedSessionMessage implements TokenHandler {

    private int version = 0x01;
    private int hash = 0;
    private String sessionId = "";
    private int status = 0;
    private int port = 0;
    private String model = "";
    private String firmware = "";
    private String osVersion = "";
    private int attempts = 0;
    private int lastResult = 0;
    private int errorCode = 0;
    private String userName = "";
    private int timeout = 0;
    private int maxRetries = 0;
    private int pollInterval = 0x01;
    private int sequence = 0;
    private int checksum = 0;
    private String secret = "";

    private String serialNumber = "";
    private String imsi = "";
    private String imei = "";
    private String sessionKey = "";
    private int batchSize = 0x01;
    private int retryLimit = 0x01;
    private int sequenceNumber = 0x01;
    private int apiLevel = 0x01;
    private int mode = 0x01;
    private int priority = 0x01;
    private int flagA = 0x01;
    private int flagB = 0x01;
    private int flagC = 0x01;
    private int flagD = 0x01;
    private String signature = "";
    private String authToken = "";

    /**
     * Runs after the field initializers, so its values win where they differ: batchSize ends at 0
     * even though it is declared as 1. userName, serialNumber, imsi and imei are not reassigned
     * and keep their declared "", so no String field of a new message is null. encode calls
     * length() on serialNumber, signature, secret and authToken, so a null set through one of
     * those setters makes it return 2000.
     */
    public ExtendedSessionMessage() {
        this.version = 0x01;
        this.sessionId = "";
        this.hash = 0;
        this.batchSize = 0x00;
        this.status = 0;
        this.model = "";
        this.firmware = "";
        this.osVersion = "";
        this.sessionKey = "";
        this.errorCode = 0;
        this.checksum = 0;
        this.port = 0;
        this.attempts = 0x00;
        this.timeout = 0;
        this.maxRetries = 0;
        this.lastResult = 0;
        this.retryLimit = 0x01;
        this.pollInterval = 0x01;
        this.sequenceNumber = 0x01;
        this.apiLevel = 0x01;
        this.priority = 0x01;
        this.mode = 0x01;
        this.flagA = 0x01;
        this.flagC = 0x01;
        this.flagD = 0x01;
        this.flagB = 0x01;
        this.sequence = 0;
        this.authToken = "";
        this.secret = "";
        this.setSignature("");
    }

    /**
     * Token separator shared by encode and decode. Plain fields such as sessionId, model or
     * userName are appended as they are, so a '#' inside one of them becomes an extra separator
     * when decode splits the text.
     */
    private static String separator() {
        return "#";
    }

    /**
     * Builds the plain text, encrypts it and checks that it decodes before appending it to
     * outResult. Returns 0 on success, 1317 when the ciphertext does not decode with status 0, and
     * 2000 when any step throws. In both failure cases outResult is left as it was.
     */
    public static int encode(ExtendedSessionMessage message, com.ralronia.mobile200.embeddedSDK.crypto.TextCipher cipher, StringBuffer outResult) {
        StringBuilder builder = new StringBuilder();
        int status = 0;

        try {
            String separator = separator();
            int sequence;
            try {
                // Token 0 is a clock-seeded random value in 0 to 999999. decode never reads it, so
                // it only varies the plain text between calls with the same fields.
                sequence = new Random(System.currentTimeMillis()).nextInt(1000000);
            } catch (Exception ignored) {
                sequence = (int) System.currentTimeMillis() / 1234567;
            }

            // Token order here must match the indices decode reads: 0 random, 1 version, 2
            // protocol version, 3 sessionId, 4 hash, 5 batchSize, 6 status, 7 imsi, 8 imei, 9
            // sessionKey, 10 sequence, 11 osVersion, 12 model, 13 firmware, 14 userName, 15 port,
            // 16 serialNumber, 17 lastResult, 18 signature, 19 secret, 20 authToken.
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

            // serialNumber, signature, secret and authToken go through Base64Util only when
            // non-empty, so an empty value leaves nothing between its separators. decode likewise
            // calls Base64Util.decodeString only on a non-empty token.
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

            // authToken is the last token and has no separator after it, so the plain text always
            // holds 20 '#' separators besides any inside field values.
            builder.append(separator);
            String authToken = message.getAuthToken();
            if (authToken.length() > 0) {
                builder.append(Base64Util.encodeString(authToken.getBytes()));
            }

            String encrypted = cipher.encryptText(builder.toString());
            // The encrypted text must decode again before it is handed out
            ExtendedSessionMessage decoded = new ExtendedSessionMessage();
            // The check decodes into a throwaway instance, so the caller's message is never
            // modified by it. Any non-zero decode status turns into 1317; for example, a non-zero
            // status with an imsi that is not 40 characters makes decode return 2128 and this
            // method return 1317.
            if (decode(encrypted, cipher, decoded) != 0) {
                status = 1317;
            } else {
                // Appends rather than replaces, so text already in outResult stays in front of the
                // ciphertext.
                outResult.append(encrypted);
            }
        } catch (Exception ignored) {
            status = 2000;
        }

        return status;
    }

    /**
     * Decrypts input, splits it on '#' and writes the tokens into message through its setters.
     * Returns 0 on success and 2132 for null input. It returns 2131 when token 2 is not 1, and
     * 2128 or 2126 for a bad imsi or imei section. It returns 2133 when any step throws, such as a
     * non-numeric integer token or a missing token. message is written in place and may be left
     * partly filled on any non-zero return.
     */
    public static int decode(String input, com.ralronia.mobile200.embeddedSDK.crypto.TextCipher cipher, ExtendedSessionMessage message) {
        int status;
        if (input != null) {
            try {
                String separator = separator();
                String decrypted = cipher.decryptText(input);
                Vector<String> parts = TextUtils.splitTokens(decrypted, separator);
                // Version is stored before the protocol check, so a 2131 return still changes
                // message's version; token 0 is skipped.
                message.setVersion(Integer.parseInt(parts.elementAt(1)));
                if (Integer.parseInt(parts.elementAt(2)) != 1) {
                    return 2131;
                }

                // There is no token-count check before these reads, so a text with fewer than 19
                // tokens makes elementAt throw and ends in 2133.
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

                // Tokens 19 and 20 are optional. If either is missing or its Base64 decoding
                // throws, the field is set to "" and decoding carries on, so a text that ends at
                // the signature token is still accepted.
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

                // With status 0 decode stops here, so the imsi length and the imei section are not
                // checked, and the fields they would set keep their current values.
                if (message.getStatus() == 0) {
                    return 0;
                }

                // A non-zero status needs an imsi of exactly 40 characters; 39 or 41 both return
                // 2128.
                if (message.getImsi().length() != 40) {
                    return 2128;
                }

                // An imei of 0 to 2 characters skips the nested list and returns 0, with
                // errorCode, attempts and the imei-derived settings unchanged.
                if (message.getImei().length() > 2) {
                    // The imei text goes through cipher.decodeText before it is split on '#'.
                    String imeiPlain = cipher.decodeText(message.getImei());
                    Vector<String> imeiParts = TextUtils.splitTokens(imeiPlain, separator);
                    if (imeiParts.size() >= 11) {
                        message.setErrorCode(Integer.parseInt(imeiParts.elementAt(0)));
                        // attempts follows the sign of errorCode: 0 gives 2, 5 gives 1, and -3
                        // gives 0.
                        if (message.getErrorCode() == 0) {
                            message.setAttempts(2);
                        } else if (message.getErrorCode() > 0) {
                            message.setAttempts(1);
                        } else {
                            message.setAttempts(0);
                        }

                        message.setChecksum(Integer.parseInt(imeiParts.elementAt(1)));
                        // Token 2 must still parse as an integer even though setReservedValue
                        // keeps nothing. Token 9 goes to setReservedText, which also keeps
                        // nothing.
                        message.setReservedValue(Integer.parseInt(imeiParts.elementAt(2)));
                        message.setPollInterval(Integer.parseInt(imeiParts.elementAt(3)));
                        message.setRetryLimit(Integer.parseInt(imeiParts.elementAt(4)));
                        message.setFlagA(Integer.parseInt(imeiParts.elementAt(5)));
                        message.setApiLevel(Integer.parseInt(imeiParts.elementAt(6)));
                        message.setSequenceNumber(Integer.parseInt(imeiParts.elementAt(7)));
                        message.setFlagC(Integer.parseInt(imeiParts.elementAt(8)));
                        message.setReservedText(imeiParts.elementAt(9));

                        // An imei list of 11 to 16 tokens discards the flagA and flagC just parsed
                        // and resets both to 1. mode copies apiLevel and priority copies
                        // sequenceNumber; for example, apiLevel 3 and sequenceNumber 7 give mode 3
                        // and priority 7, with timeout and maxRetries set to 0.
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
                            // With 17 or more tokens, indices 10 to 16 supply the remaining
                            // settings, and tokens after 16 are ignored.
                            message.setFlagB(Integer.parseInt(imeiParts.elementAt(10)));
                            message.setMode(Integer.parseInt(imeiParts.elementAt(11)));
                            message.setPriority(Integer.parseInt(imeiParts.elementAt(12)));
                            message.setFlagD(Integer.parseInt(imeiParts.elementAt(13)));
                            message.setReservedData(imeiParts.elementAt(14));
                            message.setTimeout(Integer.parseInt(imeiParts.elementAt(15)));
                            message.setMaxRetries(Integer.parseInt(imeiParts.elementAt(16)));
                        }
                    } else {
                        return 2126;
                    }
                }

                return 0;
            } catch (Exception ignored) {
                status = 2133;
            }
        } else {
            status = 2132;
        }

        return status;
    }

    /**
     * Only the exact value 1 counts as enabled; 0, 2 or -1 all read as false in the isFlag
     * getters.
     */
    private boolean isEnabled(int value) {
        return value == 0x01;
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * Private, so version changes only when decode reads token 1; a new message starts at 1.
     */
    private void setVersion(int version) {
        this.version = version;
    }

    /**
     * Always 1, and decode rejects any text whose token 2 differs. A different value here would
     * therefore make encode's own check fail with 1317.
     */
    public int getProtocolVersion() {
        return 1;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getHash() {
        return this.hash;
    }

    public void setHash(int hash) {
        this.hash = hash;
    }

    public int getBatchSize() {
        return this.batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getRetryLimit() {
        return this.retryLimit;
    }

    public void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public int getPollInterval() {
        return this.pollInterval;
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setReservedText(String unused) {
    }

    public boolean isFlagA() {
        return this.isEnabled(this.flagA);
    }

    public void setFlagA(int flagA) {
        this.flagA = flagA;
    }

    public boolean isFlagC() {
        return this.isEnabled(this.flagC);
    }

    public void setFlagC(int flagC) {
        this.flagC = flagC;
    }

    public boolean isFlagB() {
        return this.isEnabled(this.flagB);
    }

    public void setFlagB(int flagB) {
        this.flagB = flagB;
    }

    public boolean isFlagD() {
        return this.isEnabled(this.flagD);
    }

    public void setFlagD(int flagD) {
        this.flagD = flagD;
    }

    public int getSequence() {
        return this.sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getFirmware() {
        return this.firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getSecret() {
        return this.secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setReservedValue(int unused) {
    }

    public void setReservedData(String unused) {
    }

    public int getAttempts() {
        return this.attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public int getMaxRetries() {
        return this.maxRetries;
    }

    public int getLastResult() {
        return this.lastResult;
    }

    /**
     * Returns the same field as getLastResult; SessionState.loadFrom reads lastResult through this
     * name.
     */
    public int getLastResultCode() {
        return this.lastResult;
    }

    public void setLastResult(int lastResult) {
        this.lastResult = lastResult;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSignature() {
        return this.signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getChecksum() {
        return this.checksum;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public String getImsi() {
        return this.imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getImei() {
        return this.imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getSequenceNumber() {
        return this.sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getApiLevel() {
        return this.apiLevel;
    }

    public void setApiLevel(int apiLevel) {
        this.apiLevel = apiLevel;
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
