/*
 * Implements the crypto CommandHandler over an encrypted record blob kept in a UserInfo. Each
 * working method builds a fresh ExtendedSessionMessage and fills it through read, which decrypts
 * with a KeyedTextCipher built from the KeyHolder's key. The method then either reports fields
 * outward (session state, one-time codes, push and QR contents) or changes the record and writes
 * it back through write, mostly by way of change. The two token queries never touch a record: they
 * key a TokenGenerator from a hex app key or from the TokenSeed fallback while holding the
 * TokenGenerator class lock. Checked exceptions from building the cipher or decoding the seed
 * escape unchecked through sneakyThrow.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

import java.util.Vector;

import app.otp.impl.OtpGeneratorFactory;
import app.otp.spi.OtpGenerator;

import com.ralronia.mobile200.controller.AppConfig;
import com.ralronia.mobile200.embeddedSDK.session.KeyHolder;

/*
 Works on the records as the session handler hands them over: the blob text in a UserInfo is an
 ExtendedSessionMessage encrypted by a KeyedTextCipher under the session key. A change decodes the
 record, sets one field and encodes it again; the blob is only replaced when that succeeds.
 Methods return 0 on success, otherwise the code of the step that failed (2132 for a missing blob,
 the 21xx codes of decode, 1317 or 2000 of encode).
 */
public class CommandHandlerImpl implements CommandHandler {

    /**
     * Builds a new cipher from the holder's key on every read and write. A CodecException from
     * KeyedTextCipher leaves unchecked through sneakyThrow, so callers get a throw rather than a
     * status code.
     */
    private static TextCipher cipher(KeyHolder keyHolder) {
        try {
            return new KeyedTextCipher(keyHolder.getKey());
        } catch (CodecException e) {
            throw sneakyThrow(e);
        }
    }

    private static int read(UserInfo userInfo, KeyHolder keyHolder, ExtendedSessionMessage message) {
        // A null UserInfo becomes a null blob that decode reports as a status. keyHolder must
        // still be non-null, because cipher reads its key before decode runs.
        String input = userInfo == null ? null : userInfo.getValue();
        return ExtendedSessionMessage.decode(input, cipher(keyHolder), message);
    }

    private static int write(UserInfo userInfo, KeyHolder keyHolder, ExtendedSessionMessage message) {
        // Unlike read, write needs a non-null userInfo because it calls setValue. The text is
        // built in a local buffer, so a failed encode never leaves a partial blob behind.
        StringBuffer result = new StringBuffer();
        int status = ExtendedSessionMessage.encode(message, cipher(keyHolder), result);
        if (status == 0) {
            userInfo.setValue(result.toString());
        }
        return status;
    }

    /**
     * The record's seed: 20 bytes, kept as 40 hex characters in its imsi.
     */
    private static byte[] seed(ExtendedSessionMessage message) {
        // Any failure of Hex.decode on the stored text is not caught here and reaches the caller.
        return org.bouncycastle.util.encoders.Hex.decode(message.getImsi());
    }

    /**
     * Percent of the current time step already passed, 100 in its last second; the step is the
     * record's period (retry limit), as the token list reads it.
     */
    private static int progress(ExtendedSessionMessage message) {
        int period = message.getRetryLimit();
        // The +1 moves the reading one second ahead, so the last second of a step gives 0, which
        // maps to 100. With a period of 30, a time where t % 30 = 14 gives elapsed 15 and a result
        // of 50, and t % 30 = 29 gives 100. A period of 0 makes % throw ArithmeticException.
        int elapsed = (int) ((System.currentTimeMillis() / 1000 + 1) % period);
        return elapsed == 0 ? 100 : elapsed * 100 / period;
    }

