/*
 * Wraps one KeyHolder, built from an IV, a key and a separator-prefixed digest of auth data, and
 * hands it to a new CommandHandler on every SessionHandler and TokenSink call. initializeKeys sets
 * the shared session and initialized fields, and most methods return 1450 until it has returned 0.
 * A typical call copies the record's blob bytes into a UserInfo, runs one handler verb, then
 * writes the bytes back; results come back through StringBuffer, Vector, ColumnSet, Counter or
 * SessionConfig arguments. The public method names often differ from the handler verb they reach,
 * so check the call chain before changing either side.
 */
package com.ralronia.mobile200.embeddedSDK.session;

import com.ralronia.mobile200.embeddedSDK.ColumnSet;
import com.ralronia.mobile200.embeddedSDK.Counter;
import com.ralronia.mobile200.embeddedSDK.DataRecord;
import com.ralronia.mobile200.embeddedSDK.RalroniaMobile200EmbeddedSDK_AppBlob;
import com.ralronia.mobile200.embeddedSDK.Session;
import com.ralronia.mobile200.embeddedSDK.SessionConfig;
import com.ralronia.mobile200.embeddedSDK.crypto.CommandHandler;
import com.ralronia.mobile200.embeddedSDK.crypto.CommandHandlerFactory;
import com.ralronia.mobile200.embeddedSDK.crypto.SessionState;
import com.ralronia.mobile200.embeddedSDK.crypto.TokenSink;
import com.ralronia.mobile200.embeddedSDK.crypto.UserInfo;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.DigestUtil;
import com.ralronia.mobile200.embeddedSDK.handler.SessionHandler;

import java.io.Serializable;
import java.util.Vector;

/*
 Forwards each call to the command handler, copying the blob value into a UserInfo
 before the call and back into the caller's blob afterwards.
 Methods return 0 on success, otherwise a numeric error code
 (1450 when the session has not been initialized).
 */
public class DeviceSession implements SessionHandler, TokenSink, Serializable
{
    /**
     * Guard flag read by most public methods and helpers; it is set only by initialize, true for a
     * valid KeyHolder and false for an invalid one.
     */
    private boolean initialized;

    /**
     * Key material passed as the session argument to every handler call; it stays null until
     * initialize has built a KeyHolder.
     */
    private KeyHolder session;
    /**
     * Separator byte put in front of the digest; it is recorded on each initialize call and not
     * read elsewhere in this class.
     */
    private char keySeparator;

   /**
    * A new instance rejects guarded calls with 1450 until initializeKeys succeeds.
    */
   public DeviceSession()
    {
        initialized = false;
        session = null;
    }

    /**
     * Only two SessionState fields reach the Counter: the port goes to reportProgress and the last
     * result becomes the counter value. Callers run this only after a zero dispatch result.
     */
    private void copyResult(SessionState sessionState, Counter counter) {
        counter.reportProgress(sessionState.getPort());
        counter.setValue(sessionState.getLastResult());
    }

    /**
     * Copies handler output into the caller's SessionConfig by fixed pairing, not by matching
     * names (getSequence feeds setHost, getPort feeds setTimeout, and so on). Calls run in order,
     * so when one setter appears twice the later value is the one that remains.
     */
    private void copyFullResult(SessionState sessionState, SessionConfig config) {
        config.setHost(sessionState.getSequence());
        config.setMode(sessionState.getErrorCode());
        config.setTimeout(sessionState.getPort());
        config.setLimit(sessionState.getChecksum());
        config.setOffset(sessionState.getApiLevel());
        config.setVersion(sessionState.getPollInterval());
        config.setStep(sessionState.getMode());
        config.setLevel(sessionState.getSequenceNumber());
        config.setSize(sessionState.getRetryLimit());
        config.setTotal(sessionState.getPriority());
        config.setName(sessionState.getSessionId());
        config.setTitle(sessionState.getSerialNumber());
        config.setCode(sessionState.getHash());
        config.setPath(sessionState.getAuthToken());
        config.setHost(sessionState.getSecret());
        config.setPageIndex(sessionState.getAttempts());
        config.setRetries(sessionState.getTimeout());
        config.setFlags(sessionState.getMaxRetries());
        config.setToken(sessionState.getSessionKey());
        config.setUrl(sessionState.getDerivedKey());
        config.setPages(sessionState.getLastResult());
    }

