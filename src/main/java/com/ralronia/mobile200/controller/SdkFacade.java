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
import com.ralronia.mobile200.embeddedSDK.Session;
import com.ralronia.mobile200.embeddedSDK.SessionConfig;
import com.ralronia.mobile200.embeddedSDK.session.DeviceSession;
import com.ralronia.mobile200.model.qrcode.SMQRCode_Transacao;

import app.mobile.ui.TransactionBuilder;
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
 * The calls that talk to the server answer as when there is no connection: 9000, through the
 * callback's failure path where there is one.
 */
public class SdkFacade {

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
        this.context = context;
        sdk = SdkFactory.getInstance();
        try {
            byte[] key = SecureBlobStore.loadKey(context, "embeddedSDK");
            return ((DeviceSession) sdk).initializeKeys(Arrays.copyOf(key, 16), key, key, '0');
        } catch (Exception e) {
            e.printStackTrace();
            return 1400;
        }
    }

    /**
     * Status of the initialized SDK: 0 when it can build the app session.
     */
    public int checkStatus(Context context) {
        return new Session(sdk).getErrorCode();
    }

    /**
     * Emulator check, from the build properties.
     */
    public boolean isConnected(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT) || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }

    /**
     * Root check: test-keys build or an su binary / Superuser app in the usual places.
     */
    public boolean isRegistered(Activity activity) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
            return true;
        for (String path : new String[]{"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"}) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }

    public SdkProvider createProvider(Context context) {
        return new SdkProvider(sdk);
    }

    public SdkProvider getTokenRepository(Context context) {
        return createProvider(context);
    }

    public List<DataRecord> getAccounts(Context context) {
        return createProvider(context).getSession(context).loadRecords();
    }

    /**
     * The default token: the first stored one (selected rows come first), null when none.
     */
    public DataRecord getAccount() {
        List<DataRecord> tokens = getAccounts(context);
        return tokens.isEmpty() ? null : tokens.get(0);
    }

    /**
     * Drops the stored tokens whose record no longer decodes.
     */
    public void removeBrokenTokens(AppCompatActivity activity, List<DataRecord> tokens) {
        SdkSession session = createProvider(activity).getSession(activity);
        for (DataRecord token : tokens) {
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
        SdkSession session = createProvider(context).getSession(context);
        int status = 0;
        for (DataRecord token : session.loadRecords()) {
            if (status == 0)
                status = session.updateRecord(token);
        }
        return status;
    }

    /**
     * Removes the token from the store.
     */
    public int saveAccount(Context context, DataRecord token) {
        return createProvider(context).getSession(context).deleteRecord(token) > 0 ? 0 : 1;
    }

    public int deleteAccount(Activity activity, DataRecord token) throws BlinkException, SQLException, ClassNotFoundException {
        return saveAccount(activity, token);
    }

    public static boolean hasSavedPin(Activity activity) {
        try {
            return SdkSession.getPin(activity) != null;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean hasDeviceAccounts(Activity activity) {
        return !new BlobDatabase(activity).getSortedBlobInfos().isEmpty();
    }

    public int setApplicationPin(Context context, String pin) throws SQLException, ClassNotFoundException, IOException {
        SdkSession.setPin(context, pin);
        return 0;
    }

    /**
     * The app PIN check: 0 when it matches the saved PIN, else 1436.
     */
    public int submitCode(Activity activity, String pin) throws IOException {
        return pin.equals(SdkSession.getPin(activity)) ? 0 : 1436;
    }

    /**
     * Checks a PIN against the token itself (0, 1436 wrong, 1438 last try, 1437 blocked).
     */
    public int validateAccountPin(Activity activity, String pin, DataRecord token) {
        return sdk.verify(token, pin);
    }

    /**
     * Current one-time code of the token.
     */
    public String getExtraInfo(Context context, DataRecord token) {
        StringBuffer code = new StringBuffer();
        sdk.dispatch(token, code);
        return code.toString();
    }

    /**
     * Response code of the token over the pending QR data (challenge).
     */
    public String getStatusText(Context context, DataRecord token) {
        StringBuffer code = new StringBuffer();
        sdk.dispatch(token, pendingData, code);
        return code.toString();
    }

    public String getDisplayInfo(Context context, DataRecord token) {
        return getStatusText(context, token);
    }

    /**
     * Percent of the token's current time step already passed, 100 in its last second; the step
     * is the period the code screen reads for each mode.
     */
    public int getPendingCount(Context context, DataRecord token) {
        return progress(token, token.getDetailStatus());
    }

    public int getDailyLimit(Context context, DataRecord token) {
        return progress(token, token.getDetailFlags());
    }

    public int getAccountBalance(Context context, DataRecord token) {
        return progress(token, token.getDetailLevel());
    }

    private static int progress(DataRecord token, int period) {
        if (period <= 0)
            return 0;
        int elapsed = ((int) (System.currentTimeMillis() / 1000) + token.getDetailCode() + 1) % period;
        return elapsed == 0 ? 100 : elapsed * 100 / period;
    }

    public void setPendingData(String data) {
        pendingData = data;
    }

    public SMQRCode_Transacao buildTransaction(Vector<String> items, boolean signed, Activity activity) {
        return TransactionBuilder.buildTransaction(activity, items);
    }

    /**
     * Reads a scanned QR: an otpauth account is added (action "2"), a transaction one of the
     * tokens can open gives [items..., type, "name&server", "0"], a command gives action "1".
     */
    public int parseQrCode(Activity activity, DCApp app, String content, Vector<String> attributes) throws SQLException, ClassNotFoundException {
        if (content.contains("otpauth://")) {
            attributes.add("2");
            return app.addTokenFromString((AppCompatActivity) activity, content);
        }
        int status = 1810;
        for (DataRecord token : getAccounts(activity)) {
            StringBuffer digit = new StringBuffer();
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
        if (decode(content, new StringBuffer(), new Vector<String>()) == 0) {
            attributes.add("1");
            return 0;
        }
        return status;
    }

    /**
     * Decodes a push command with the default token: the type becomes getResultText, the
     * transaction data goes to data and the fields to fields (type 3: the challenge; type 4: the
     * title, getChannel, and the text, getSelectedName).
     */
    private int decode(String code, StringBuffer data, Vector<String> fields) {
        StringBuffer digit = new StringBuffer();
        int status = sdk.dispatch(getAccount(), code, digit, data, fields);
        resultText = status == 0 ? digit.toString() : null;
        channel = fields.isEmpty() ? null : fields.get(0);
        selectedName = "4".equals(resultText) && fields.size() > 1 ? fields.get(1) : channel;
        return status;
    }

    public int parseCommand(Activity activity, String code, StringBuffer data, Vector<String> fields) {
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

    // The calls below talk to the server; until its client exists they answer as with no connection.

    public int sendDeviceRequest(AppCompatActivity activity, Vector params, RequestCallback callback) throws BlinkException {
        callback.onFailure(9000, null);
        return 0;
    }

    public int sendRegistrationCode(AppCompatActivity activity, Vector params, RequestCallback callback, String apiKey) throws BlinkException {
        callback.onFailure(9000, null);
        return 0;
    }

    public int sendActivationCode(AppCompatActivity activity, String buffer, RequestCallback callback, String apiKey) throws BlinkException {
        callback.onFailure(9000, null);
        return 0;
    }

    public int sendDeviceRegistration(AppCompatActivity activity, Vector params, RequestCallback callback, DataRecord token) {
        callback.onFailure(9000, null);
        return 0;
    }

    public int sendFollowUpRequest(AppCompatActivity activity, Vector params, RequestCallback callback, DataRecord token) {
        callback.onFailure(9000, null);
        return 0;
    }

    public int sendPinChange(AppCompatActivity activity, Vector params, RequestCallback callback, DataRecord token) {
        callback.onFailure(9000, null);
        return 0;
    }

    public int startTransaction(AppCompatActivity activity, DCApp app, Vector params, RequestCallback callback, DataRecord token) {
        callback.onFailure(9000, null);
        return 0;
    }

    public int requestPinVerification(DataRecord token, boolean approve, AppCompatActivity activity, RequestCallback callback) {
        callback.onFailure(9000, null);
        return 0;
    }

    public void pushRegisterAsync(AppCompatActivity activity, DataRecord token, ResponseListener listener) {
        listener.onStatusError(9000, null);
    }

    public void refreshAccounts(AppCompatActivity activity) throws SQLException {
    }

    public int executeVerify(AppCompatActivity activity, String buffer, Vector<String> params) throws BlinkException {
        return 9000;
    }

    public int registerDevice(AppCompatActivity activity, String buffer, DCApp app, String apiKey) throws BlinkException {
        return 9000;
    }

    public int updateAccountData(AppCompatActivity activity, DataRecord token, String buffer) throws BlinkException {
        return 9000;
    }

    public int unlockAccountWithPin(AppCompatActivity activity, String buffer, DataRecord token) throws BlinkException {
        return 9000;
    }

    public int changeAccountPin(AppCompatActivity activity, DataRecord token, String buffer) throws BlinkException {
        return 9000;
    }

    public int completeScan(AppCompatActivity activity, String buffer, DataRecord token) throws BlinkException {
        return 9000;
    }

    public int parsePinResponse(AppCompatActivity activity, String buffer, Vector<String> params) {
        return 9000;
    }

    public int fetchAccountIds(Context context, String content, Vector<String> ids) {
        return 9000;
    }

    public String signRequest(String code, DataRecord token) {
        return null;
    }
}