    /**
     * Creates the blob of an app Session.
     */
    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder) {
        StringBuffer result = new StringBuffer();
        // Encodes a default SessionMessage, not an ExtendedSessionMessage. It overwrites whatever
        // blob userInfo held without reading it first.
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
        // Starts from a default message rather than the stored one. Every field except the session
        // id is reset, and the old blob is replaced.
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
        // A null state still decodes the record and returns its status. The port is set after
        // loadFrom, so it holds the step progress whatever loadFrom put there.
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
        // value is stored as given, null included. The record is rewritten even when the field
        // already holds that value.
        return change(userInfo, keyHolder, message -> message.setSecret(value));
    }

    /**
     * Title: the name shown for the record.
     */
    @Override
    public int apply(final UserInfo userInfo, final KeyHolder keyHolder,
            final String value) {
        return change(userInfo, keyHolder, message -> message.setSerialNumber(value));
    }

    /**
     * Description: the text shown while the record is not active.
     */
    @Override
    public int process(UserInfo userInfo, KeyHolder keyHolder, String value) {
        return change(userInfo, keyHolder, message -> message.setAuthToken(value));
    }

    /**
     * Owner: the user name of the record.
     */
    @Override
    public int fetch(UserInfo userInfo, KeyHolder keyHolder, String value) {
        return change(userInfo, keyHolder, message -> message.setUserName(value));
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
        // A failed read returns before anything is appended, so response is left untouched on
        // error.
        if (status != 0) {
            return status;
        }
        OtpGenerator generator = new OtpGeneratorFactory().create();
        try {
            // A failing seed decode or setKey is rethrown unchecked instead of being returned as a
            // status.
            generator.setKey(seed(message));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        response.append(generator.generate(6, message.getRetryLimit(), 0));
        return 0;
    }

    // The methods here and further down that return 0 and do nothing are not called by the app:
    // SdkFacade, DataRecord and Session call none of the DeviceSession methods that lead to them.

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

    /**
     * Checks the token PIN, kept in the record's signature, and counts the wrong tries in its
     * sequence: 0 when it matches (the count starts again), 1436 when wrong, 1438 when one try is
     * left and 1437 once the tries are used up; then the record turns to state 6 (locked, not yet
     * reported) and every later check answers 1437.
     */
    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
            final String value) {
        ExtendedSessionMessage message = new ExtendedSessionMessage();
        int status = read(userInfo, keyHolder, message);
        int tries = AppConfig.getMaxAttempts();
        // A record whose count has already reached the limit answers 1437 without comparing the
        // PIN or writing anything. Even the right PIN is refused until update sets hash 2, which
        // resets the count. A read failure takes precedence over the lock.
        if (status != 0 || message.getSequence() >= tries) {
            return status != 0 ? status : 1437;
        }
        // value must be non-null. A record whose signature is null never matches.
        if (value.equals(message.getSignature())) {
            message.setSequence(0);
        } else {
            message.setSequence(message.getSequence() + 1);
            // Worked with a limit of 3: from 0, the first wrong PIN gives count 1 and 1436, the
            // second gives count 2 (limit - 1) and 1438, and the third gives count 3, 1437 and
            // hash 6. With a limit of 1, the first wrong PIN goes straight to 1437, so 1438 never
            // appears.
            status = message.getSequence() >= tries ? 1437 : message.getSequence() == tries - 1 ? 1438 : 1436;
            if (status == 1437) {
                message.setHash(6);
            }
        }
        // The record is written on a match too, so the stored count goes back to 0. If writing
        // fails, its code is returned in place of the PIN result and the stored count stays as it
        // was.
        int written = write(userInfo, keyHolder, message);
        return written != 0 ? written : status;
    }

    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
            final String first, final String second, final String third,
            final StringBuffer response) {
        return 0;
    }

    /**
     * Response code over the given data (a scanned challenge): 6 digits of HMAC-SHA1 over it,
     * keyed with the record's seed, truncated as the one-time codes are (RFC 4226).
     */
    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
            final String value, final StringBuffer response) {
        ExtendedSessionMessage message = new ExtendedSessionMessage();
        int status = read(userInfo, keyHolder, message);
        if (status != 0) {
            return status;
        }
        org.bouncycastle.crypto.macs.HMac mac = new org.bouncycastle.crypto.macs.HMac(new org.bouncycastle.crypto.digests.SHA1Digest());
        mac.init(new org.bouncycastle.crypto.params.KeyParameter(seed(message)));
        // getBytes uses the platform default charset, so the result for non-ASCII challenge text
        // depends on the device's setting.
        byte[] data = value.getBytes();
        byte[] h = new byte[20];
        mac.update(data, 0, data.length);
        mac.doFinal(h, 0);
        // Dynamic truncation: the low four bits of the last byte pick an offset from 0 to 15, so
        // the four bytes read end at index 18 at most, inside the 20-byte digest. Masking the
        // first byte with 0x7f keeps the 31-bit value positive. For example, a value of 1004567
        // leaves 4567 after % 1000000 and is padded to 004567.
        int o = h[19] & 0xf;
        response.append(String.format("%06d", ((h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff)) % 1000000));
        return 0;
    }

    /**
     * Push command: a MessageDecoder message under the record's keys (OS version, model, session
     * id and the seed); its kind goes to the first response, its transaction data to the second
     * and its fields to tokens.
     */
    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
            final String value, final StringBuffer firstResponse,
            final StringBuffer secondResponse, final Vector<String> tokens) {
        ExtendedSessionMessage message = new ExtendedSessionMessage();
        int status = read(userInfo, keyHolder, message);
        if (status != 0) {
            return status;
        }
        // The decoded record itself goes to MessageDecoder together with its seed, and
        // MessageDecoder's status is returned unchanged.
        return MessageDecoder.decodeMessage(message, seed(message),
                value, firstResponse, secondResponse, tokens);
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

    /**
     * Transaction QR: the type (2, 3 or 4) goes to response and the fields to tokens; the key
     * blocks are opened with the record's seed.
     */
    @Override
    public int dispatch(final UserInfo userInfo, final KeyHolder keyHolder,
            final String value, final StringBuffer response,
            final Vector<String> tokens) {
        ExtendedSessionMessage message = new ExtendedSessionMessage();
        int status = read(userInfo, keyHolder, message);
        return status != 0 ? status : BatchMessageDecoder.decodeMessages(message,
                seed(message), value, response, tokens);
    }

    /**
     * Reply token: tokens holds the app key in hex (empty when there is none) on the way in and
     * the reply's fields on the way out; 1200 when the token does not verify under that key.
     */
    @Override
    public int query(final KeyHolder keyHolder, final String value,
            final Vector<String> tokens) {
        // All token work in this class holds the TokenGenerator class lock, so two token calls
        // from here never run at once. remove(0) takes the key out of the caller's vector before
        // verifying, so on return tokens no longer holds it, even when the result is 1200. An
        // empty vector throws instead of returning a code.
        synchronized (TokenGenerator.class) {
            try {
                return new TokenGenerator(secret(tokens.remove(0))).verifyToken(value, tokens);
            } catch (TokenException e) {
                return 1200;
            }
        }
    }

    /**
     * Request token: tokens[0] is the app key in hex (empty when there is none), the others are
     * the fields, joined by '&'.
     */
    @Override
    public int query(final KeyHolder keyHolder, final Vector<String> tokens,
            final StringBuffer response) {
        StringBuilder fields = new StringBuilder();
        // The loop starts at 1 to skip the key: tokens [key, a=1, b=2] give a=1&b=2, and a vector
        // holding only the key gives an empty string. Unlike the verifying query, this one leaves
        // the key in tokens.
        for (int i = 1; i < tokens.size(); i++) {
            fields.append(i > 1 ? "&" : "").append(tokens.get(i));
        }
        synchronized (TokenGenerator.class) {
            try {
                response.append(new TokenGenerator(secret(tokens.get(0))).generateToken(fields.toString(), null));
                return 0;
            } catch (TokenException e) {
                return 1200;
            }
        }
    }

    /**
     * The secret the text tokens are keyed with: the server's app key once the app holds one,
     * before that the codec's own seed, which app and server share.
     */
    private static byte[] secret(String appKey) {
        // The fallback is stored as Base64 of hex text, so it is Base64-decoded first and then
        // hex-decoded just like an app key. appKey must be non-null, because its length is read.
        return org.bouncycastle.util.encoders.Hex.decode(appKey.length() > 0 ? appKey
                : com.ralronia.mobile200.embeddedSDK.crypto.cipher.Base64Util.decodeString(TokenSeed.encodedSeed));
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

    /**
     * State: sets the record's hash (its kind: 2 normal, 4 locked, 5 migrated) to the value; a
     * record turned normal again gets its PIN tries back.
     */
    @Override
    public int update(final UserInfo userInfo, final KeyHolder keyHolder, final String value) {
        // parseInt runs inside the change, so a non-numeric value throws before write and the
        // stored blob is left as it was. Setting 2 after the PIN lock of dispatch (hash 6) gives
        // the record its tries back. Setting 4 or 5 keeps the current count.
        return change(userInfo, keyHolder, message -> {
            message.setHash(Integer.parseInt(value));
            if (message.getHash() == 2) {
                message.setSequence(0);
            }
        });
    }

    /** A change made to a decoded record before it is written back. */
    private interface Change {
        void apply(ExtendedSessionMessage message);
    }

    /** Reads the record, applies the change and writes the record back; a record that can't be read stays as it is. */
    private int change(UserInfo userInfo, KeyHolder keyHolder, Change change) {
        ExtendedSessionMessage message = new ExtendedSessionMessage();
        int status = read(userInfo, keyHolder, message);
        if (status != 0) {
            return status;
        }
        // The change works only on the decoded copy. If it throws, write is never reached and the
        // blob keeps its old value.
        change.apply(message);
        return write(userInfo, keyHolder, message);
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

    /**
     * Fills the record with the fields the server issued, in record order: session id, hash,
     * status, imsi (the seed), imei (the settings), OS version, model, serial number, last result
     * and auth token.
     */
    @Override
    public int insert(final UserInfo userInfo, final KeyHolder keyHolder,
            final Vector<String> tokens, final StringBuffer response) {
        ExtendedSessionMessage message = new ExtendedSessionMessage();
        int status = read(userInfo, keyHolder, message);
        if (status != 0) {
            return status;
        }
        // tokens must hold at least ten entries, and the entries at 1, 2 and 8 must parse as ints;
        // otherwise an exception leaves the blob untouched. Fields outside this list keep their
        // decoded values, and response is not used.
        message.setSessionId(tokens.get(0));
        message.setHash(Integer.parseInt(tokens.get(1)));
        message.setStatus(Integer.parseInt(tokens.get(2)));
        message.setImsi(tokens.get(3));
        message.setImei(tokens.get(4));
        message.setOsVersion(tokens.get(5));
        message.setModel(tokens.get(6));
        message.setSerialNumber(tokens.get(7));
        message.setLastResult(Integer.parseInt(tokens.get(8)));
        message.setAuthToken(tokens.get(9));
        return write(userInfo, keyHolder, message);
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
        // T is inferred as RuntimeException at each call, so the compiler asks for no throws
        // clause, and the erased cast lets the original checked exception out unchanged. The
        // return type only exists so callers can write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
