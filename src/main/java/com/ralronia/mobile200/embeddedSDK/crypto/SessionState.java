/*
 * Keeps a snapshot of session settings taken from a decoded ExtendedSessionMessage and derives one
 * extra key string from it. Until loadFrom runs, the getters return the constructor defaults.
 * Those are empty strings, 1 for retryLimit, pollInterval, sequenceNumber and apiLevel, and 0 for
 * the other integers. loadFrom is package-private, so only code in this package refreshes the
 * state, and outside callers can only read it.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

import com.ralronia.mobile200.embeddedSDK.crypto.cipher.BlockCipher;

/**
 * Session state defaults
 *
 */
public class SessionState {

    protected String sessionId;
    protected String authToken;
    protected String sessionKey;
    protected String secret;
    protected String derivedKey;
    protected String serialNumber = "";
    protected int checksum;
    protected int errorCode;
    protected int sequenceNumber;
    protected int retryLimit;
    protected int pollInterval;
    protected int timeout;
    protected int maxRetries;
    protected int attempts;
    protected int lastResult;
    protected int mode;
    protected int apiLevel;
    protected int priority;
    protected int port;
    protected int sequence;
    protected int hash;

    public SessionState() {
        this.hash = 0;
        this.sessionId = "";
        this.errorCode = 0;
        this.checksum = 0;
        this.retryLimit = 0x01;
        this.pollInterval = 0x01;
        this.sequenceNumber = 0x01;
        this.apiLevel = 0x01;
        this.sequence = 0;
        this.sessionKey = "";
        this.derivedKey = "";
        this.authToken = "";
        this.secret = "";
    }

    public int getSequence() {
        return this.sequence;
    }

    /**
     * Copies every value from the message and replaces earlier ones, including serialNumber even
     * when the message holds "". derivationKey is used only for derivedKey, which is rebuilt only
     * when sessionId, model and osVersion are all non-null and non-empty. Otherwise derivedKey
     * keeps its value from a previous load, or "".
     */
    void loadFrom(ExtendedSessionMessage sessionMessage, byte[] derivationKey) {
        this.sequence = sessionMessage.getSequence();
        this.errorCode = sessionMessage.getErrorCode();
        this.port = sessionMessage.getPort();
        this.checksum = sessionMessage.getChecksum();
        this.apiLevel = sessionMessage.getApiLevel();
        this.sequenceNumber = sessionMessage.getSequenceNumber();
        this.mode = sessionMessage.getMode();
        this.priority = sessionMessage.getPriority();
        this.pollInterval = sessionMessage.getPollInterval();
        this.retryLimit = sessionMessage.getRetryLimit();
        this.sessionId = sessionMessage.getSessionId();
        this.serialNumber = sessionMessage.getSerialNumber();
        this.hash = sessionMessage.getHash();
        this.attempts = sessionMessage.getAttempts();
        this.timeout = sessionMessage.getTimeout();
        this.maxRetries = sessionMessage.getMaxRetries();
        this.secret = sessionMessage.getSecret();
        this.authToken = sessionMessage.getAuthToken();
        // Read through getLastResultCode, which returns the same field as getLastResult.
        this.lastResult = sessionMessage.getLastResultCode();
        this.sessionKey = sessionMessage.getSessionKey();

        if (sessionMessage.getSessionId() != null
                && sessionMessage.getSessionId().length() > 0
                && sessionMessage.getModel() != null
                && sessionMessage.getModel().length() > 0
                && sessionMessage.getOsVersion() != null
                && sessionMessage.getOsVersion().length() > 0) {
            // The derived key is sessionId followed by the uppercase hex of model plus osVersion,
            // encrypted with BlockCipher under derivationKey. For example, sessionId "S1" with
            // cipher output bytes 0x0a 0xff gives "S10AFF".
            String combined = sessionMessage.getModel() + sessionMessage.getOsVersion();
            try {
                BlockCipher cipher = new BlockCipher(derivationKey);
                String hex = new String(org.bouncycastle.util.encoders.Hex.encode(cipher.encryptText(combined)));
                this.derivedKey = sessionMessage.getSessionId() + hex.toUpperCase();
            } catch (Exception ignored) {
                // the derived key keeps its previous value
            }
        }
    }

    public String getDerivedKey() {
        return this.derivedKey;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public int getChecksum() {
        return this.checksum;
    }

    public int getAttempts() {
        return this.attempts;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public int getLastResult() {
        return this.lastResult;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public int getHash() {
        return this.hash;
    }

    public int getApiLevel() {
        return this.apiLevel;
    }

    public int getPollInterval() {
        return this.pollInterval;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public int getMode() {
        return this.mode;
    }

    public int getSequenceNumber() {
        return this.sequenceNumber;
    }

    public int getRetryLimit() {
        return this.retryLimit;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getMaxRetries() {
        return this.maxRetries;
    }

    public int getPort() {
        return this.port;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public String getSecret() {
        return this.secret;
    }
}
