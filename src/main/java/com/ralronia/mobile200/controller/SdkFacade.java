/*
 * Wraps the embedded SDK for the app's screens, and initializeAccounts must run first because it
 * sets the sdk and context fields that every other call reads. Token records come from SdkSession
 * rows through a new SdkProvider on each call. They go to sdk.dispatch, verify, update or count
 * for codes and checks, and are written back with updateRecord. Server calls put the app key, and
 * for token calls the serial, ahead of the fields, have the SDK turn them into one request text,
 * and hand it to SoapClient; each reply is then read by the matching read...Reply method. QR and
 * push decoding share resultText, channel and selectedName, so the getters show only the latest
 * decode.
 */
package com.ralronia.mobile200.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.mobile200.embeddedSDK.BlinkException;
import com.ralronia.mobile200.embeddedSDK.DataRecord;
import com.ralronia.mobile200.embeddedSDK.EmbeddedSdk;
import com.ralronia.mobile200.embeddedSDK.SdkFactory;
import com.ralronia.mobile200.embeddedSDK.SdkSession;
import com.ralronia.mobile200.embeddedSDK.SessionConfig;
import com.ralronia.mobile200.embeddedSDK.crypto.TextUtils;
import com.ralronia.mobile200.embeddedSDK.session.DeviceSession;
import com.ralronia.mobile200.embeddedSDK.session.SoapClient;
import com.ralronia.mobile200.model.qrcode.SMQRCode_Transacao;

import app.mobile.ui.TransactionBuilder;
import app.security.AppPrefs;
import app.security.BlobDatabase;
import app.security.SdkProvider;
import app.security.SecureBlobStore;
import d.b.a.c.callback.RequestCallback;
import d.b.a.c.callback.ResponseListener;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * App-side facade over the embedded SDK: the token store (SdkProvider/SdkSession), the app PIN,
 * the device checks, push and QR decoding. Every int result is an SDK status, 0 = OK.
 * The calls that talk to the server go through SoapClient.
 */
public class SdkFacade {

    /**
     * Assigned by initializeAccounts even when its key setup then fails, and never reset here.
     */
    private EmbeddedSdk sdk;

    /**
     * Context given to initializeAccounts, used by the calls that take none.
     */
    private Context context;

    /**
     * Type ("1" to "4"), channel and text of the last decoded push command; null until one decodes.
     */
    private String resultText, channel, selectedName;

    /**
     * Content of the last transaction QR, the data the response codes are computed over.
     */
    private String pendingData;

    /**
     * Builds the SDK and opens its session with the device's own key (created on first use).
     */
    public int initializeAccounts(Context context) {
        // Kept for calls without a context argument, such as getDefaultToken and appKey, so it
        // must be set before them.
        this.context = context;
        sdk = SdkFactory.getInstance();
        try {
            byte[] key = SecureBlobStore.loadKey(context, "embeddedSDK");
            // The stored key is passed three times: its first 16 bytes (Arrays.copyOf pads with
            // zeros when it is shorter) and then the full array twice.
            return ((DeviceSession) sdk).initializeKeys(Arrays.copyOf(key, 16), key, key, '0');
        } catch (Exception e) {
            // Any failure ends in 1400 after the stack trace is printed: loading the key, the cast
            // to DeviceSession, or key setup.
            e.printStackTrace();
            return 1400;
        }
    }

    /**
     * RegisterCodePush of the app's FCM token (DCApp.fcmToken) for every normal token, in the
     * background; 0.
     */
    public int registerPushToken(final Context context) {
        // Read once on the calling thread, so every request in the loop sends the same value; an
        // unset token is sent as an empty string.
        final String pushToken = pushToken();
        // The loop runs on its own thread and 0 is returned at once, so the caller sees neither
        // the send statuses nor the replies; both callbacks ignore the outcome.
        new Thread() {
            public void run() {
                for (DataRecord token : getAccounts(context)) {
                    // Only records of kind 2, the value SdkSession stores in the _type column, are
                    // registered.
                    if (token.getDetailOffset() == 2)
                        send(AppConfig.getRegisterCodePushOperation(), token, new Vector<String>(Arrays.asList(pushToken)), new RequestCallback() {
                            public void onSuccess(String buffer) {
                            }

                            public void onFailure(int code, Exception e) {
                            }
                        });
                }
            }
        }.start();
        return 0;
    }

