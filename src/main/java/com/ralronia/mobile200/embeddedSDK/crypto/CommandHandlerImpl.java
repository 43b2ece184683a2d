package com.ralronia.mobile200.embeddedSDK.crypto;

import java.util.Vector;

import app.otp.impl.OtpGeneratorFactory;
import app.otp.spi.OtpGenerator;

import com.ralronia.mobile200.embeddedSDK.session.KeyHolder;

/*
 Works on the records as the session handler hands them over: the blob text in a UserInfo is an
 ExtendedSessionMessage encrypted by a KeyedTextCipher under the session key. A change decodes the
 record, sets one field and encodes it again; the blob is only replaced when that succeeds.
 Methods return 0 on success, otherwise the code of the step that failed (2132 for a missing blob,
 the 21xx codes of decode, 1317 or 2000 of encode).
 */
public class CommandHandlerImpl implements CommandHandler {

    private static TextCipher cipher(KeyHolder keyHolder) {
        try {
            return new KeyedTextCipher(keyHolder.getKey());
        } catch (CodecException e) {
            throw sneakyThrow(e);
        }
    }

    private static int read(UserInfo userInfo, KeyHolder keyHolder, ExtendedSessionMessage message) {
        String input = userInfo == null ? null : userInfo.getValue();
        return ExtendedSessionMessage.decode(input, cipher(keyHolder), message);
    }

    private static int write(UserInfo userInfo, KeyHolder keyHolder, ExtendedSessionMessage message) {
        StringBuffer result = new StringBuffer();
        int status = ExtendedSessionMessage.encode(message, cipher(keyHolder), result);
        if (status == 0) {
            userInfo.setValue(result.toString());
        }
        return status;
    }

    /**
     * Percent of the current time step already passed, 100 in its last second; the step is the
     * record's period (retry limit), as the token list reads it.
     */
    private static int progress(ExtendedSessionMessage message) {
        int period = message.getRetryLimit();
        int elapsed = (int) ((System.currentTimeMillis() / 1000 + 1) % period);
        return elapsed == 0 ? 100 : elapsed * 100 / period;
    }

