/*
 * Builds an eight-token '#' separated text from an ExtendedSessionMessage (a fixed 1, sessionId,
 * model, firmware, osVersion, sessionKey, status, batchSize), encrypts it with a TextCipher and
 * appends the ciphertext to a caller's buffer.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

/**
 * Simple text message encoder
 *
 */
class SimpleMessageEncoder {

    public static int encode(ExtendedSessionMessage message,
                             com.ralronia.mobile200.embeddedSDK.crypto.TextCipher cipher,
                             StringBuffer result) {
        StringBuffer buffer = new StringBuffer();
        int status = 0;

        // A null result returns 1314 before the message or cipher is touched. Any later exception,
        // such as one from a null message, returns 1300 and leaves result unchanged.
        if (result == null) {
            status = 1314;
        } else {
            try {
                int version = 0x01;
                buffer.append(version);
                buffer.append("#");
                buffer.append(message.getSessionId());
                buffer.append("#");
                buffer.append(message.getModel());
                buffer.append("#");
                buffer.append(message.getFirmware());
                buffer.append("#");
                buffer.append(message.getOsVersion());
                buffer.append("#");
                buffer.append(message.getSessionKey());
                buffer.append("#");
                buffer.append(message.getStatus());
                buffer.append("#");
                buffer.append(message.getBatchSize());

                // Unlike ExtendedSessionMessage.encode, there is no random leading token and no
                // decode check before appending.
                result.append(cipher.encryptText(buffer.toString()));
            } catch (Exception ignored) {
                status = 1300;
            }
        }

        return status;
    }

}