    /**
     * Emulator check, from the build properties.
     */
    public boolean isEmulator(Context context) {
        // Any single match returns true, but the BRAND check counts only when DEVICE also starts
        // with "generic"; the context argument is not read.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT) || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }

    /**
     * Root check: test-keys build or an su binary / Superuser app in the usual places.
     */
    public boolean isRooted(Activity activity) {
        // TAGS can be null, so it is tested before contains; a test-keys build returns true
        // without looking at the file system.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
            return true;
        for (String path : new String[]{"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"}) {
            // The first path that exists returns true; only existence is tested, not whether the
            // file can be run.
            if (new File(path).exists())
                return true;
        }
        return false;
    }

    public SdkProvider createProvider(Context context) {
        // Builds a new provider over the shared sdk on each call; the context is not passed to it,
        // so callers hand it to getSession again.
        return new SdkProvider(sdk);
    }

    public SdkProvider getTokenRepository(Context context) {
        return createProvider(context);
    }

    public List<DataRecord> getAccounts(Context context) {
        // Re-reads the whole table each time, so the list is a fresh snapshot; changes to its
        // records last only after updateRecord.
        return createProvider(context).getSession(context).loadRecords();
    }

    /**
     * The default token: the first stored one (selected rows come first), null when none.
     */
    public DataRecord getDefaultToken() {
        // Uses the context saved by initializeAccounts; the order is SdkSession's, so the first
        // record is a selected one when any row is selected.
        List<DataRecord> tokens = getAccounts(context);
        return tokens.isEmpty() ? null : tokens.get(0);
    }

    /**
     * Drops the stored tokens whose record no longer decodes.
     */
    public void removeBrokenTokens(AppCompatActivity activity, List<DataRecord> tokens) {
        SdkSession session = createProvider(activity).getSession(activity);
        for (DataRecord token : tokens) {
            // A dispatch into a throwaway SessionConfig serves only as a decode test; deleteRecord
            // matches by blob, so a record whose fields no longer read can still be removed.
            if (sdk.dispatch(token, new SessionConfig()) != 0)
                session.deleteRecord(token);
        }
    }

    /**
     * Writes every stored token back to its row, so the row follows its record.
     */
    public void syncAccounts(Context context) throws SQLException, ClassNotFoundException {
        saveAll(context);
    }

    public int saveSession(Activity activity) throws BlinkException, SQLException, ClassNotFoundException {
        return saveAll(activity);
    }

    private int saveAll(Context context) throws SQLException, ClassNotFoundException {
        // Backs both syncAccounts and saveSession, and re-reads the rows before writing them back.
        SdkSession session = createProvider(context).getSession(context);
        int status = 0;
        for (DataRecord token : session.loadRecords()) {
            // After the first failed update the remaining records are skipped and that status is
            // returned; for example, statuses 0 then 1 leave the third record unwritten and return
            // 1, and an empty store returns 0.
            if (status == 0)
                status = session.updateRecord(token);
        }
        return status;
    }

    /**
     * Removes the token from the store.
     */
    public int removeAccount(Context context, DataRecord token) {
        // deleteRecord returns the number of rows removed, so a token that is already gone gives
        // 1.
        return createProvider(context).getSession(context).deleteRecord(token) > 0 ? 0 : 1;
    }

    public int deleteAccount(Activity activity, DataRecord token) throws BlinkException, SQLException, ClassNotFoundException {
        return removeAccount(activity, token);
    }

    public static boolean hasSavedPin(Activity activity) {
        try {
            // A storage error reads the same as no saved PIN.
            return SdkSession.getPin(activity) != null;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean hasDeviceAccounts(Activity activity) {
        // Looks at the table rows directly and decodes no record.
        return !new BlobDatabase(activity).getSortedBlobInfos().isEmpty();
    }

    public int setApplicationPin(Context context, String pin) throws SQLException, ClassNotFoundException, IOException {
        // A null pin clears the saved PIN; storage errors reach the caller as IOException, and
        // otherwise the result is always 0.
        SdkSession.setPin(context, pin);
        return 0;
    }

    /**
     * The app PIN check: 0 when it matches the saved PIN, else 1436.
     */
    public int checkApplicationPin(Activity activity, String pin) throws IOException {
        // Calls equals on the typed pin, so the argument must not be null; a missing saved PIN
        // never matches.
        return pin.equals(SdkSession.getPin(activity)) ? 0 : 1436;
    }

    /**
     * Checks a PIN against the token itself (0, 1436 wrong, 1438 last try, 1437 blocked) and
     * stores the token with its changed try count and state.
     */
    public int verifyTokenPin(Activity activity, String pin, DataRecord token) throws SQLException, ClassNotFoundException {
        // The record is written back whatever verify returns, so the changed try count is stored
        // after a wrong PIN too; a null token skips the write and only verify's status is
        // returned.
        int status = sdk.verify(token, pin);
        if (token != null)
            createProvider(activity).getSession(activity).updateRecord(token);
        return status;
    }

    /**
     * Current one-time code of the token.
     */
    public String getOtp(Context context, DataRecord token) {
        StringBuffer code = new StringBuffer();
        // dispatch's status is not checked, so a failure returns whatever it left in the buffer,
        // possibly an empty string.
        sdk.dispatch(token, code);
        return code.toString();
    }

    /**
     * Response code of the token over the pending QR data (challenge).
     */
    public String getChallengeResponse(Context context, DataRecord token) {
        StringBuffer code = new StringBuffer();
        // Computes over pendingData from setPendingData, which is null until that is called.
        sdk.dispatch(token, pendingData, code);
        return code.toString();
    }

    public String getDisplayInfo(Context context, DataRecord token) {
        return getChallengeResponse(context, token);
    }

    /**
     * Percent of the token's current time step already passed, 100 in its last second; the step
     * is the period the code screen reads for each mode.
     */
    public int getOtpProgress(Context context, DataRecord token) {
        // Each of these three uses a different record field as the period: getDetailStatus for
        // codes, getDetailFlags for challenges, getDetailLevel for responses.
        return progress(token, token.getDetailStatus());
    }

    public int getChallengeProgress(Context context, DataRecord token) {
        return progress(token, token.getDetailFlags());
    }

    public int getResponseProgress(Context context, DataRecord token) {
        return progress(token, token.getDetailLevel());
    }

    private static int progress(DataRecord token, int period) {
        if (period <= 0)
            return 0;
        // getDetailCode shifts the step boundary; with period 30, offset 0 and now 1000 s, (1000 +
        // 0 + 1) % 30 = 11 and 11 * 100 / 30 = 36.
        int elapsed = ((int) (System.currentTimeMillis() / 1000) + token.getDetailCode() + 1) % period;
        // elapsed is 0 in the step's last second, when now + offset + 1 is a multiple of period,
        // and that second shows 100 rather than 0.
        return elapsed == 0 ? 100 : elapsed * 100 / period;
    }

    public void setPendingData(String data) {
        pendingData = data;
    }

    public SMQRCode_Transacao buildTransaction(Vector<String> items, boolean signed, Activity activity) {
        // Only items and activity are passed on; signed is not read.
        return TransactionBuilder.buildTransaction(activity, items);
    }

    /**
     * Reads a scanned QR: an otpauth account is added (action "2"), an activation QR starts the
     * activation (action "2"), a transaction one of the tokens can open gives
     * [items..., type, "name&server", "0"], a command gives action "1".
     */
    public int parseQrCode(Activity activity, DCApp app, String content, Vector<String> attributes) throws SQLException, ClassNotFoundException {
        // The order of the checks matters: otpauth text, then any content with exactly three '&'
        // fields as activation, then each token, then push command decoding.
        if (content.contains("otpauth://")) {
            attributes.add("2");
            return app.addTokenFromString((AppCompatActivity) activity, content);
        }
        // A throwaway vector, since only the status is needed here.
        if (parseActivationQr(activity, content, new Vector<String>()) == 0) {
            attributes.add("2");
            app.startQrActivation((AppCompatActivity) activity, content);
            return 0;
        }
        // Stays 1810 only when the store is empty; otherwise it holds the last token's status.
        int status = 1810;
        for (DataRecord token : getAccounts(activity)) {
            StringBuffer digit = new StringBuffer();
            // Cleared before each try because a failed dispatch may have filled it.
            attributes.clear();
            status = sdk.dispatch(token, content, digit, attributes);
            if (status == 0) {
                attributes.add(digit.toString());
                attributes.add(token.getDetailName() + "&" + token.getDetailNote());
                attributes.add("0");
                return 0;
            }
        }
        attributes.clear();
        // Decodes with the default token and also overwrites resultText, channel and selectedName.
        if (decode(content, new StringBuffer(), new Vector<String>()) == 0) {
            attributes.add("1");
            return 0;
        }
        // When the command decode fails too, the last token's status is returned, not the
        // decode's.
        return status;
    }

    /**
     * Decodes a push command with the default token: the type becomes getResultText, the
     * transaction data goes to data and the fields to fields (type 3: the challenge; type 4: the
     * title, getChannel, and the text, getSelectedName).
     */
    private int decode(String code, StringBuffer data, Vector<String> fields) {
        StringBuffer digit = new StringBuffer();
        // getDefaultToken gives null when no token is stored, and that null is passed on to
        // dispatch.
        int status = sdk.dispatch(getDefaultToken(), code, digit, data, fields);
        // On failure resultText becomes null, but channel and selectedName are still taken from
        // whatever dispatch put in fields.
        resultText = status == 0 ? digit.toString() : null;
        channel = fields.isEmpty() ? null : fields.get(0);
        // For type "4" with fields [T, X], channel is T and selectedName is X; for type "3" with
        // [C], both are C.
        selectedName = "4".equals(resultText) && fields.size() > 1 ? fields.get(1) : channel;
        return status;
    }

    public int parseCommand(Activity activity, String code, StringBuffer data, Vector<String> fields) {
        // parseCommand, lookupStatus and fillPushData all go through decode, so each replaces the
        // state the three getters read.
        return decode(code, data, fields);
    }

    public int lookupStatus(Context context, String code, StringBuffer data, Vector<String> fields) {
        return decode(code, data, fields);
    }

    public int fillPushData(Activity activity, String code, StringBuffer data, Vector<String> fields) {
        return decode(code, data, fields);
    }

    public String getResultText() {
        return resultText;
    }

    public String getSelectedName() {
        return selectedName;
    }

    public String getChannel() {
        return channel;
    }

    // The activation calls below talk to the server at the typed URL (AppPrefs' url), the token
    // calls after them to the token's own server (its note), all in text tokens keyed with the app
    // key (see appKey).

    /**
     * GetConfig with the activation id and code.
     */
    public int sendGetConfig(AppCompatActivity activity, Vector params, RequestCallback callback) throws BlinkException {
        // With a null key, send falls back to the app key stored at activation.
        return send(AppPrefs.getUrl(activity) + AppConfig.getManagementEndpoint(), AppConfig.getConfigOperation(), params, null, callback);
    }

    /**
     * Activate1 with the activation id and code; its reply carries the serial of the new token.
     */
    public int sendActivate1(AppCompatActivity activity, Vector params, RequestCallback callback, String apiKey) throws BlinkException {
        return send(AppPrefs.getUrl(activity) + AppConfig.getManagementEndpoint(), AppConfig.getActivate1Operation(), params, apiKey, callback);
    }

    /**
     * Activate2 with the serial of Activate1's reply and the device's model and OS version; its
     * reply carries the token's record fields.
     */
    public int sendActivate2(AppCompatActivity activity, String buffer, RequestCallback callback, String apiKey) throws BlinkException {
        Vector<String> fields = new Vector<String>();
        // Throws BlinkException when the server's first field is not "0".
        int status = reply(buffer, apiKey, fields);
        if (status != 0)
            return status;
        // After reply, index 0 holds the server's result and index 1 the serial, which leads the
        // three new fields.
        Vector<String> params = new Vector<String>(Arrays.asList(fields.get(1), Build.MODEL, Build.VERSION.RELEASE));
        return send(AppPrefs.getUrl(activity) + AppConfig.getManagementEndpoint(), AppConfig.getActivate2Operation(), params, apiKey, callback);
    }

    /**
     * Block: reports the token's lock to its server.
     */
    public int sendBlock(AppCompatActivity activity, Vector params, RequestCallback callback, DataRecord token) {
        // The four token calls below go through the helper send, which adds the serial first and
        // targets the token's server.
        return send(AppConfig.getBlockOperation(), token, params, callback);
    }

    /**
     * Migrate with the migration code: the server hands the token over to the device that
     * activates it with that code.
     */
    public int sendMigrate(AppCompatActivity activity, Vector params, RequestCallback callback, DataRecord token) {
        return send(AppConfig.getMigrateOperation(), token, params, callback);
    }

    /**
     * Unblock with the code the server gave for the blocked token.
     */
    public int sendUnblock(AppCompatActivity activity, Vector params, RequestCallback callback, DataRecord token) {
        return send(AppConfig.getUnblockOperation(), token, params, callback);
    }

    /**
     * Sync: the server answers with the token's state there.
     */
    public int sendSync(AppCompatActivity activity, DCApp app, Vector params, RequestCallback callback, DataRecord token) {
        return send(AppConfig.getSyncOperation(), token, params, callback);
    }

    /**
     * Answers the stored push command with the operation of its kind at the request endpoint of
     * the token's server: the command's transaction data and 1 (approved) or 0 (denied).
     */
    public int sendPushAnswer(DataRecord token, boolean approve, AppCompatActivity activity, RequestCallback callback) {
        StringBuffer data = new StringBuffer();
        // Decodes the stored command again rather than using the last decode, which also refreshes
        // the getters' state.
        int status = decode(AppPrefs.getPushCommand(activity), data, new Vector<String>());
        if (status != 0)
            return status;
        String operation = new String[]{AppConfig.getAuthenticationPushOperation(), AppConfig.getSignaturePushOperation(),
                AppConfig.getChallengePushOperation(), AppConfig.getAuthorizationPushOperation()}[Integer.parseInt(resultText) - 1];
        Vector<String> fields = new Vector<String>(Arrays.asList(token.getDetailSource(), data.toString(), approve ? "1" : "0"));
        // Uses the request endpoint, not the management one that the token helper uses, and the
        // stored app key.
        return send(token.getDetailNote() + AppConfig.getRequestEndpoint(), operation, fields, null, callback);
    }

    /**
     * RegisterCodePush of the app's FCM token for the token; the listener gets the outcome.
     */
    public void pushRegisterAsync(AppCompatActivity activity, DataRecord token, final ResponseListener listener) {
        // A non-zero status here means no request was made, and it is reported to the listener
        // right after the call.
        int status = send(AppConfig.getRegisterCodePushOperation(), token, new Vector<String>(Arrays.asList(pushToken())), new RequestCallback() {
            public void onSuccess(String buffer) {
                try {
                    // Server errors thrown by reply go to onResponse; a reply that does not verify
                    // goes to onStatusMessage.
                    int status = reply(buffer, null, new Vector<String>());
                    if (status == 0)
                        listener.onStatus(status);
                    else
                        listener.onStatusMessage(status, null);
                } catch (BlinkException e) {
                    listener.onResponse(e);
                }
            }

            public void onFailure(int code, Exception e) {
                listener.onStatusError(code, e);
            }
        });
        if (status != 0)
            listener.onStatusMessage(status, null);
    }

    private static String pushToken() {
        // An unset token becomes an empty string, so callers never pass null on.
        return DCApp.fcmToken == null ? "" : DCApp.fcmToken;
    }

    /**
     * Empty body: calling it changes nothing.
     */
    public void refreshAccounts(AppCompatActivity activity) throws SQLException {
    }

    /**
     * Reads GetConfig's reply into params: 0, or 1200 when it does not verify.
     */
    public int readGetConfigReply(AppCompatActivity activity, String buffer, Vector<String> params) throws BlinkException {
        // Unlike reply, a server result other than "0" is not thrown here; the caller reads it
        // from params.
        params.add(appKey(null));
        return sdk.update(buffer, params);
    }

    /**
     * Stores the token of Activate2's reply: a new record filled with the server's fields and the
     * typed server URL; the server's app key is kept from then on.
     */
    public int storeActivatedToken(AppCompatActivity activity, String buffer, DCApp app, String apiKey) throws BlinkException, SQLException, ClassNotFoundException {
        Vector<String> fields = new Vector<String>();
        // The typed apiKey reads the reply, since a first activation may have no stored key.
        int status = reply(buffer, apiKey, fields);
        if (status != 0)
            return status;
        // Drops the server's result so that the fields start with the record data that query
        // expects.
        fields.remove(0);
        DataRecord token = new DataRecord(sdk);
        // Each step runs only when the one before returned 0; a new label inserts a row, while a
        // label already stored overwrites that row.
        status = sdk.query(token, fields, new StringBuffer());
        if (status == 0)
            status = sdk.update(token, AppPrefs.getUrl(activity));
        if (status == 0)
            status = createProvider(activity).getSession(activity).updateRecord(token);
        if (status == 0 && apiKey != null)
            AppPrefs.saveBlobKey(activity, apiKey);
        return status;
    }

    /**
     * Sends the token's serial and the fields to the operation at the management endpoint of the
     * token's server.
     */
    private int send(String operation, DataRecord token, Vector params, RequestCallback callback) {
        // Copies params so that the caller's vector is not changed.
        Vector<String> fields = new Vector<String>(params);
        fields.add(0, token.getDetailSource());
        return send(token.getDetailNote() + AppConfig.getManagementEndpoint(), operation, fields, null, callback);
    }

    /**
     * Sends the fields as one request token to the operation at the URL; the callback gets the
     * reply token.
     */
    private int send(String url, String operation, Vector<String> params, String apiKey, RequestCallback callback) {
        Vector<String> fields = new Vector<String>(params);
        // Together with the token helper, the order becomes [app key, serial, fields...]; for
        // example ["123"] for serial S1 is sent as [key, "S1", "123"].
        fields.add(0, appKey(apiKey));
        StringBuffer token = new StringBuffer();
        // When the SDK cannot build the request text, no call is made and the callback is never
        // invoked.
        int status = sdk.dispatch(fields, token);
        if (status == 0)
            new SoapClient().call(url, operation, token.toString(), callback);
        return status;
    }

    /**
     * Reads a reply token into fields: 1200 when it does not verify; a first field other than "0"
     * is the server's error code, thrown as type 40.
     */
    private int reply(String buffer, String apiKey, Vector<String> fields) throws BlinkException {
        // The key is put ahead of the fields for update to read; after a verified reply, index 0
        // is the server's result.
        fields.add(appKey(apiKey));
        int status = sdk.update(buffer, fields);
        if (status == 0 && !"0".equals(fields.get(0)))
            throw new BlinkException(40, Integer.parseInt(fields.get(0)), null);
        return status;
    }

    /**
     * The app key in hex that keys the text tokens: the server's api_key when given, else the one
     * stored at the first activation, else empty (none yet).
     */
    private String appKey(String apiKey) {
        if (apiKey != null)
            return apiKey;
        // Reads the context field, so this needs initializeAccounts first; the hex has two digits
        // per byte.
        byte[] key = AppPrefs.getBlobKey(context);
        return key == null ? "" : new String(org.bouncycastle.util.encoders.Hex.encode(key));
    }

    /**
     * Reads Block's reply: the token turns locked (4) and is stored.
     */
    public int readBlockReply(AppCompatActivity activity, DataRecord token, String buffer) throws BlinkException {
        int status = reply(buffer, null, new Vector<String>());
        // State strings go to store: "4" here, "5" for migrate and "2" for unblock.
        return status != 0 ? status : store(activity, token, "4");
    }

    /**
     * Reads Migrate's reply: the token turns migrated (5) and is stored.
     */
    public int readMigrateReply(AppCompatActivity activity, String buffer, DataRecord token) throws BlinkException {
        int status = reply(buffer, null, new Vector<String>());
        return status != 0 ? status : store(activity, token, "5");
    }

    /**
     * Reads Unblock's reply: the token turns normal (2) again and is stored.
     */
    public int readUnblockReply(AppCompatActivity activity, DataRecord token, String buffer) throws BlinkException {
        int status = reply(buffer, null, new Vector<String>());
        return status != 0 ? status : store(activity, token, "2");
    }

    /**
     * Reads Sync's reply, the token's state at the server: 0 while it is active there; 1444 when
     * the server has it blocked (the token turns locked, 4, here too); 1445 when the server no
     * longer has it active.
     */
    public int readSyncReply(AppCompatActivity activity, String buffer, DataRecord token) throws BlinkException {
        Vector<String> fields = new Vector<String>();
        int status = reply(buffer, null, fields);
        // Index 1 is the token's state at the server; "2" returns the reply's status, which is 0.
        if (status != 0 || fields.get(1).equals("2"))
            return status;
        // Any state other than "2" or "4" returns 1445 and leaves the local record as it is.
        if (!fields.get(1).equals("4"))
            return 1445;
        status = store(activity, token, "4");
        // A failed store returns its own status instead of 1444.
        return status != 0 ? status : 1444;
    }

    /**
     * Sets the token's state and stores it.
     */
    private int store(Context context, DataRecord token, String state) {
        // When count fails, nothing is written and its status is returned.
        int status = sdk.count(token, state);
        try {
            return status != 0 ? status : createProvider(context).getSession(context).updateRecord(token);
        } catch (SQLException | ClassNotFoundException e) {
            // Database errors are folded into 1300 instead of being thrown.
            return 1300;
        }
    }

    /**
     * Reads a push answer's reply into params: the server's result first; 1200 when it does not
     * verify.
     */
    public int readPushAnswerReply(AppCompatActivity activity, String buffer, Vector<String> params) {
        params.add(appKey(null));
        // Same reading as readGetConfigReply, with the stored app key put first.
        return sdk.update(buffer, params);
    }

    /**
     * Reads an activation QR: server URL, activation id and code joined by '&'; other content
     * leaves ids empty.
     */
    public int parseActivationQr(Context context, String content, Vector<String> ids) {
        Vector<String> fields = TextUtils.splitTokens(content, "&");
        // Exactly three fields are needed, so a URL that itself contains '&' is rejected; on
        // failure ids is left unchanged.
        if (fields.size() != 3)
            return 1810;
        ids.addAll(fields);
        return 0;
    }

    /**
     * The packet for the device the token migrates to: the activation QR text of the server's
     * migration (server URL, the token's serial as the activation id, the migration code).
     */
    public String buildMigrationPacket(String code, DataRecord token) {
        // Uses the three-field layout that parseActivationQr accepts, so the receiving device's
        // parseQrCode starts an activation with it.
        return token.getDetailNote() + "&" + token.getDetailSource() + "&" + code;
    }
}