    /**
     * Creates the blob of an app Session.
     */
    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder) {
        StringBuffer result = new StringBuffer();
        int status = SessionMessage.encode(new SessionMessage(), cipher(keyHolder), result);
        if (status == 0) {
            userInfo.setValue(result.toString());
        }
        return status;
    }

    /**
     * Creates a new record with a fresh session id.
     */
    @Override
    public int update(final UserInfo userInfo, final KeyHolder keyHolder) {
        ExtendedSessionMessage message = new ExtendedSessionMessage();
        message.setSessionId(TextUtils.generateSessionId());
        return write(userInfo, keyHolder, message);
    }

    /**
     * Decodes the record into the state (details or counter); the port carries the progress of
     * the current time step.
     */
    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
            final SessionState state) {
        ExtendedSessionMessage message = new ExtendedSessionMessage();
        int status = read(userInfo, keyHolder, message);
        if (status == 0 && state != null) {
            state.loadFrom(message, keyHolder.getKey());
            state.port = progress(message);
        }
        return status;
    }

    /**
     * Label: the server URL of the record.
     */
    @Override
    public int insert(final UserInfo userInfo, final KeyHolder keyHolder,
            final String value) {
        ExtendedSessionMessage message = new ExtendedSessionMessage();
        int status = read(userInfo, keyHolder, message);
        if (status != 0) {
            return status;
        }
        message.setSecret(value);
        return write(userInfo, keyHolder, message);
    }

    /**
     * Title: the name shown for the record.
     */
    @Override
    public int apply(final UserInfo userInfo, final KeyHolder keyHolder,
            final String value) {
        ExtendedSessionMessage message = new ExtendedSessionMessage();
        int status = read(userInfo, keyHolder, message);
        if (status != 0) {
            return status;
        }
        message.setSerialNumber(value);
        return write(userInfo, keyHolder, message);
    }

    /**
     * Description: the text shown while the record is not active.
     */
    @Override
    public int process(UserInfo userInfo, KeyHolder keyHolder, String value) {
        ExtendedSessionMessage message = new ExtendedSessionMessage();
        int status = read(userInfo, keyHolder, message);
        if (status != 0) {
            return status;
        }
        message.setAuthToken(value);
        return write(userInfo, keyHolder, message);
    }

    /**
     * Owner: the user name of the record.
     */
    @Override
    public int fetch(UserInfo userInfo, KeyHolder keyHolder, String value) {
        ExtendedSessionMessage message = new ExtendedSessionMessage();
        int status = read(userInfo, keyHolder, message);
        if (status != 0) {
            return status;
        }
        message.setUserName(value);
        return write(userInfo, keyHolder, message);
    }

    /**
     * One-time code of the record: 6-digit HMAC-SHA1 TOTP over the 20-byte seed the record keeps
     * as 40 hex characters (its imsi), stepped by the record's period.
     */
    @Override
    public int query(final UserInfo userInfo, final KeyHolder keyHolder,
            final String value, final StringBuffer response) {
        ExtendedSessionMessage message = new ExtendedSessionMessage();
        int status = read(userInfo, keyHolder, message);
        if (status != 0) {
            return status;
        }
        OtpGenerator generator = new OtpGeneratorFactory().create();
        try {
            generator.setKey(org.bouncycastle.util.encoders.Hex.decode(message.getImsi()));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        response.append(generator.generate(6, message.getRetryLimit(), 0));
        return 0;
    }

    // The methods below are reached by SdkFacade only; their work comes with it.

    @Override
    public int dispatch(final KeyHolder keyHolder, final String value,
            final Vector<String> tokens) {
        return 0;
    }

    @Override
    public int dispatch(final KeyHolder keyHolder, final Vector<String> tokens,
            final StringBuffer response) {
        return 0;
    }

    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
            final int code) {
        return 0;
    }

    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
            final String value) {
        return 0;
    }

    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
            final String first, final String second, final String third,
            final StringBuffer response) {
        return 0;
    }

    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
            final String value, final StringBuffer response) {
        return 0;
    }

    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
            final String value, final StringBuffer firstResponse,
            final StringBuffer secondResponse, final Vector<String> tokens) {
        return 0;
    }

    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
            final String value, final Vector<String> tokens, final StringBuffer response) {
        return 0;
    }

    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
            final StringBuffer response) {
        return 0;
    }

    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
            final Vector<String> tokens, final StringBuffer response) {
        return 0;
    }

    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
            final boolean flag, final String value,
            final StringBuffer firstResponse, final StringBuffer secondResponse) {
        return 0;
    }

    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder context,
            final String value, final StringBuffer response,
            final Vector<String> tokens) {
        return 0;
    }

    @Override
    public int query(final KeyHolder keyHolder, final String value,
            final Vector<String> tokens) {
        return 0;
    }

    @Override
    public int query(final KeyHolder keyHolder, final Vector<String> tokens,
            final StringBuffer response) {
        return 0;
    }

    @Override
    public int query(final UserInfo userInfo, final KeyHolder keyHolder) {
        return 0;
    }

    @Override
    public int query(final UserInfo userInfo, final KeyHolder keyHolder, final String value) {
        return 0;
    }

    @Override
    public int query(final UserInfo userInfo, final KeyHolder keyHolder,
            final StringBuffer response) {
        return 0;
    }

    @Override
    public int query(final UserInfo userInfo, final KeyHolder keyHolder,
            final Vector<String> tokens, final StringBuffer response) {
        return 0;
    }

    @Override
    public int update(final KeyHolder keyHolder, final String value,
            final Vector<String> tokens) {
        return 0;
    }

    @Override
    public int update(final UserInfo userInfo, final KeyHolder keyHolder, final String value) {
        return 0;
    }

    @Override
    public int update(final UserInfo userInfo, final KeyHolder keyHolder,
            final String value, final StringBuffer response) {
        return 0;
    }

    @Override
    public int update(final UserInfo userInfo, final KeyHolder keyHolder,
            final StringBuffer response) {
        return 0;
    }

    @Override
    public int update(final UserInfo userInfo, final KeyHolder keyHolder,
            final Vector<String> tokens, final StringBuffer response) {
        return 0;
    }

    @Override
    public int remove(final KeyHolder keyHolder, final String value,
            final Vector<String> tokens) {
        return 0;
    }

    @Override
    public int remove(final UserInfo userInfo, final KeyHolder keyHolder,
            final String value) {
        return 0;
    }

    @Override
    public int remove(final UserInfo userInfo, final KeyHolder keyHolder,
            final Vector<String> tokens, final StringBuffer response) {
        return 0;
    }

    @Override
    public int insert(final UserInfo userInfo, final KeyHolder keyHolder,
            final Vector<String> tokens, final StringBuffer response) {
        return 0;
    }

    @Override
    public int handle(UserInfo userInfo, KeyHolder keyHolder, String value) {
        return 0;
    }

    @Override
    public int invoke(UserInfo userInfo, KeyHolder keyHolder, String value) {
        return 0;
    }

    @Override
    public int check(UserInfo userInfo, KeyHolder keyHolder, String value) {
        return 0;
    }

    @Override
    public int resolve(UserInfo userInfo, KeyHolder keyHolder, String value) {
        return 0;
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