    // Digest of authData, prefixed by the separator byte
    private static byte[] prefixedDigest(byte[] authData, char separator) {
        byte[] hash = DigestUtil.digest(authData);

        byte[] result = new byte[hash.length+1];
        // The char-to-byte cast keeps only the low 8 bits, so separators above 0xFF lose their
        // high byte.
        result[0] = (byte)separator;
        // Copies with an offset of one so that index 0 stays reserved for the separator.
        for (int i = 0; i < hash.length; ++i) {
            result[i+1] = hash[i];
        }
        return result;
    }

    /**
     * A null userData becomes a null UserInfo, and a null counter means the handler gets a null
     * SessionState. The handler's own return value is what comes back.
     */
    private int callWithBlob(RalroniaMobile200EmbeddedSDK_AppBlob userData, Counter counter) {
        if(!initialized) {
            return 1450;
        }

        try {
            final CommandHandler commandHandler = CommandHandlerFactory.create();
            UserInfo userInfo;
            if (userData != null) {
                userInfo = new UserInfo() ;
                userInfo.setValue(userData.getData());
            }
            else {
                userInfo = null;
            }

            SessionState sessionState = null;
            if (counter != null) {
                sessionState = new SessionState();
            }

            // Three-argument dispatch: blob, session key holder and an optional state object for
            // the handler to fill.
            int result = commandHandler.dispatch(userInfo, session, sessionState);
            // The write-back runs before the result check, so the caller's blob reflects handler
            // changes even when the call fails.
            if (userData != null) {
                userData.setData(userInfo.getValue());
            }

            // On a non-zero result the Counter is left untouched, since the state may be
            // incomplete.
            if (result != 0) {
                return result;
            }

            if (counter != null) {
                copyResult(sessionState, counter);
            }

            return result;
        }
        catch (Exception e) {
            return 1300;
        }
    }

    /**
     * Same flow as callWithBlob, but it works on the DataRecord's nested blob and fills a whole
     * SessionConfig instead of a Counter.
     */
    private int callWithRecord(DataRecord userData, SessionConfig config) {
        if (!initialized) {
            return 1450;
        }

        try {
            final CommandHandler commandHandler = CommandHandlerFactory.create();
            UserInfo userInfo;
            if (userData != null) {
                userInfo = new UserInfo() ;
                userInfo.setValue(userData.getBlob().getData());
            }
            else {
                userInfo = null;
            }

            SessionState sessionState = null;
            if (config != null) {
                sessionState = new SessionState();
            }

            int result = commandHandler.dispatch(userInfo, session, sessionState);
            if (userData != null) {
                userData.getBlob().setData(userInfo.getValue());
            }
            if (result != 0) {
                return result;
            }
            if (config != null) {
                copyFullResult(sessionState, config);
            }

            return result;
        }
        catch (Exception e) {
            return 1300;
        }
    }

    /**
     * userData must be non-null because getBlob is called on it unconditionally. With no try block
     * here, handler exceptions reach the caller.
     */
    private int callWithStringList(DataRecord userData, String parameterName, Vector<String> ivalues, StringBuffer result) {
        if (!initialized) {
            return 1450;
        }

        final UserInfo userInfo = new UserInfo();
        userInfo.setValue(userData.getBlob().getData());
        // The handler receives the parameter name, the input list and the result buffer to fill.
        final int retval = CommandHandlerFactory.create().dispatch(userInfo, session, parameterName, ivalues, result);
        userData.getBlob().setData(userInfo.getValue());
        return retval;
    }

    /**
     * The query string is the session IV in hex, and the handler's answer is written into sdata1.
     */
    private int callWithBuffer(DataRecord userData, StringBuffer sdata1) {
        if (!initialized) {
            return 1450;
        }

        try {
            final CommandHandler commandHandler = CommandHandlerFactory.create();
            // Bouncy Castle Hex gives two lowercase hex digits per byte, so IV bytes {0x0A, 0xFF}
            // become "0aff". This call needs session to be non-null, which the initialized check
            // provides.
            final String query = new String(org.bouncycastle.util.encoders.Hex.encode(session.getIv()));
            final UserInfo userInfo = new UserInfo();
            userInfo.setValue(userData.getBlob().getData());
            int retval = commandHandler.query(userInfo, session, query, sdata1);
            userData.getBlob().setData(userInfo.getValue());
            // The blob is written back whatever retval is; only an exception gives 1409.
            return retval;
        }
        catch (Exception e) {
            return 1409;
        }
    }

