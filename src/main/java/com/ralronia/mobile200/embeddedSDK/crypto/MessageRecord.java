/*
 * Holds one transaction record's fields, defaulting to empty strings and zeros. It can be filled
 * by parsing an encrypted '#'-separated string. parseRecord decrypts with the given TextCipher,
 * splits on '#', and fills mr only for type "1" with exactly ten fields. Other types with ten or
 * more fields return 0 and leave mr untouched. Null mr gives 1314; a short or mismatched field
 * count, a decryption failure or a number-parse failure gives 1321.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

import java.util.Vector;

class MessageRecord {
    private String transactionId = "";
    private String authCode = "";
    private String terminalId = "";
    private String serial = "";
    private String message = "";
    private int status = 0;
    private int retryCount = 0;
    private String reference = "";
    private long timestamp = 0;

    /**
     * Reassigns the same defaults the field initializers already set.
     */
    public MessageRecord() {
        this.transactionId = "";
        this.authCode = "";
        this.terminalId = "";
        this.serial = "";
        this.message = "";
        this.status = 0;
        this.retryCount = 0;
        this.reference = "";
        this.timestamp = 0L;
    }

    // Decrypts a '#'-separated record of ten fields into mr; returns 0 or an error code.
    static int parseRecord(String record, TextCipher cipher, MessageRecord mr) {
        int t;
        if (mr == null) {
            return 1314;
        }
        try {
            // decryptText can throw an unchecked CodecException, which the handler below turns
            // into 1321.
            String recordText = cipher.decryptText(record);
            Vector<String> messageTokens = TextUtils.splitTokens(recordText, "#");
            int len = messageTokens.size();
            if (len < 10) {
                return 1321;
            }
            String type = messageTokens.elementAt(0);
            // Only type "1" populates the record.
            if (type.equals("1")) {
                if (len != 10) {
                    return 1321;
                }
                // setType keeps nothing, so the type is not stored.
                mr.setType(type);
                // Field order is 1 transactionId, 2 terminalId, 3 serial, 4 message, 5 status, 6
                // authCode, 7 timestamp, 8 reference, 9 retryCount.
                mr.setTransactionId(messageTokens.elementAt(1));
                mr.setTerminalId(messageTokens.elementAt(2));
                mr.setSerial(messageTokens.elementAt(3));
                mr.setMessage(messageTokens.elementAt(4));
                // A non-numeric status leaves fields 1–4 already set while the method returns
                // 1321.
                mr.setStatus(Integer.parseInt(messageTokens.elementAt(5)));
                mr.setAuthCode(messageTokens.elementAt(6));
                mr.setTimestamp(Long.parseLong(messageTokens.elementAt(7)));
                mr.setReference(messageTokens.elementAt(8));
                mr.setRetryCount(Integer.parseInt(messageTokens.elementAt(9)));
            }
            t = 0;
        } catch (Exception e) {
            t = 1321;
        }
        return t;
    }

    /**
     * Ignores its argument.
     */
    public void setType(String type) {
    }

    public void setTransactionId(String id) {
        this.transactionId = id;
    }

    public void setAuthCode(String code) {
        this.authCode = code;
    }

    public void setTerminalId(String id) {
        this.terminalId = id;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(int value) {
        this.status = value;
    }

    public void setRetryCount(int value) {
        this.retryCount = value;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setTimestamp(long value) {
        this.timestamp = value;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public String getTerminalId() {
        return this.terminalId;
    }

    public String getSerial() {
        return this.serial;
    }

    public String getMessage() {
        return this.message;
    }

    public int getStatus() {
        return this.status;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public String getReference() {
        return this.reference;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