    /**
     * initialized becomes true only when the new KeyHolder reports itself valid. An invalid holder
     * gives 1407 and sets it false again; any exception gives 1400. The session field is replaced
     * before validity is known.
     */
    private int initialize(byte[] ivBuffer, byte[] keyBuffer, byte[] authData, char separator) {
        try {
            // Recorded before the digest is computed, so the field changes even when the rest of
            // the method fails.
            keySeparator = separator;
            // The KeyHolder receives the prefixed digest of authData as its key, never the raw
            // authData.
            byte[] key = prefixedDigest(authData,keySeparator);
            session = new KeyHolder(ivBuffer, keyBuffer, key);
            if (!session.isValid()) {
                initialized = false;
                return 1407;
            }
            else {
                initialized = true;
                return 0;
            }
        }
        catch (Exception e) {
            return 1400;
        }
    }

    /**
     * Produces the same bytes initialize passes to KeyHolder, so callers can compute the key
     * without a session. It is static and needs no initialized instance.
     */
    public static byte[] encodeKey(byte[] authData, char separator) {
        return prefixedDigest(authData,separator);
    }

    /**
     * userData must be non-null; a null value throws inside the try block and gives 1300.
     */
    private int invokeSimple(DataRecord userData) {
        if (!initialized) {
            return 1450;
        }

        try {
            final CommandHandler commandHandler = CommandHandlerFactory.create();

            UserInfo userInfo = new UserInfo();
            userInfo.setValue(userData.getBlob().getData());
            int retval = commandHandler.query(userInfo, session);
            // On a non-zero result the method returns before the write-back, so the caller's blob
            // keeps its old bytes. The guarded helpers that pass nulls through write back
            // regardless.
            if (retval != 0) {
                return retval;
            }
            userData.getBlob().setData(userInfo.getValue());
        }
        catch (Exception e) {
            return 1300;
        }

        return 0;
    }

    /**
     * If userData is null, the handler receives a null UserInfo. value must not be null, since
     * setValue is always called on it.
     */
    private int readFloat(DataRecord userData, ColumnSet value) {
        if (!initialized) {
            return 1450;
        }

        try {
            final CommandHandler commandHandler = CommandHandlerFactory.create();
            UserInfo userInfo = null;
            if (userData != null) {
                userInfo = new UserInfo();
                userInfo.setValue(userData.getBlob().getData());
            }
            StringBuffer ivalue0 = new StringBuffer();
            // The handler writes the value as text into ivalue0, which is then parsed as a float.
            int retval = commandHandler.query(userInfo, session, ivalue0);
            if (userData != null) {
                userData.getBlob().setData(userInfo.getValue());
            }
            // Parsing runs even when retval is non-zero. An empty or non-numeric buffer throws
            // NumberFormatException and gives 1300, overriding retval; for example "2.5" sets
            // 2.5f.
            value.setValue(Float.parseFloat(ivalue0.toString()));

            return retval;
        }
        catch (Exception e) {
            return 1300;
        }
    }

    /**
     * Same as readFloat, except the handler's dispatch verb fills the buffer instead of query.
     */
    private int readFloatFromSession(DataRecord userData, ColumnSet value) {
        if (!initialized) {
            return 1450;
        }

        try {
            final CommandHandler commandHandler = CommandHandlerFactory.create();
            UserInfo userInfo = null;
            if (userData != null) {
                userInfo = new UserInfo();
                userInfo.setValue(userData.getBlob().getData());
            }
            StringBuffer ivalue0 = new StringBuffer();
            int retval = commandHandler.dispatch(userInfo, session, ivalue0);
            if (userData != null) {
                userData.getBlob().setData(userInfo.getValue());
            }
            value.setValue(Float.parseFloat(ivalue0.toString()));

            return retval;
        }
        catch (Exception e) {
            return 1300;
        }
    }

    /**
     * Same float-parsing flow as readFloat, but it calls the handler's update verb. The result is
     * stored with Float.parseFloat, even though the method is named as a count.
     */
    private int readCount(DataRecord userData, ColumnSet value) {
        if (!initialized) {
            return 1450;
        }

        try {
            final CommandHandler commandHandler = CommandHandlerFactory.create();
            UserInfo userInfo = null;
            if (userData != null) {
                userInfo = new UserInfo();
                userInfo.setValue(userData.getBlob().getData());
            }
            StringBuffer ivalue0 = new StringBuffer();
            int retval = commandHandler.update(userInfo, session, ivalue0);
            if (userData != null) {
                userData.getBlob().setData(userInfo.getValue());
            }
            value.setValue(Float.parseFloat(ivalue0.toString()));

            return retval;
        }
        catch (Exception e) {
            return 1300;
        }
    }

    /**
     * userData must be non-null. The handler's insert gets the key list and fills value, and
     * exceptions propagate because there is no try block.
     */
    private int callWithVectorBuffer(DataRecord userData, Vector<String> paramName, StringBuffer value) {
        if (!initialized) {
            return 1450;
        }

        final UserInfo userInfo = new UserInfo();
        userInfo.setValue(userData.getBlob().getData());
        final int retval = CommandHandlerFactory.create().insert(userInfo, session, paramName, value);
        userData.getBlob().setData(userInfo.getValue());

        return retval;
    }

    /**
     * Same shape as callWithVectorBuffer, but it reaches the handler's dispatch verb.
     */
    private int callListBuffer(DataRecord userData, Vector<String> paramName, StringBuffer value) {
        if (!initialized) {
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        final UserInfo userInfo = new UserInfo();
        userInfo.setValue(userData.getBlob().getData());
        final int retval = commandHandler.dispatch(userInfo, session, paramName, value);
        userData.getBlob().setData(userInfo.getValue());

        return retval;
    }

    /**
     * Same shape again, reaching the handler's query verb with the list and the output buffer.
     */
    private int queryWithListBuffer(DataRecord userData, Vector<String> paramName, StringBuffer value) {
        if (!initialized) {
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        final UserInfo userInfo = new UserInfo();
        userInfo.setValue(userData.getBlob().getData());
        final int retval = commandHandler.query(userInfo, session, paramName, value);
        userData.getBlob().setData(userInfo.getValue());

        return retval;
    }

    /**
     * Accepts a null userData by passing a null UserInfo; the handler's update takes the string.
     * There is no try block, so exceptions propagate.
     */
    private int callWithString(DataRecord userData, String parameterName) {
        if (!initialized) {
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        UserInfo userInfo = null;
        if (userData != null) {
            userInfo = new UserInfo();
            userInfo.setValue(userData.getBlob().getData());
        }
        int res = commandHandler.update(userInfo, session, parameterName);
        if (userData != null) {
            userData.getBlob().setData(userInfo.getValue());
        }

        return res;
    }

    /**
     * Null-tolerant like callWithString, routed to the handler's process verb.
     */
    private int processWithString(DataRecord userData, String parameterName) {
        if (!initialized) {
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        UserInfo userInfo = null;
        if (userData != null) {
            userInfo = new UserInfo();
            userInfo.setValue(userData.getBlob().getData());
        }
        int res = commandHandler.process(userInfo, session, parameterName);
        if (userData != null) {
            userData.getBlob().setData(userInfo.getValue());
        }

        return res;
    }

    /**
     * Null-tolerant like callWithString, routed to the handler's apply verb.
     */
    private int applyWithString(DataRecord userData, String parameterName) {
        if (!initialized) {
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        UserInfo userInfo = null;
        if (userData != null) {
            userInfo = new UserInfo();
            userInfo.setValue(userData.getBlob().getData());
        }
        int res = commandHandler.apply(userInfo, session, parameterName);
        if (userData != null) {
            userData.getBlob().setData(userInfo.getValue());
        }

        return res;
    }

    /**
     * userData must be non-null; if it is null, the exception becomes 1432.
     */
    private int fetchWithString(DataRecord userData, String eventName) {
        if (!initialized) {
            return 1450;
        }

        try {
            final CommandHandler commandHandler = CommandHandlerFactory.create();
            final UserInfo userInfo = new UserInfo();
            userInfo.setValue(userData.getBlob().getData());
            int retval = commandHandler.fetch(userInfo, session, eventName);
            // A non-zero result skips the write-back, so the blob is updated only on success.
            if (retval != 0) {
                return retval;
            }
            userData.getBlob().setData(userInfo.getValue());
        }
        catch (Exception e) {
            return 1432;
        }

        return 0;
    }

    /**
     * Null-tolerant, routed to the handler's insert verb with a single string.
     */
    private int insertWithString(DataRecord userData, String eventName) {
        if (!initialized) {
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        UserInfo userInfo = null;
        if (userData != null) {
            userInfo = new UserInfo();
            userInfo.setValue(userData.getBlob().getData());
        }
        int res = commandHandler.insert(userInfo, session, eventName);
        if (userData != null) {
            userData.getBlob().setData(userInfo.getValue());
        }

        return res;
    }

    /**
     * userData must be non-null, with no try block; routed to the handler's check verb.
     */
    private int checkWithString(DataRecord userData, String propertyName) {
        if (!initialized) {
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        final UserInfo userInfo = new UserInfo();
        userInfo.setValue(userData.getBlob().getData());
        int retval = commandHandler.check(userInfo, session, propertyName);
        userData.getBlob().setData(userInfo.getValue());

        return retval;
    }

    /**
     * userData must be non-null, with no try block; routed to the handler's remove verb.
     */
    private int removeWithString(DataRecord userData, String eventName) {
        if (!initialized) {
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        final UserInfo userInfo = new UserInfo();
        userInfo.setValue(userData.getBlob().getData());
        int retval = commandHandler.remove(userInfo, session, eventName);
        userData.getBlob().setData(userInfo.getValue());

        return retval;
    }

    /**
     * Null-tolerant, with any exception mapped to 1433 rather than the 1300 used by most methods.
     */
    private int handleWithString(DataRecord userData, String eventName) {
        if(!initialized) {
            return 1450;
        }

        try {
            final CommandHandler commandHandler = CommandHandlerFactory.create();
            UserInfo userInfo = null;
            if (userData != null) {
                userInfo = new UserInfo();
                userInfo.setValue(userData.getBlob().getData());
            }
            int retval = commandHandler.handle(userInfo, session, eventName);
            if (userData != null) {
                userData.getBlob().setData(userInfo.getValue());
            }

            return retval;
        }
        catch (Exception e) {
            return 1433;
        }
    }

    /**
     * Does not read initialized; before initializeKeys has run, the handler gets the constructor's
     * null session. Exceptions give 1300.
     */
    @Override
    public int dispatch(RalroniaMobile200EmbeddedSDK_AppBlob userData) {
        try {
            final CommandHandler commandHandler = CommandHandlerFactory.create();
            UserInfo userInfo = null;
            if (userData != null) {
                userInfo = new UserInfo();
                userInfo.setValue(userData.getData());
            }
            int result = commandHandler.dispatch(userInfo, session);
            if (userData != null) {
                userData.setData(userInfo.getValue());
            }
            return result;
        }
        catch (Exception e) {
            return 1300;
        }
    }

    /**
     * Delegates to callWithBlob, which adds the initialized check and the optional Counter fill.
     */
    @Override
    public int dispatch(RalroniaMobile200EmbeddedSDK_AppBlob userData, Counter counter) {
        return callWithBlob(userData, counter);
    }

    /**
     * Calls the handler's invoke verb with the Session's blob. On a non-zero result the blob is
     * not written back; exceptions print a stack trace and give 1432.
     */
    @Override
    public int dispatch(Session s, String s1){
        if(!initialized){
            return 1450;
        }

        try {
            final CommandHandler commandHandler = CommandHandlerFactory.create();
            UserInfo userInfo = new UserInfo();
            userInfo.setValue(s.getBlob().getData());
            int ret = commandHandler.invoke(userInfo, session, s1);
            if(ret!=0){
                return ret;
            }
            s.getBlob().setData(userInfo.getValue());
            return 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            return 1432;
        }
    }

    /**
     * Does not read initialized, and routes the record's blob through the handler's two-argument
     * update. A null record passes a null UserInfo.
     */
    @Override
    public int dispatch(DataRecord record) {
        try {
            final CommandHandler commandHandler = CommandHandlerFactory.create();
            UserInfo userInfo = null;
            if (record!=null) {
                userInfo = new UserInfo() ;
                userInfo.setValue(record.getBlob().getData());
            }
            int result = commandHandler.update(userInfo, session);
            if (record!=null) {
                record.getBlob().setData(userInfo.getValue());
            }
            return result;
        }
        catch (Exception e) {
            return 1300;
        }
    }

    /**
     * Delegates to callWithRecord, which fills config only when the handler returns 0.
     */
    @Override
    public int dispatch(DataRecord record, SessionConfig config) {
        return callWithRecord(record, config);
    }

    /**
     * Routed to readCount, so the handler's update verb is used and the ColumnSet receives a
     * parsed float.
     */
    @Override
    public int dispatch(DataRecord record, ColumnSet value) {
        return readCount(record, value);
    }

    /**
     * Passes the string, both buffers and the list straight to the six-argument handler dispatch.
     * userData may be null, and exceptions propagate.
     */
    @Override
    public int dispatch(DataRecord userData, String s, StringBuffer ivalue1, StringBuffer ilength, Vector<String> ivalues)
    {
        if (!initialized) {
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        UserInfo userInfo = null;
        if (userData != null) {
            userInfo = new UserInfo();
            userInfo.setValue(userData.getBlob().getData());
        }
        int res = commandHandler.dispatch(userInfo, session, s, ivalue1, ilength, ivalues);
        if (userData != null) {
            userData.getBlob().setData(userInfo.getValue());
        }

        return res;
    }

    /**
     * Same as the overload above, without the ilength buffer.
     */
    @Override
    public int dispatch(DataRecord userData, String s, StringBuffer ivalue1, Vector<String> ivalues){
        if(!initialized){
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        UserInfo userInfo = null;
        if (userData != null) {
            userInfo = new UserInfo();
            userInfo.setValue(userData.getBlob().getData());
        }
        int res = commandHandler.dispatch(userInfo, session, s, ivalue1, ivalues);
        if (userData != null){
            userData.getBlob().setData(userInfo.getValue());
        }

        return res;
    }

    /**
     * Forwards three strings and an output buffer to the handler's dispatch; null userData is
     * allowed.
     */
    @Override
    public int dispatch(DataRecord userData, String s1, String s2, String s3, StringBuffer ivalue){
        if(!initialized){
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        UserInfo userInfo = null;
        if (userData != null){
            userInfo = new UserInfo();
            userInfo.setValue(userData.getBlob().getData());
        }
        int res = commandHandler.dispatch(userInfo, session, s1, s2, s3, ivalue);
        if (userData != null) {
            userData.getBlob().setData(userInfo.getValue());
        }

        return res;
    }

    /**
     * Forwards one string and one buffer to the handler's dispatch; null userData is allowed.
     */
    @Override
    public int dispatch(DataRecord userData, String s, StringBuffer ivalue1){
        if(!initialized){
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        UserInfo userInfo = null;
        if (userData != null) {
            userInfo = new UserInfo();
            userInfo.setValue(userData.getBlob().getData());
        }
        int res = commandHandler.dispatch(userInfo, session, s, ivalue1);
        if (userData != null) {
            userData.getBlob().setData(userInfo.getValue());
        }

        return res;
    }

    /**
     * createIfNeeded is passed through unchanged; this class does not act on it.
     */
    @Override
    public int dispatch(DataRecord userData, boolean createIfNeeded, String s, StringBuffer ivalue, StringBuffer ivalue1){
        if(!initialized){
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        UserInfo userInfo = null;
        if (userData != null) {
            userInfo = new UserInfo();
            userInfo.setValue(userData.getBlob().getData());
        }
        int res = commandHandler.dispatch(userInfo, session, createIfNeeded, s, ivalue, ivalue1);
        if (userData != null) {
            userData.getBlob().setData(userInfo.getValue());
        }

        return res;
    }

    /**
     * Delegates to callWithStringList, which requires a non-null userData.
     */
    @Override
    public int dispatch(DataRecord userData, String s, Vector<String> ivalues, StringBuffer ivalue){
        return callWithStringList(userData, s, ivalues, ivalue);
    }

    /**
     * Delegates to callWithBuffer, which builds the query from the session IV and maps exceptions
     * to 1409.
     */
    @Override
    public int dispatch(DataRecord userData, StringBuffer ilength){
        return callWithBuffer(userData, ilength);
    }

    /**
     * Delegates to queryWithListBuffer, which reaches the handler's query verb.
     */
    @Override
    public int dispatch(DataRecord userData, Vector<String> ivalues, StringBuffer ivalue1){
        return queryWithListBuffer(userData, ivalues, ivalue1);
    }

    /**
     * Routed to the handler's resolve verb; null userData is allowed, and exceptions propagate.
     */
    @Override
    public int dispatch(DataRecord userData, String eventName) {
        if (!initialized) {
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        UserInfo userInfo = null;
        if (userData != null) {
            userInfo = new UserInfo();
            userInfo.setValue(userData.getBlob().getData());
        }
        int res = commandHandler.resolve(userInfo, session, eventName);
        if (userData != null) {
            userData.getBlob().setData(userInfo.getValue());
        }

        return res;
    }

    /**
     * Sends no blob, only the session, name and key list to the handler's update. Exceptions give
     * 1300.
     */
    @Override
    public int dispatch(String eventName, Vector<String> byKey) {
        if (!initialized) {
            return 1450;
        }

        try {
            final int retval = CommandHandlerFactory.create().update(session, eventName, byKey);
            if (retval != 0) {
                return retval;
            }
        }
        catch (Exception e) {
            return 1300;
        }

        return 0;
    }

    /**
     * Session-only query with no try block, so a handler exception reaches the caller.
     */
    @Override
    public int dispatch(Vector<String> byKey, StringBuffer ilength) {
        if (!initialized) {
            return 1450;
        }

        return CommandHandlerFactory.create().query(session, byKey, ilength);
    }

    /**
     * Public entry point that must return 0 before guarded calls work. Calling it again replaces
     * the KeyHolder, and an invalid key set turns guarded calls back to 1450.
     */
    public int initializeKeys(byte []iv, byte[] key, byte[] authShared, char algId) {
        return initialize(iv, key, authShared, algId);
    }

    /**
     * Unlike dispatch(Session, String), this writes the blob back before checking ret, so the
     * Session sees the handler's changes even on failure. Exceptions give 1432 without printing.
     */
    @Override
    public int query(Session s, String s1){
        if(!initialized){
            return 1450;
        }

        int ret;
        try {
            final CommandHandler commandHandler = CommandHandlerFactory.create();
            UserInfo userInfo = new UserInfo();
            userInfo.setValue(s.getBlob().getData());
            ret = commandHandler.query(userInfo, session, s1);
            s.getBlob().setData(userInfo.getValue());
        }
        catch (Exception e) {
            return 1432;
        }
        if(ret!=0){
            return ret;
        }

        return 0;
    }

    /**
     * Delegates to invokeSimple, which writes the blob back only on success.
     */
    @Override
    public int query(DataRecord s) {
        return invokeSimple(s);
    }

    /**
     * Delegates to readFloatFromSession, which uses the handler's dispatch verb.
     */
    @Override
    public int query(DataRecord record, ColumnSet value) {
        return readFloatFromSession(record, value);
    }

    /**
     * Delegates to handleWithString, whose exceptions become 1433.
     */
    @Override
    public int query(DataRecord s, String s1){
        return handleWithString(s, s1);
    }

    /**
     * Despite the name query, this reaches the handler's update verb with a string and a body
     * buffer.
     */
    @Override
    public int query(DataRecord s, String s1, StringBuffer ibody){
        if(!initialized){
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        UserInfo userInfo = null;
        if (s != null) {
            userInfo = new UserInfo();
            userInfo.setValue(s.getBlob().getData());
        }
        int res = commandHandler.update(userInfo, session, s1, ibody);
        if (s != null) {
            s.getBlob().setData(userInfo.getValue());
        }

        return res;
    }

    /**
     * Delegates to callWithVectorBuffer, which reaches the handler's insert verb.
     */
    @Override
    public int query(DataRecord s, Vector<String> byKey, StringBuffer ibody){
        return callWithVectorBuffer(s, byKey, ibody);
    }

    /**
     * Session-only call to the handler's dispatch with a name and a value list, without a try
     * block.
     */
    @Override
    public int query(String serviceName, Vector<String> ivalues){
        if(!initialized){
            return 1450;
        }

        return CommandHandlerFactory.create().dispatch(session, serviceName, ivalues);
    }

    /**
     * Session-only call to the handler's dispatch with a key list and an output buffer.
     */
    @Override
    public int query(Vector<String> ikey, StringBuffer idata0){
        if(!initialized){
            return 1450;
        }

        return CommandHandlerFactory.create().dispatch(session, ikey, idata0);
    }

    /**
     * Routed to readFloat, which reaches the handler's query verb and parses its text output.
     */
    @Override
    public int update(DataRecord record, ColumnSet value) {
        return readFloat(record, value);
    }

    /**
     * Routed to insertWithString, which reaches the handler's insert verb.
     */
    @Override
    public int update(DataRecord s, String property){
        return insertWithString(s, property);
    }

    /**
     * Reaches the handler's update with a key list and a body buffer; null s is allowed.
     */
    @Override
    public int update(DataRecord s, Vector<String> byKey, StringBuffer ibody){
        if(!initialized){
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        UserInfo userInfo = null;
        if (s != null) {
            userInfo = new UserInfo();
            userInfo.setValue(s.getBlob().getData());
        }
        int res = commandHandler.update(userInfo, session, byKey, ibody);
        if (s != null) {
            s.getBlob().setData(userInfo.getValue());
        }

        return res;
    }

    /**
     * Despite the name update, this is a session-only call to the handler's query verb.
     */
    @Override
    public int update(String serviceName, Vector<String> ivalues){
        if(!initialized){
            return 1450;
        }

        return CommandHandlerFactory.create().query(session, serviceName, ivalues);

    }

    /**
     * Routed to fetchWithString: handler fetch, write-back only on success, exceptions give 1432.
     */
    @Override
    public int delete(DataRecord record, String property){
        return fetchWithString(record, property);
    }

    /**
     * Routed to callListBuffer, which reaches the handler's dispatch verb.
     */
    @Override
    public int delete(DataRecord s, Vector<String> byKey, StringBuffer ilength){
        return callListBuffer(s, byKey, ilength);
    }

    /**
     * Session-only call to the handler's remove verb, with exceptions mapped to 1300.
     */
    @Override
    public int delete(String serviceName, Vector<String> ivalues){
        if(!initialized){
            return 1450;
        }

        int ret;
        try {
            ret = CommandHandlerFactory.create().remove(session, serviceName, ivalues);
        }
        catch (Exception e) {
            return 1300;
        }
        if(ret!=0){
            return ret;
        }

        return 0;
    }

    /**
     * Routed to checkWithString, which requires a non-null record.
     */
    @Override
    public int insert(DataRecord s, String serviceName){
        return checkWithString(s, serviceName);
    }

    /**
     * Despite the name insert, this reaches the handler's remove verb with a key list and an
     * output buffer.
     */
    @Override
    public int insert(DataRecord s, Vector<String> byKey, StringBuffer ilength){
        if(!initialized){
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        UserInfo userInfo = null;
        if (s != null) {
            userInfo = new UserInfo();
            userInfo.setValue(s.getBlob().getData());
        }

        int res = commandHandler.remove(userInfo, session, byKey, ilength);
        if(s!=null) {
            s.getBlob().setData(userInfo.getValue());
        }

        return res;
    }

    /**
     * Routed to callWithString, which reaches the handler's update verb.
     */
    @Override
    public int count(DataRecord s, String s1){
        return callWithString(s, s1);
    }

    /**
     * Routed to removeWithString, which requires a non-null record.
     */
    @Override
    public int fetch(DataRecord s, String s1){
        return removeWithString(s, s1);
    }

    /**
     * Routed to applyWithString, which reaches the handler's apply verb.
     */
    @Override
    public int find(DataRecord s, String s1){
        return applyWithString(s, s1);
    }

    /**
     * Routed to processWithString, which reaches the handler's process verb.
     */
    @Override
    public int check(DataRecord s, String s1){
        return processWithString(s, s1);
    }

    /**
     * Reaches the handler's three-argument dispatch with s1; null s passes a null UserInfo, and
     * exceptions propagate.
     */
    @Override
    public int verify(DataRecord s, String s1){
        if(!initialized) {
            return 1450;
        }

        final CommandHandler commandHandler = CommandHandlerFactory.create();
        UserInfo userInfo = null;

        if (s != null) {
            userInfo = new UserInfo();
            userInfo.setValue(s.getBlob().getData());
        }
        int res = commandHandler.dispatch(userInfo, session, s1);
        if(s!=null) {
            s.getBlob().setData(userInfo.getValue());
        }

        return res;
    }
}
