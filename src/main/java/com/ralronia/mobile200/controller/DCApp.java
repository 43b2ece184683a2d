package com.ralronia.mobile200.controller;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.HandlerThread;
import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.embeddedSDK.BlinkException;
import com.ralronia.mobile200.embeddedSDK.DataRecord;
import com.ralronia.mobile200.model.push.DMBroadcastReceiver;
import com.ralronia.mobile200.model.push.FCMRegisterIntentService;
import com.ralronia.mobile200.model.push.NotificationHelper;
import com.ralronia.mobile200.model.push.chat.ChatEventListener;
import com.ralronia.mobile200.model.qrcode.DMCaptureActivity;
import com.ralronia.mobile200.model.qrcode.SMQRCode_Transacao;
import com.ralronia.mobile200.model.qrcode.SMQ_CampoSS;
import com.ralronia.mobile200.model.qrcode.SMQ_TransacaoSS;
import com.ralronia.mobile200.model.view.StatusDialog;
import com.ralronia.mobile200.view.activity.DVAbout;
import com.ralronia.mobile200.view.activity.DVActivationManual;
import com.ralronia.mobile200.view.activity.DVError;
import com.ralronia.mobile200.view.activity.DVFPinRegister;
import com.ralronia.mobile200.view.activity.DVHelp;
import com.ralronia.mobile200.view.activity.DVMain;
import com.ralronia.mobile200.view.activity.DVPasswordValidation;
import com.ralronia.mobile200.view.activity.DVPush;
import com.ralronia.mobile200.view.activity.DVQrcodeTransaction;
import com.ralronia.mobile200.view.activity.DVSecurity;
import com.ralronia.mobile200.view.activity.DVTemplateHeader;
import com.ralronia.mobile200.view.activity.DVWelcome;
import com.ralronia.mobile200.view.activity.DVWizard;
import com.google.firebase.iid.FirebaseInstanceId;

import app.sdk.core.data.record.ConfigRecord;
import app.mobile.ui.ActionRunner;
import app.mobile.ui.StatusPoller;
import app.mobile.ui.TransactionBuilder;
import d.b.a.c.callback.RequestCallback;
import d.b.a.c.callback.ResponseListener;
import app.security.AppPrefs;
import app.popup.ActivationPopup;
import app.popup.InfoPopup;
import app.popup.LockedFragment;
import app.popup.LockingFragment;
import app.popup.MigrationPopup;
import app.popup.PinChangePopup;
import app.popup.PinRegisterDialog;
import app.popup.PinRemovalDialog;
import app.popup.QrCodeDialog;
import app.popup.SyncDialog;
import app.popup.TokenEditPopup;
import app.popup.TokenIconPopup;
import app.popup.UnlockPopupFragment;
import app.popup.UnlockingFragment;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Application singleton that also receives every activity's lifecycle callbacks. It holds flags
 * shared by all screens and routes between them. onCreate stores the instance that getInstance
 * returns, so that accessor is only valid after onCreate.
 */
public class DCApp extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Written both by registrationReceiver and by the instance-id callback in startApp. Each write
     * is followed by getSdkStatusCode.
     */
    public static String fcmToken ;

    public static boolean inForeground = false;

    public static ActionRunner dismissAction;

    /**
     * Set by goToHome while firstLaunchDone is false. Cleared in onActivityResumed when DVPush
     * comes back with a push command stored.
     */
    public static boolean pushPending = false;

    /**
     * While false, goToHome marks the push as pending.
     */
    public static boolean firstLaunchDone = false;

    /**
     * When true, onActivityResumed skips redirecting to the password or PIN screen.
     */
    public static boolean skipSecurityCheck = false;

    /**
     * Assigned in onCreate. getInstance casts it back to DCApp.
     */
    private static Application appInstance;

    /**
     * Request code used for every launch made through launchActivityWithExtras.
     */
    public static int activityRequestCode = 9999;

    /**
     * Static and null until createPushReceiver runs. Register and unregister do nothing while it
     * is null.
     */
    private static BroadcastReceiver pushReceiver;

    /**
     * Filled by buildQrCodeIntent and read by DVQrcodeTransaction through getPendingTransaction.
     */
    SMQ_TransacaoSS pendingTransaction;

    SdkFacade sdkFacade = null;

    /**
     * Always rebuilt together with menuItemTypes in refreshMenuItems. Position i here has its type
     * at key i there.
     */
    List<Object> menuItems;

    /**
     * Types: 0 = section header (string resource id), 1 = DataRecord, 2 = ConfigRecord.
     */
    SparseIntArray menuItemTypes;

    /**
     * Used for a single DVMain launch only: openMainScreen passes it on and resets it to null.
     */
    private String pendingChannelName = null;

    private ActivationManager sessionManager = new ActivationManager();

    /**
     * False until startApp has called initializeAccounts. The receiver below and onActivityResumed
     * do nothing while it is false.
     */
    public boolean appReady = false;

    /**
     * Registered in onCreate for the "RegistrationSuccess" action. The new push token comes in the
     * "message" extra.
     */
    private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before startApp are dropped, not queued.
            if(appReady) {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("message")) {
                    fcmToken = extras.getString("message");
                    getSdkStatusCode(getApplicationContext());
                }
            }
        }
    };

    //helper method used to guarantee an unique name for demo tokens
    private String uniqueDemoName(String dbSplitted, List<DataRecord> dbRecords) {

        String generalDemoString = "Exampleco Demo";

        // Only names containing the demo text get a number. Any other name is returned unchanged,
        // even if it duplicates a stored one.
        if(!dbSplitted.contains(generalDemoString))
            return dbSplitted;

        int biggestIndex = -1;

        // Takes the number in the first parentheses of every stored name that contains the
        // candidate, and keeps the largest.
        for (int i = 0; i < dbRecords.size(); i++) {
            if (dbRecords.get(i).getDetailName().contains(dbSplitted)) {
                Pattern p = Pattern.compile("\\((.*?)\\)");
                Matcher m = p.matcher(dbRecords.get(i).getDetailName());
                // When there are no parentheses, find() fails and group(1) throws
                // IllegalStateException. The catch below then leaves index at 0, so a bare
                // "Exampleco Demo" counts as number 0.
                m.find();
                int index = 0;
                try {
                    index = Integer.parseInt(m.group(1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (index > biggestIndex)
                    biggestIndex = index;
            }
        }

        // Example: stored "Exampleco Demo" and "Exampleco Demo (2)" give 2, so the result is
        // "Exampleco Demo (3)". Only the bare name gives 0, so the result is "(1)". -1 means no
        // stored name matched.
        if(biggestIndex == -1)
            return dbSplitted;
        else if(biggestIndex == 0)
            return dbSplitted.concat(" (" + 1 + ")");
        else
            return dbSplitted.concat(" (" + (biggestIndex + 1) + ")");
    }



    private void launchIntent(Activity fromActivity, Intent launchIntent) {

        fromActivity.startActivity(launchIntent);
    }


    private void launchActivity(Activity fromActivity, Class toActivityClass) {
        Intent intent = new Intent(fromActivity, toActivityClass);
        fromActivity.startActivity(intent);
    }


    /**
     * Every map entry becomes a String extra. The launch uses startActivityForResult with
     * activityRequestCode.
     */
    private void launchActivityWithExtras(Activity fromActivity, Class toActivityClass, Map<String, String> extras) {
        Intent intent = new Intent(fromActivity, toActivityClass);
        for(String toAdd: extras.keySet()) {
            intent.putExtra(toAdd, extras.get(toAdd));
        }
        fromActivity.startActivityForResult(intent, activityRequestCode);
    }

    /**
     * A blank stored push command opens DVMain as a fresh task. Any other value goes through
     * goToHome instead.
     */
    private void openMainScreen(Activity context, boolean fromForeground, boolean fromPushScreen) {

        if(AppPrefs.getPushCommand(context).trim().isEmpty()) {

            Intent intent = new Intent(context, DVMain.class);
            intent.putExtra("fromForeground", fromForeground);
            intent.putExtra("dbFromPushScreen", fromPushScreen);
            if(pendingChannelName != null) {
                intent.putExtra("ChannelName", pendingChannelName);
            }
            // Cleared even when unused, so the channel name cannot reach a later launch.
            pendingChannelName = null;

            // NEW_TASK plus CLEAR_TASK leaves DVMain as the only activity in the task, so Back
            // cannot return to earlier screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchIntent(context, intent);
        } else {
            goToHome(context, false);
        }
    }


    public static void showErrorCode(AppCompatActivity activity, int messageId, int dbResponse){
        showErrorDialogWithListener(activity, messageId,String.valueOf(dbResponse), null);
    }

    public static void showMessageDialog(AppCompatActivity activity, int messageId, View.OnClickListener okCallback){
        StatusDialog.showErrorDialog(activity, activity.getString(messageId),okCallback);
    }

    /**
     * Puts the error code in place of #{error} and removes #{code}. showErrorDialogWithListener
     * replaces only #{error}, so there #{code} stays in the text.
     */
    public static void showErrorDialog(AppCompatActivity activity, int messageId, String dbResponse){
        String message = activity.getString(messageId).replace("#{error}",dbResponse);
        message = message.contains("#{code}") ? message.replace("#{code}","") : message;
        StatusDialog.showErrorDialog(activity, message, null);
    }

    public static void showErrorDialogWithListener(AppCompatActivity activity, int messageId, String dbResponse,View.OnClickListener okCallback){
        String message = activity.getString(messageId).replace("#{error}",dbResponse);
        StatusDialog.showErrorDialog(activity, message, okCallback);
    }

    public static void showError(AppCompatActivity activity, int messageId, String dbResponse){
        showErrorDialog(activity, messageId, dbResponse);
    }

    public static void showError(AppCompatActivity activity, int messageId,List<String> remappings,List<String> mappings, String errorCode){
        showErrorDialogWithReplacements(activity, messageId, remappings, mappings, errorCode);
    }

    public static void showError(AppCompatActivity activity, int messageId,List<String> remappings,List<String> mappings, String errorCode,View.OnClickListener okCallback){
        showErrorDialogWithReplacementsAndListener(activity, messageId, remappings, mappings, errorCode, okCallback);
    }

    public static void showErrorDialogWithReplacements(AppCompatActivity activity, int messageId,List<String> remappings,List<String> mappings, String errorCode){
        showErrorDialogWithReplacementsAndListener(activity,messageId,remappings,mappings,errorCode,null);
    }

    public static void showErrorDialogWithReplacementsAndListener(AppCompatActivity activity, int messageId,List<String> remappings,List<String> mappings, String errorCode,View.OnClickListener okCallback){
        String message = activity.getString(messageId);
        // Pairs are applied only when both lists are non-empty and the same length, and in list
        // order. #{error} is replaced last. Example: ["#{code}"] -> ["2307"] with errorCode
        // "A12013" fills both placeholders.
        if(remappings.size() > 0 && mappings.size() > 0 && remappings.size() == mappings.size()){
            for(int i = 0; i < remappings.size(); i++){
                message = message.replace(remappings.get(i),mappings.get(i));
            }
        }
        message = message.replace("#{error}",errorCode);
        StatusDialog.showErrorDialog(activity, message, okCallback);
    }

    private void showDialogFragment(AppCompatActivity activity, Bundle args, androidx.fragment.app.DialogFragment dvf, String tag) {
        // Arguments are attached only when a Bundle is given. Dialogs shown with null args get
        // none.
        if(args!= null)
            dvf.setArguments(args);
        dvf.show(activity.getSupportFragmentManager(), tag);
    }

    public static void showTokenDialog(AppCompatActivity activity, DataRecord tokenData, View.OnClickListener okCallback) {
        StatusDialog.showMigrationInfo(activity, tokenData, okCallback);
    }

    /**
     * Routes each outcome to a different listener method: non-zero status goes to onStatusMessage,
     * BlinkException to onResponse, any other exception to onException.
     */
    private void processActivation(final AppCompatActivity activity, String code, final ResponseListener callback, String domainKey) {
        try {
            int status = getSdkFacade().storeActivatedToken(activity, code, this, domainKey);
            if (status != 0) {
                callback.onStatusMessage(status, null);
            } else {
                callback.onStatus(status);
                // The app language is stored only after a successful registration.
                AppPrefs.saveAppLang(activity,activity.getResources().getString(R.string.dbLanguage));
            }
        } catch (BlinkException dbe) {
            callback.onResponse(dbe);
        } catch (Exception e) {
            callback.onException(e);
        }
    }

    public static void setDismissAction(ActionRunner dismissAction) {
        DCApp.dismissAction = dismissAction;
    }

    /**
     * Checks url, then account code, then PIN. The first failure shows its dialog and returns
     * false. The trimmed and padded values are local only; the caller's strings stay unchanged.
     */
    private boolean validateActivationInput(AppCompatActivity activity, String url, String accountCode, String pin) {

        //url validation
        if (url == null) {
            showErrorDialog(activity, R.string.A12007,"A12007");
            return false;
        } else {
            url = url.trim();
            if (url.length() < 1) {
                showErrorDialog(activity, R.string.A12007,"A12007");
                return false;
            } else if (url.equals("http://") || url.equals("https://")) {
                showErrorDialog(activity, R.string.A12011,"A12011");
                return false;
            }
        }

        //accountCode validation
        if (accountCode == null) {
            showErrorDialog(activity, R.string.A12008,"A12008");
            return false;
        } else {
            accountCode = accountCode.trim();
            if (accountCode.length() < 1) {
                showErrorDialog(activity, R.string.A12008,"A12008");
                return false;
            } else {
                try {
                    // Zero-pads to eight digits, e.g. "1234" becomes "00001234".
                    accountCode = String.format("%08d", Long.parseLong(accountCode));
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorDialog(activity, R.string.A12008,"A12008");
                    return false;
                }
            }
        }

        //pin validation
        if (pin == null) {
            showErrorDialog(activity, R.string.A12009,"A12009");
            return false;
        } else {
            // With push disabled, the PIN is only checked for null. The empty and length rules are
            // skipped.
            if(!AppConfig.isPushEnabled())
                return true;
            pin = pin.trim();
            if (pin.length() < 1) {
                showErrorDialog(activity, R.string.A12009,"A12009");
                return false;
            } else if (pin.length() != 6) {
                showErrorDialog(activity, R.string.A12010,"A12010");
                return false;
            }
        }
        return true;
    }

    public static void showMessage(AppCompatActivity activity, int messageId){
        StatusDialog.showErrorDialog(activity, activity.getString(messageId), null);
    }

    public static void showMessageWithListener(AppCompatActivity activity, int messageId,View.OnClickListener okCallback){
        StatusDialog.showSuccessDialog(activity, activity.getString(messageId), okCallback);
    }

    /**
     * Called from RegistrationCallback with the server response as url. That response is then sent
     * as the activation code, and its answer goes to processActivation.
     */
    void runConnectedOperation(final AppCompatActivity activity, final String url, final ResponseListener callback, final String domainKey) {
        try {
            if(!isNetworkAvailable(activity)){
                // Status 9000 is this class's "no network" code. Each start* method reports it the
                // same way.
                callback.onStatusError(9000,null);
                return;
            }
        }catch (Exception e){
            callback.onException(e);
        }

        try {
            int status = getSdkFacade().sendActivate2(activity, url, new RequestCallback() {

                @Override
                public void onSuccess(String buffer) {
                    processActivation(activity, buffer, callback, domainKey);
                }

                @Override
                public void onFailure(int code, Exception e) {
                    callback.onStatusError(code, e);
                }

            }, domainKey);

            if (status != 0) {
                callback.onStatusMessage(status, null);
            }
        } catch (BlinkException dbe) {
            callback.onResponse(dbe);
        } catch (Exception e) {
            callback.onException(e);
        }

    }

    public static void showResourceDialog(AppCompatActivity activity, int messageId, View.OnClickListener okCallback){
        StatusDialog.showButtonDialog(activity, messageId, okCallback);
    }

    public static void showTextDialog(AppCompatActivity activity, String text){
        StatusDialog.showErrorDialog(activity, text, null);
    }

    /**
     * Always returns 0, whatever parseCommand does. The output buffer and parameter vector are
     * local and are discarded.
     */
    private int invokeSdkBuffered(Activity context, String code) {
        StringBuffer runtimeBuffer = new StringBuffer();
        Vector<String> qrParams = new Vector<>();
        getSdkFacade().parseCommand(context,code, runtimeBuffer, qrParams);
        return 0;
    }

    private int getSdkStatus(Context context) {

        return getSdkFacade().registerPushToken(context);
    }

    /**
     * Runs on each startApp first-update pass until the done flag is saved. Only a pass that
     * completes without SQLException or ClassNotFoundException saves it, so an interrupted pass is
     * retried next time.
     */
    private void migrateDemoTokens(Context context) {

        if(!AppPrefs.isUrlFixDemo(context)) {
            try {
                List<DataRecord> tokens = loadTokens(context);
                int totalCounter = tokens.size();
                // With no stored tokens the flag is never saved, so the check runs again once
                // tokens exist.
                if (totalCounter > 0) {
                    int appliedCount = 0;
                    for (DataRecord token : tokens) {
                        String refValue = token.getDetailNote();
                        if (refValue != null) {
                            // The scheme is stripped so both http and https notes match the host
                            // prefix.
                            String strippedUrl = refValue.replace("https://", "").replace("http://", "");
                            if (strippedUrl.startsWith("vendor.example") || strippedUrl.startsWith("www.vendor.example")) {
                                token.setLabel("https://demo.vendor.example");
                                token.setTitle(formatTokenName(context, token.getDetailName()));
                                getSdkFacade().getTokenRepository(context).getDao(context).update(token);
                            }
                        }
                        // Counts every token, not just the rewritten ones, so reaching the total
                        // means the whole list was visited.
                        appliedCount++;
                    }
                    if (appliedCount >= totalCounter) {
                        AppPrefs.saveUrlFixDemo(context, true);
                    }
                }
            } catch (SQLException | ClassNotFoundException ign) {
            }
        }
    }

    /**
     * Once update flag "31" is stored, this always answers false. Otherwise the wizard is due
     * whenever the configured version is greater than the last version the wizard ran for.
     */
    private boolean isUpdateNeeded(Context context) {

        boolean wasUpdated = AppPrefs.hasUpdateFlag(context,"31");
        if(wasUpdated) return false;

        int presentVersion = AppConfig.getVersion();

        int lastRuntimeVersion = AppPrefs.getWizardVersion(context);

        return presentVersion > lastRuntimeVersion;
    }


    public static void clearMessages(){
        StatusDialog.dismissDialog();
    }

    /**
     * Recreates the manager if it was cleared. startApp also replaces it with a fresh one.
     */
    private ActivationManager getSessionManager() {
        if(sessionManager == null)
            sessionManager = new ActivationManager();
        return sessionManager;
    }

    public static ActionRunner getDismissAction() {
        return DCApp.dismissAction;
    }

    /**
     * Returns the DCApp object.
     */
    public static DCApp getInstance() {
        return (DCApp)appInstance;
    }

    /**
     * Returns  Application context
     *
     * @return Context
     */
    public static Context getAppContext() {
        return DCApp.getInstance().getApplicationContext();
    }

    private void registerScreenReceivers() {

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

    }

    public static void showProgress(Activity activity) {
        StatusDialog.showConnectingDialog(activity);
    }

    /**
     * True only when there is an active network that is both connected and available. A missing
     * ConnectivityManager or no active network gives false. Exceptions are rethrown to the caller.
     */
    private boolean isNetworkAvailable(Activity activity) {
        boolean result = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connMgr == null)
                return result;
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null)
                return result;
            else {
                if(networkInfo.isConnected()) {
                    if(networkInfo.isAvailable()){
                        result = true;
                    }
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
        return result;
    }

    public static void showLoading(Activity activity) {
        StatusDialog.showMigratingDialog(activity);
    }

    public static void showLoadingAlt(AppCompatActivity activity) {
        StatusDialog.showSendingDialog(activity);
    }

    public static void showLoadingSecondary(AppCompatActivity activity) {
        StatusDialog.showUnlockingDialog(activity);
    }

    /**
     * Validates generated codes against the token until the SDK answers 1437.
     * @param token the token to validate against
     * @return 0 when done, -1 on a missing token or an error.
     */
    public int blockToken(Activity context, DataRecord token){

        if (token == null) {
            return -1;
        }

        try{
            for(int seed = 30; getSdkFacade().verifyTokenPin(context, "111111111" + String.valueOf(seed++),token) != 1437; );
        }catch (Exception e){
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Validates the code against the active token when an update is pending, otherwise submits it.
     * @param accountCode the code that was entered
     * @return Operation result code.
     */
    public int checkActivation(Activity context, String accountCode) throws IOException, ClassNotFoundException, SQLException {

        // In the update scenario the code is checked against the active token. On success it
        // becomes the application PIN and the scenario flag is cleared. Any non-zero result is
        // reported as 1434 rather than the SDK status.
        if(AppPrefs.isUpdateScenario(context)){
            DataRecord token = findActiveToken(context);
            int status = getSdkFacade().verifyTokenPin(context, accountCode, token);
            if(status == 0){
                getSdkFacade().setApplicationPin(context, accountCode);
                AppPrefs.saveUpdateScenario(context, false);
            }else{
                return 1434;
            }
            return status;
        }else {
            return getSdkFacade().checkApplicationPin(context, accountCode);
        }
    }

    /**
     * @param context context represents the context from which the transaction takes place
     * @param token the token that is being handled
     * @return Operation result code.
     */
    public int removeToken(Context context, DataRecord token) {

        return getSdkFacade().removeAccount(context,token);
    }

    /**
     * Loads the stored {@link ConfigRecord} entries into the provided list.
     * @param context data connection to the persistent storage
     * @param cards list to be filled
     * @return int Operation result code.
     */
    public int fillCards(Context context, List<ConfigRecord> cards) {

        return getSessionManager().loadRecords(context, cards);
    }

    /**
     * Returns the status reported by the session manager.
     * @return int Operation result code.
     */
    public int getAccountStatus(AppCompatActivity context) {

        return getSessionManager().initialize(context);
    }

    /**
     * Get the type of the menu item at the provided position.
     * @param context data connection to the persistent storage
     * @param position position of the menu item to be found
     * @return int the item type.
     */
    public int getMenuItemType(AppCompatActivity context, int position) {

        if(menuItems == null){
            refreshMenuItems(context);
        }

        return menuItemTypes.get(position);
    }

    /**
     * Remove a {@link ConfigRecord} from the persistent storage;
     * @param context data connection to the persistent storage
     * @param record the {@link ConfigRecord} object to be removed from persisted storage
     * @return int Operation result code.
     */
    public int removeToken(AppCompatActivity context, ConfigRecord record) {

        // The stored image for the record is removed before the record itself is removed.
        AppPrefs.removeTpImage(context, record);
        return getSessionManager().deleteRecord(context, record);
    }

    /**
     * Generates the code of the provided {@link ConfigRecord} into the provided buffer.
     * @param context data connection to the persistent storage
     * @param record the {@link ConfigRecord} whose code is generated
     * @param code the buffer where the code will be added
     * @return int Operation result code.
     */
    public int generateCardCode(AppCompatActivity context, ConfigRecord record, StringBuffer code) {
        return getSessionManager().generateCode(context,record,code);
    }

    /**
     * Activates an entry from the string received through parameter.
     * @param context data connection to the persistent storage
     * @param account the string representation of the entry
     * @return int Operation result code.
     */
    public int addTokenFromString(AppCompatActivity context, String account) {

        return getSessionManager().activate(context, account);
    }

    /**
     * The last element of dbListItems is the transaction id and the one before it is the type.
     * Both are removed from the caller's vector, so it needs at least two elements.
     */
    public Intent buildQrCodeIntent(Activity activity, String dbObjectReceived, Vector<String> dbListItems) {
        Intent intentKickOff = null;
        getSdkFacade().setPendingData(dbObjectReceived);
        String transId ="";
        String transType = "";
        String dbFlag = "";

        // Example: ["title", "body", "4", "abc"] gives transId "abc", type "4", and leaves
        // ["title", "body"].
        transId = dbListItems.get(dbListItems.size() - 1);
        dbListItems.remove(dbListItems.size() - 1);
        transType = dbListItems.get(dbListItems.size() - 1);
        dbListItems.remove(dbListItems.size() - 1);


        //Convert back to the separator to be processed by the SDK
        if(!dbListItems.isEmpty())
            for (int i = 0; i < dbListItems.size(); i++) {
                dbListItems.set(i,dbListItems.get(i).replace("\\n","\n"));
            }


        int flag = -1;
        // Type "2" maps to an SDK-built transaction (QRCodeType 2), "3" to a challenge (QRCodeType
        // 1), "4" to a titled transaction (QRCodeType 0). Any other type leaves flag at -1, so no
        // intent is built.
        switch (transType){
            case "2":
                flag=0;
                break;
            case "3":
                flag = 1;
                break;
            case "4":
                flag = 2;
                break;
            default:
                break;
        }

        switch (flag){
            case 0 :
                // An intent is created only when the SDK returns an SMQ_TransacaoSS. Any other
                // result leaves intentKickOff null.
                SMQRCode_Transacao transaction = getSdkFacade().buildTransaction(dbListItems, false, activity);
                if(transaction instanceof SMQ_TransacaoSS){
                    pendingTransaction = (SMQ_TransacaoSS) transaction;
                    intentKickOff = new Intent(activity.getApplicationContext(), DVQrcodeTransaction.class);
                    intentKickOff.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentKickOff.putExtra("QRCodeType", 2);
                    intentKickOff.putExtra("BlobData",transId);
                }
                break;
            case 1:

                // Type "3" needs one remaining item, which becomes the challenge text in a field
                // of size 5.
                pendingTransaction = new SMQ_TransacaoSS(getResources().getString(R.string.dbAdvancedAuthentication));

                pendingTransaction.setCodigoTransacao(3);

                SMQ_CampoSS transactionTemp = new SMQ_CampoSS();
                transactionTemp.setTitulo(getResources().getString(R.string.dbChallenge));
                transactionTemp.setTamanho(5);
                transactionTemp.setTipo(0);
                transactionTemp.setTexto(dbListItems.elementAt(0));

                pendingTransaction.addCampo(transactionTemp);


                intentKickOff = new Intent(activity.getApplicationContext(), DVQrcodeTransaction.class);
                intentKickOff.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentKickOff.putExtra("QRCodeType", 1);
                intentKickOff.putExtra("BlobData",transId);

                break;
            case 2:

                // Type "4" needs two remaining items: item 0 is the title and item 1 the text of a
                // size-20 field.
                pendingTransaction = new SMQ_TransacaoSS(dbListItems.elementAt(0));

                pendingTransaction.setCodigoTransacao(4);

                transactionTemp = new SMQ_CampoSS();
                transactionTemp.setTamanho(20);
                transactionTemp.setTipo(0);
                transactionTemp.setTexto(dbListItems.elementAt(1));


                pendingTransaction.addCampo(transactionTemp);

                intentKickOff = new Intent(activity.getApplicationContext(), DVQrcodeTransaction.class);
                intentKickOff.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentKickOff.putExtra("QRCodeType", 0);
                intentKickOff.putExtra("BlobData",transId);

                break;
            default:
                break;
        }


        // Needs both a pending transaction and an intent carrying the QRCodeType and BlobData
        // extras. Otherwise the caller gets null.
        if (pendingTransaction != null && intentKickOff != null
                && intentKickOff.getExtras().size() >= 2)
            return intentKickOff;
        else
            return null;
    }

    /**
     * Lazily created. startApp always installs a new facade before initializing accounts.
     */
    public SdkFacade getSdkFacade() {

        if (sdkFacade == null)
            sdkFacade = new SdkFacade();
        return sdkFacade;
    }

    public ConfigRecord findCardById(Context context, long index) {

        return getSessionManager().findRecord(context, index);
    }


    public String formatExpiry(DataRecord tokenInfo) {

        // getDetailCode is treated as seconds from now, converted to milliseconds. Example: 3600
        // gives a moment one hour ahead.
        org.joda.time.DateTime dt = new org.joda.time.DateTime(System.currentTimeMillis() + tokenInfo.getDetailCode() * 1000).withZone(org.joda.time.DateTimeZone.UTC);
        return org.joda.time.format.DateTimeFormat.forPattern("MM").withLocale(Locale.getDefault()).print(dt);
    }

    public Vector<String> runSdkCommand(Activity context, Vector<String> params) {

        return TransactionBuilder.buildReceipt(context, sdkFacade, params);
    }

    public Vector<String> runSdkQuery(Context activityContext, String query) {
        Vector<String> responseParams = new Vector<String>();
        getSdkFacade().parseActivationQr(activityContext, query,responseParams);
        return responseParams;
    }

    public void openScreen(Activity currentActivity, boolean fromForeground) {
        openMainScreen(currentActivity, fromForeground, true);
    }

    public void initSdk(Context context) {

        getSessionManager().requestTimeSync(context);
    }

    /**
     * If remappings is null, both lists are recreated, and any mappings passed in are dropped. A
     * non-null errorKey adds one pair that maps that key to the numeric errorCode.
     */
    public void showReplacementDialogAndExit(final AppCompatActivity dcActivity, int errorCode, List<String> remappings, List<String> mappings, String errorKey, int errorMessage, final String errorCodePass) {

        if(remappings == null){
            remappings = new ArrayList<String>();
            mappings = new ArrayList<String>();
        }
        if(errorKey != null){
            remappings.add(errorKey);
            mappings.add(Integer.toString(errorCode));
        }
        final List<String> dbRemapping = remappings;
        final List<String> dbMappings = mappings;

        View.OnClickListener dialogCallback = new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {

                        // On OK, the same pairs are applied to the message, with null entries read
                        // as empty text. The result goes to DVError, and the calling activity is
                        // finished.
                        String errorText = dcActivity.getString(errorMessage);
                        for(int i = 0; i < dbRemapping.size(); i++){
                            String remapKey = dbRemapping.get(i) != null ? dbRemapping.get(i) : "";
                            String toReplace = dbMappings.get(i) != null ? dbMappings.get(i) : "";
                            errorText = errorText.replace(remapKey,toReplace);
                        }
                        String errorValue = errorCodePass != null ? errorCodePass : "";
                        showError(dcActivity,errorText.replace("#{error}",errorValue));
                        dcActivity.finish();
                        StatusDialog.dismissDialog();
                    }
                };
        showErrorDialogWithReplacementsAndListener(dcActivity,errorMessage,remappings,mappings,errorCodePass,dialogCallback);
    }

    public void showEditTokenDialog(AppCompatActivity context, Bundle args) {

        showDialogFragment(context, args, new TokenEditPopup(), "DVDialogFragmentEditRalronia");
    }

    /**
     * Flow: network check, then startScanResult, then on a scan success a block
     * request with an empty parameter vector. A successful block reply runs
     * processPendingTransaction before onStatus.
     */
    public void startTokenSync(final AppCompatActivity activity, final ResponseListener callback, final DataRecord currentToken) {
        try {
            if(!isNetworkAvailable(activity)){
                callback.onStatusError(9000,null);
                return;
            }
        }catch (Exception e){
            callback.onException(e);
        }
        try {
            startScanResult(activity, new ResponseListener() {

                @Override
                public void onStatus(int status) {

                    final Vector params = new Vector();
                    // run is overridden without calling super, so this thread sends the request
                    // once and ends without a Looper.
                    HandlerThread thread = new HandlerThread("mg") {

                        @Override
                        public void run() {
                            int status = getSdkFacade().sendBlock(activity, params, new RequestCallback() {
                                @Override
                                public void onFailure(final int code, final Exception e) {
                                    callback.onStatusError(code, e);
                                }

                                @Override
                                public void onSuccess(final String buffer) {
                                    try {
                                        int accountStatus = getSdkFacade().readBlockReply(activity, currentToken, buffer);
                                        if (accountStatus == 0) {
                                            processPendingTransaction(activity);
                                            callback.onStatus(accountStatus);
                                        } else {
                                            callback.onStatusMessage(accountStatus, null);
                                        }
                                    }catch (BlinkException dbe) {
                                        callback.onResponse(dbe);
                                    }
                                }
                            }, currentToken);
                            if (status != 0) {
                                callback.onStatusMessage(status, null);
                            }
                        }
                    };

                    thread.start();
                }

                @Override
                public void onStatusError(int status, Exception e) {
                    callback.onStatusError(status, e);
                }

                @Override
                public void onStatusMessage(int status, String message) {
                    callback.onStatusMessage(status, null);
                }

                @Override
                public void onResponse(BlinkException dbe) {
                    callback.onResponse(dbe);
                }

                @Override
                public void onException(Exception e) {
                    callback.onException(e);
                }

            }, currentToken);
        } catch (Exception x) {

        }
    }

    /**
     * Migrates the provided {@link DataRecord} using the given migration id.
     *
     * @param migrationId the migrationId to be used in migration
     * @param activity the activity to be used in migration
     * @param listener {@link ResponseListener} callback interface paramater
     * @param token {@link DataRecord} object containing the desired source token.
     */
    public void startTokenMigration(final AppCompatActivity activity, final String migrationId, final ResponseListener listener, final DataRecord token){

        try {
            if(!isNetworkAvailable(activity)){
                listener.onStatusError(9000,null);
                return;
            }
        }catch (Exception e){
            listener.onException(e);
        }

        try {
            startScanResult(activity, new ResponseListener() {

                @Override
                public void onStatus(int status) {

                    Vector params = new Vector();
                    params.add(migrationId);
                    HandlerThread thread = new HandlerThread("mg") {

                        @Override
                        public void run() {
                            try {
                                int status = getSdkFacade().sendMigrate(activity, params, new RequestCallback() {
                                    @Override
                                    public void onFailure(final int code, final Exception e) {
                                        listener.onStatusError(code, e);
                                    }

                                    @Override
                                    public void onSuccess(final String buffer) {
                                        try {
                                            int idAccountResponse = getSdkFacade().readMigrateReply(activity, buffer, token);
                                            if (idAccountResponse == 0) {
                                                // Only after a successful migrate reply is the
                                                // migration packet stored, together with the token's
                                                // source and note.
                                                String message = getSdkFacade().buildMigrationPacket(migrationId, token);
                                                AppPrefs.saveMigratedPacket(activity, message, token.getDetailSource(), token.getDetailNote());
                                                // processPendingTransaction runs only when no
                                                // primary token is active.
                                                if(!hasValidPrimaryToken(activity)) {
                                                    processPendingTransaction(activity);
                                                }
                                                AppPrefs.savePinRegistrationShown(activity, true);
                                                listener.onStatus(idAccountResponse);
                                            } else {
                                                listener.onStatusMessage(idAccountResponse, null);
                                            }
                                        }catch (BlinkException dbe) {
                                            listener.onResponse(dbe);
                                        } catch (ClassNotFoundException e) {
                                            listener.onException(e);
                                        } catch (SQLException e) {
                                            listener.onException(e);
                                        }

                                    }
                                }, token);

                                if (status != 0) {
                                    listener.onStatusMessage(status, null);
                                }
                            } catch (Exception e) {
                                listener.onException(e);
                            }
                        }
                    };

                    thread.start();
                }

                @Override
                public void onStatusError(int status, Exception e) {
                    listener.onStatusError(status, e);
                }

                @Override
                public void onStatusMessage(int status, String message) {
                    listener.onStatusMessage(status, null);
                }

                @Override
                public void onResponse(BlinkException dbe) {
                    listener.onResponse(dbe);
                }

                @Override
                public void onException(Exception e) {
                    listener.onException(e);
                }

            }, token);
        } catch (Exception e) {
            listener.onException(e);
        }
    }

    /**
     * The URL is saved before the network check, so it is kept even when there is no network.
     */
    public void startActivation(final AppCompatActivity activity, final String serverUrl, final String accountCode, final String pin, final ResponseListener listener) {
        AppPrefs.saveUrl(activity, serverUrl);
        try {
            if(!isNetworkAvailable(activity)){
                listener.onStatusError(9000,null);
                return;
            }
        }catch (Exception e){
            listener.onException(e);
        }

        try {
            // ActivationThread sends [accountCode, pin]. ActivationCallback then decides whether
            // startRegistration follows.
            Vector params = new Vector();
            params.add(accountCode);
            params.add(pin);
            ActivationThread thread = new ActivationThread(this,"at",activity,params,listener,serverUrl,accountCode,pin);
            thread.start();
        } catch (Exception e) {
            listener.onException(e);
        }

    }

    /**
     * domainKey is the api_key from the server's conf, or null when ActivationCallback goes on
     * without one.
     */
    public void startRegistration(final AppCompatActivity activity, final String serverUrl, final String accountCode, final String pin, final ResponseListener listener, String domainKey) {

        try {
            if(!isNetworkAvailable(activity)){
                listener.onStatusError(9000,null);
                return;
            }
        }catch (Exception e){
            listener.onException(e);
        }

        try {
            Vector params = new Vector();
            AppPrefs.saveUrl(this, serverUrl);
            params.add(accountCode);
            // The PIN is sent only when push is enabled, matching the rule in
            // validateActivationInput.
            if(AppConfig.isPushEnabled()) {
                params.add(pin);
            }
            RegistrationThread thread = new RegistrationThread(this,"at",activity,params,listener,domainKey);
            thread.start();
        } catch (Exception e) {
            listener.onException(e);
        }

    }

    public void verifyPin(final DataRecord token, final boolean fingerPrint, final AppCompatActivity activity, final ResponseListener listener) {

        try {
            if(!isNetworkAvailable(activity)){
                listener.onStatusError(9000,null);
                return;
            }
        }catch (Exception e){
            listener.onException(e);
        }

        HandlerThread thread = new HandlerThread("vp") {

            public void run() {
                int status = getSdkFacade().sendPushAnswer(token, fingerPrint, activity, new RequestCallback() {
                    @Override
                    public void onFailure(final int code, final Exception e) {

                        listener.onStatusError(code, e);
                    }

                    @Override
                    public void onSuccess(final String buffer) {
                            try {
                                Vector<String> params = new Vector<String>();
                                // On a parse status of 0, the first returned parameter, trimmed,
                                // becomes the status passed to onStatus, so onStatus can receive
                                // non-zero values. A non-numeric value ends in onException.
                                int status = getSdkFacade().readPushAnswerReply(activity, buffer, params);
                                if(status != 0){
                                        listener.onStatusMessage(status, null);
                                }else {
                                    status = Integer.parseInt(params.get(0).trim());
                                    listener.onStatus(status);
                                }
                            } catch (Exception e) {
                                listener.onException(e);
                            }
                    }
                });
                if (status != 0) {
                    listener.onStatusMessage(status, null);
                }
            }
        };

        thread.start();
    }

    public void onPushChatMessage(ChatEventListener listener) {

    }

    public void showHelp(String fileName,Activity activity) {
        Map<String, String> dbValues = new HashMap<>();
        dbValues.put("html",fileName);
        // Locale.toString form, e.g. "en_US".
        String language = getResources().getConfiguration().locale.toString();
        dbValues.put("language",language);
        launchActivityWithExtras(activity, DVHelp.class, dbValues);
    }

    public void setTestMode(boolean testMode) {
    }

    public int[] getProgress(Activity context) {

        return getSessionManager().getProgress(context);
    }

    public int getMaxPinLength() {
        return AppConfig.getMaxPinLength();
    }

    /**
     * A null code first processes the stored push command. Both paths end in invokeSdkBuffered, so
     * the result is always 0.
     */
    public int handleCode(Activity context, String accountCode) {
        if (accountCode == null){
            getActivationState(context);
        }
        return invokeSdkBuffered(context, accountCode);
    }

    /**
     * Ask for the status code of the current, inited application.
     *
     * @param context context represents the context from which the transaction takes place
     * @return int the status code retrieved
     */
    public int getSdkStatusCode(Context context) {
        return getSdkStatus(context);
    }

    public int setApplicationPin(Context context, String pin) throws SQLException, ClassNotFoundException, IOException {
        isPinEnabled();
        return getSdkFacade().setApplicationPin(context, pin);
    }


    public String getTokenDisplay(Context context, DataRecord token) {
        return getSdkFacade().getChallengeResponse(context, token);
    }


    public List<DataRecord> getThirdPartyTokens(AppCompatActivity context) {
        List<DataRecord> tokens = loadTokens(context);
        List<DataRecord> thirdPartyTokens = new ArrayList<DataRecord>();
        // Reverses the list returned by loadTokens in place. The offset-2 tokens come back in
        // reverse storage order.
        Collections.reverse(tokens);

        for (DataRecord token : tokens) {
            if (token.getDetailOffset() == 2) {
                thirdPartyTokens.add(token);
            }
        }
        return thirdPartyTokens;
    }


    /**
     * Checks if Welcome Screen should be presented to the user or not, by checking if the Token list is empty.
     *
     * @param activity {@link Activity} the activity where to show the welcome screen.
     */
    public void checkWelcome(Activity activity) {

        List<DataRecord> tokens = loadTokens(activity);
        List<ConfigRecord> cards = this.loadCards(activity);

        // Welcome is shown only when there are no tokens and no cards. The PIN registration prompt
        // is marked as shown before the welcome screen opens.
        if ((tokens == null || tokens.isEmpty()) && (cards == null || cards.isEmpty())) {

            AppPrefs.savePinRegistrationShown(getApplicationContext(), true);
            Intent intent = new Intent(getApplicationContext(), DVWelcome.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Cancels notifications, processes the stored push command, and marks it pending if first
     * launch is not done. Then it routes by whether a default token exists.
     */
    public void goToHome(Activity context, boolean fromForeground) {


        NotificationHelper.cancelNotifications(context);

        handleCode(context,AppPrefs.getPushCommand(context));

        if(!firstLaunchDone){
            pushPending = true;
        }

        if(getDefaultToken() == null){
                // Without a default token the push command is dropped and DVMain replaces the
                // whole task.
                AppPrefs.savePushCommand(context,null);
                final Intent intent = new Intent(context, DVMain.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                launchIntent(context, intent);
        } else {
            // With a default token, DVPush opens on top of the current stack without clearing it.
            final Intent intent = new Intent(context, DVPush.class);
            intent.putExtra("fromForeground", fromForeground);
            launchIntent(context, intent);
        }

    }

    public void showThirdPartyDialog(AppCompatActivity activity,Bundle args) {

        showDialogFragment(activity, args, new TokenIconPopup(), "DVDialogFragmentEditThirdParty");
    }

    public void startScanResult(final AppCompatActivity activity, final ResponseListener listener, final DataRecord token) {

        try {
            if(!isNetworkAvailable(activity)){
                listener.onStatusError(9000,null);
                return;
            }
        } catch (Exception e) {
            listener.onException(e);
        }

        // Both this vector and the thread are fresh on each call. The token must be non-null,
        // because its offset is read on success.
        final Vector params = new Vector();

        HandlerThread thread = new HandlerThread("sc") {
            public void run() {

                    int status = getSdkFacade().sendSync(activity, DCApp.getInstance(), params, new RequestCallback() {
                        @Override
                        public void onFailure(final int code, final Exception e) {
                            listener.onStatusError(code, e);
                        }

                        @Override
                        public void onSuccess(final String buffer) {
                            try {
                                int status = getSdkFacade().readSyncReply(activity, buffer, token);
                                if (status == 0) {
                                    // Offset-2 tokens are also push-registered after the scan.
                                    // Their final status comes from that registration, not from
                                    // readSyncReply.
                                    if (token.getDetailOffset() == 2) {
                                        getSdkFacade().pushRegisterAsync(activity, token, new ResponseListener() {
                                            @Override
                                            public void onStatus(int status) {
                                                listener.onStatus(status);
                                            }

                                            @Override
                                            public void onStatusError(int status, Exception e) {
                                                listener.onStatusError(status, null);
                                            }

                                            @Override
                                            public void onStatusMessage(int status, String message) {
                                                listener.onStatusMessage(status, null);
                                            }

                                            @Override
                                            public void onResponse(BlinkException dbe) {
                                                listener.onResponse(dbe);
                                            }

                                            @Override
                                            public void onException(Exception e) {
                                                // Push-registration exceptions are shown here as
                                                // text and not forwarded to the listener. The text
                                                // is A25000 with #{error} filled, #{code} removed,
                                                // and the exception message after a blank line.
                                                String exceptionMessage = e.getMessage();
                                                String error = getString(R.string.A25000).replace("#{error}","A25000").replace("#{code}","").concat("\n\n" + exceptionMessage);
                                                DCApp.showTextDialog(activity,error);
                                            }
                                        });
                                    } else {
                                        listener.onStatus(status);
                                    }
                                } else {
                                    listener.onStatusMessage(status, null);
                                }
                            } catch (BlinkException dbe) {
                                listener.onResponse(dbe);
                            }
                        }
                    }, token);
                    if (status != 0) {
                        listener.onStatusMessage(status, null);
                    }
            }
        };

        thread.start();
    }

    public void startQrActivation(final AppCompatActivity activity, String scanResult) {

        // Maps each listener outcome to an A12xxx message. 9001 comes from ActivationCallback when
        // tokens exist and the stored app key is missing or differs.
        ResponseListener listener = new ResponseListener() {

            @Override
            public void onStatus(int status) {
                if (status == 0) {
                    DCApp.showMessageWithListener(activity,R.string.dbActivationSuccess,new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            clearMessages();
                            try {
                                if (hasPrimaryToken(activity) && !hasActiveToken()) {
                                    openPinRegister(activity);
                                } else {
                                    if (activity instanceof DVMain)
                                        ((DVMain) activity).refreshTokens();
                                }
                                // Accounts are refreshed through a new SdkFacade, not the shared
                                // one from getSdkFacade.
                                SdkFacade handler = new SdkFacade();
                                handler.refreshAccounts(activity);
                            } catch (SQLException | ClassNotFoundException | IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    DCApp.showErrorCode(activity, 0, status);
                }
            }

            @Override
            public void onStatusError(int status, Exception e) {
                List<String> remappings = new ArrayList<>();
                List<String> mappings = new ArrayList<>();
                String errorString = "A12002";
                int errorInt = R.string.A12002;

                // 9000 means no network, 2307 maps to A12013, and 2304 and 2310 share A12012. Any
                // other status shows A12002 with the exception text and the status filled in.
                if(status == 9000) {
                    errorInt = R.string.A12006;
                    errorString = "A12006";
                }else if(status == 2307){
                    errorInt = R.string.A12013;
                    errorString = "A12013";
                } else if((status == 2304 || status == 2310)){
                    errorInt = R.string.A12012;
                    errorString = "A12012";
                }  else {
                    remappings.add("#{msg}");
                    if (e != null) {
                        mappings.add(e.getLocalizedMessage());
                    } else {
                        mappings.add("");
                    }
                    remappings.add("#{code}");
                    mappings.add(status + "");
                }

                DCApp.showErrorDialogWithReplacements(activity, errorInt, remappings, mappings, errorString);

            }

            @Override
            public void onStatusMessage(int status, String message) {
                List<String> remappings = new ArrayList<>();
                List<String> mappings = new ArrayList<>();
                String errorString = "A12000";
                int errorInt = R.string.A12000;

                if(status == 9001){
                    errorInt = R.string.A12014;
                    errorString = "A12014";
                } else {
                    remappings.add("#{code}");
                    mappings.add(status + "");
                }

                DCApp.showErrorDialogWithReplacements(activity, errorInt, remappings, mappings,errorString);

            }

            @Override
            public void onResponse(BlinkException dbe) {
                List<String> remappings = new ArrayList<>();
                List<String> mappings = new ArrayList<>();
                String errorString = "A12001";
                int errorInt = R.string.A12001;

                // Type 40 with sub-code 1102 or 1006 has its own message. Type 60 shows only the
                // SDK text. Everything else fills code, type and message into A12001.
                if(dbe.getCode() == 40){
                    if(dbe.getSubCode() == 1102){
                        errorInt = R.string.A12004;
                        errorString = "A12004";
                    }else if(dbe.getSubCode() == 1006){
                        errorInt = R.string.A12005;
                        errorString = "A12005";
                    } else {
                        remappings.add("#{code}");
                        mappings.add("" + dbe.getSubCode());
                        remappings.add("#{type}");
                        mappings.add("" + dbe.getCode());
                        remappings.add("#{msg}");
                        mappings.add("" + dbe.getErrorMessage());
                    }
                } else if(dbe.getCode() == 60) {
                    remappings.add("#{msg}");
                    mappings.add("" + dbe.getErrorMessage());
                    errorString = "A12060";
                    errorInt = R.string.A12060;
                } else {
                    remappings.add("#{code}");
                    mappings.add("" + dbe.getSubCode());
                    remappings.add("#{type}");
                    mappings.add("" + dbe.getCode());
                    remappings.add("#{msg}");
                    mappings.add("" + dbe.getErrorMessage());
                }

                DCApp.showErrorDialogWithReplacements(activity, errorInt, remappings, mappings,errorString);

            }

            @Override
            public void onException(Exception e) {

                List<String> remappings = new ArrayList<>();
                List<String> mappings = new ArrayList<>();
                String errorString = "A12003";
                int errorInt = R.string.A12003;

                remappings.add("#{msg}");
                mappings.add("" + e.getMessage());
                DCApp.showErrorDialogWithReplacements(activity, errorInt, remappings, mappings,errorString);

            }
        };

        // A non-empty result must hold url, code and PIN in positions 0 to 2.
        Vector<String> params = runSdkQuery(activity, scanResult);
        if (params.size() > 0) {
            String url = params.get(0);
            String code = params.get(1);
            String password = params.get(2);
            if (validateActivationInput(activity, url, code, password)) {
                showProgress(activity);
                AppPrefs.saveUrl(activity, url);
                startActivation(activity, url, code, password, listener);
            }
        } else {
            showErrorDialog(activity, R.string.A21000,"A21000");
        }
    }

    public void runTokenCheck(AppCompatActivity activity, String param, ResponseListener listener, DataRecord token) {

        try {
            if(!isNetworkAvailable(activity)){
                listener.onStatusError(9000,null);
                return;
            }
        }catch (Exception e){
            listener.onException(e);
        }

        // After the scan, sends a PIN change with [param]. A 1444 status from the scan also goes
        // on to the same PIN change, while other messages are forwarded.
        this.startScanResult(activity, new ResponseListener() {
            @Override
            public void onStatus(int status) {
                final Vector params = new Vector();
                params.add(param);

                HandlerThread thread = new HandlerThread("sc") {

                    public void run() {
                        int status = getSdkFacade().sendUnblock(activity, params, new RequestCallback() {

                            @Override
                            public void onFailure(final int code, final Exception e) {

                                listener.onStatusError(code, e);
                            }

                            @Override
                            public void onSuccess(final String buffer) {
                                try {
                                    int accountStatus = getSdkFacade().readUnblockReply(activity, token, buffer);
                                    if (accountStatus == 0) {
                                        listener.onStatus(accountStatus);
                                    } else {
                                        listener.onStatusMessage(accountStatus, null);
                                    }
                                } catch (BlinkException dbe) {
                                    listener.onResponse(dbe);
                                }
                            }
                        }, token);
                        if (status != 0) {
                            listener.onStatusMessage(status, null);
                        }
                    }
                };
                thread.start();
            }

            @Override
            public void onStatusError(int status, Exception e) {
                listener.onStatusError(status, e);
            }

            @Override
            public void onStatusMessage(int status, String message) {
                if(status == 1444){
                    final Vector params = new Vector();
                    params.add(param);

                    HandlerThread thread = new HandlerThread("sc") {

                        public void run() {
                            int status = getSdkFacade().sendUnblock(activity, params, new RequestCallback() {

                                @Override
                                public void onFailure(final int code, final Exception e) {

                                    listener.onStatusError(code, e);
                                }

                                @Override
                                public void onSuccess(final String buffer) {
                                    try {
                                        int accountStatus = getSdkFacade().readUnblockReply(activity, token, buffer);
                                        if (accountStatus == 0) {
                                            listener.onStatus(accountStatus);
                                        } else {
                                            listener.onStatusMessage(accountStatus, null);
                                        }
                                    } catch (BlinkException dbe) {
                                        listener.onResponse(dbe);
                                    }
                                }
                            }, token);
                            if (status != 0) {
                                listener.onStatusMessage(status, null);
                            }
                        }
                    };
                    thread.start();
                }else
                    listener.onStatusMessage(status, null);
            }

            @Override
            public void onResponse(BlinkException dbe) {
                listener.onResponse(dbe);
            }

            @Override
            public void onException(Exception e) {
                listener.onException(e);
            }
        }, token);
    }

    /**
     * A token counts as active only when getDetailLimit is exactly 1.
     */
    public boolean isTokenActive(DataRecord tokenInfo) {
        return tokenInfo.getDetailLimit() == 1;

    }

    public int getMinPinLength() {
        return AppConfig.getMinPinLength();
    }

    /**
     * In PIN mode the active token is deleted before the session is saved. Only saveSession's
     * status is returned, and the deleteAccount result is overwritten. On an exception, the status
     * set before it is returned, 0 if none was.
     */
    public int processPendingTransaction(Activity activity) {
        int status = 0;
        try {
            if(isPinEnabled()) {
                DataRecord token = findActiveToken(activity);
                status = getSdkFacade().deleteAccount(activity, token);
                status = getSdkFacade().saveSession(activity);
            } else {
                status = getSdkFacade().saveSession(activity);
            }
        } catch (BlinkException dbe) {
            dbe.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return status;
    }

    public String getTokenInfo(Context context, DataRecord token) {
        return getSdkFacade().getDisplayInfo(context, token);
    }

    public String formatTokenName(Context activity, String qrCodeResponse) {

        List<DataRecord> tokens = loadTokens(activity);
        qrCodeResponse = uniqueDemoName(qrCodeResponse,tokens);

        return qrCodeResponse;
    }

    public List<DataRecord> loadTokens(Context connectedContext) {

        return getSdkFacade().getAccounts(connectedContext);
    }

    public List<Object> getMenuItems(AppCompatActivity context) {

        if(menuItems == null){
            refreshMenuItems(context);
        }

        return menuItems;
    }

    public void showError(Activity context, String errorCode) {
        Intent intent = new Intent(context, DVError.class);
        intent.putExtra("error", errorCode);
        context.startActivity(intent);
    }

    public void showWelcomeIfNeeded(Activity context, boolean needsBack) {
        if(!AppConfig.isTestMode()){
            if (needsBack) {
                launchActivity(context, DVWelcome.class);
            } else {
                Intent intent = new Intent(context,DVWelcome.class);
                context.startActivity(intent);
            }
        }
    }

    public void showInfoDialog(AppCompatActivity activity,Bundle args) {

        showDialogFragment(activity, args, new InfoPopup(), "DVDialogFragmentInfo");
    }

    public void showActivationDialog(AppCompatActivity activity, String code) {
        Bundle args = new Bundle();
        args.putString("QRCodeContent",code);
        showDialogFragment(activity, args, new ActivationPopup(), "DVDialogFragmentActivation");
    }


    /**
     * Processes the stored push command.
     *@param activity context from which the transaction takes place
     * @return int operation status code
     */
    public int getActivationState(Activity activity) {
        return invokeSdkBuffered(activity,AppPrefs.getPushCommand(activity));
    }
    /**
     * Return the Token that is to be used as default when performing operations within the app.
     *
     * @return {@link DataRecord} corresponding to the default Token
     */
    public DataRecord getDefaultToken() {
        return getSdkFacade().getDefaultToken();

    }

    /**
     * Returns the current one-time code of a Token.
     *
     * @param token {@link DataRecord} object containing the desired target.
     * @return {@link String} with the code
     */
    public String getOtp(Context activity, DataRecord token) {
        return getSdkFacade().getOtp(activity, token);
    }


    /**
     * Returns null, not an empty list, when fillCards reports a non-zero status.
     */
    public List<ConfigRecord> loadCards(Context context) {

        ArrayList<ConfigRecord> cards = new ArrayList<ConfigRecord>();
        int resultStatus = fillCards(context, cards);
        if (resultStatus == 0)
            return cards;
        else
            return null;
    }

    public void showManualActivation(Activity activity, String result) {

        Intent intent = new Intent(activity,DVActivationManual.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("SCAN_RESULT",result);
        activity.startActivity(intent);
    }


    /**
     * Order matters: new facade, initializeAccounts, device check, new session manager and its
     * status. Only then come receivers, push token and routing. Each failure shows its dialog and
     * stops.
     */
    public void startApp(final AppCompatActivity context) {

        try {
            sdkFacade = new SdkFacade();
            int startStatus = getSdkFacade().initializeAccounts(this.getApplicationContext());
            // Set even when initialization fails, so the push receiver and the resume checks are
            // active from here on.
            appReady = true;
            if (startStatus != 0) {
                // A11000 receives the SDK status in place of #{code}.
                showReplacementDialogAndExit(context,startStatus,null,null,"#{code}",R.string.A11000,"A11000");
                return;
            }

            if (isCompromisedDevice(context)) {
                return;
            }

            sessionManager = new ActivationManager();
            int currentStatus = getAccountStatus(context);
            if(currentStatus != 0){
                showReplacementDialogAndExit(context,currentStatus,null,null,"#{code}",R.string.A11004,"A11004");
                return;
            }
            initSdk(getAppContext());

            // Clears the last paused screen. Otherwise the first resume after start could match it
            // and trigger the lock redirect in onActivityResumed.
            AppPrefs.clearLastActivity(getAppContext());

            registerScreenReceivers();
            startService(new Intent(this, FCMRegisterIntentService.class));

            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.iid.InstanceIdResult>() {
                @Override
                public void onSuccess(com.google.firebase.iid.InstanceIdResult instanceIdResult) {
                    fcmToken = instanceIdResult.getToken();
                    getSdkStatusCode(context);
                }
            });

            // When markFirstUpdateCheck returns true, accounts are synced and demo URLs fixed. If
            // an update is due, the wizard opens with fingerprint enabled and normal routing is
            // skipped.
            if(AppPrefs.markFirstUpdateCheck(context)){
                getSdkFacade().syncAccounts(getAppContext());
                migrateDemoTokens(getAppContext());
                if(isUpdateNeeded(getAppContext())){
                    openWizard(context);
                    AppPrefs.saveFingerprintEnabled(getAppContext(),true);
                    return;
                }
            }

            this.routeAfterLogin(context);

        }catch (Exception e){
            List<String> remappings = new ArrayList<>();
            List<String> mappings = new ArrayList<>();
            remappings.add("#{msg}");
            mappings.add(e.getMessage() != null ? e.getMessage() : "");
            remappings.add("#{name}");
            Throwable cause = e.getCause();
            // With no cause, the text "NullPointerException" fills #{name}.
            String nameError = cause == null ? "NullPointerException" : cause.toString();
            mappings.add(nameError);
            showReplacementDialogAndExit(context,0,remappings,mappings,null,R.string.A11999,"A11999");
            e.printStackTrace();
        }
    }


    public void showMigrateDialog(AppCompatActivity activity, Bundle args) {

        showDialogFragment(activity, args, new MigrationPopup(), "DVDialogFragmentMigrate");
    }

    /**
     * @param activity context from which the transaction takes place
     * @param token the token being queried
     * @return int the progress of the challenge code's time step, in percent
     */

    public int getChallengeProgress(Context activity, DataRecord token) {
        return getSdkFacade().getChallengeProgress(activity,token);
    }

    /**
     * Searches newest-first by reversing the loaded list. Needs both an active token and
     * getDetailSize of 1.
     */
    public DataRecord findActiveToken(Activity activity) {

        List<DataRecord> tokens = loadTokens(activity);
        Collections.reverse(tokens);

        for (DataRecord token : tokens) {
            int status = token.getDetailSize();
            if (isTokenActive(token)) {
                if (status == 1) {
                    return token;
                }
            }
        }
        return null;
    }

    public String getSdkVersion() {

        return getSdkFacade().getResultText();
    }

    public void routeAfterLogin(AppCompatActivity activity) {


        // The calling activity is finished before routing. Every branch below starts its next
        // screen from it.
        activity.finish();
        try {
            List<DataRecord> tokens = loadTokens(activity);
            List<ConfigRecord> cards = this.loadCards(activity);
            // Broken tokens are removed first and the list is reloaded, so the checks below see
            // only the remaining tokens.
            getSdkFacade().removeBrokenTokens(activity, tokens);

            tokens = loadTokens(activity);
            if (tokens == null || tokens.isEmpty()) {
                // With no tokens and no cards left, the token repository is reset before the
                // welcome screen.
                if (cards.isEmpty()) {
                    getSdkFacade().getTokenRepository(activity).reset(activity);
                    showWelcomeIfNeeded(activity, true);
                    return;
                }
            }

            // Routing priority: any offset-6 token, then an active offset-4 token, then an active
            // primary token, then routeStart.
            if (findTypeSixToken(activity) != null) {
                openTemplateHeaderTwo(activity);
                return;
            }

            if (findTemplateToken(activity) != null) {
                openTemplateHeaderOne(activity);
                return;
            }

            if (hasPrimaryToken(activity)) {
                // A primary token opens password validation when the current record's state is 1,
                // and PIN registration otherwise.
                if (hasActiveToken()) {
                    openPasswordValidation(activity);
                }else{
                    openPinRegister(activity);
                }
                return;
            }

            routeStart(activity);

        } catch (IOException | SQLException | ClassNotFoundException ign) {
            ign.printStackTrace();
        }

    }


    public void showQrMigratedDialog(AppCompatActivity activity, Bundle args) {

        showDialogFragment(activity, args, new QrCodeDialog(), "DVDialogFragmentQrCodeMigrated");
    }

    public boolean isEmulator(Context context) {

        return getSdkFacade().isEmulator(context);
    }

    public String getPushDeviceId() {
        return getSdkFacade().getSelectedName();
    }

    public void goToStart(Activity activity) {
        routeStart(activity);
    }

    /**
     * Listens for "PUSH_RECEIVED" only after createPushReceiver has made a receiver.
     */
    public void registerPushReceiver(Context context) {
        if (pushReceiver != null)
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).registerReceiver(pushReceiver, new IntentFilter("PUSH_RECEIVED"));
    }

    public void routeToSync(AppCompatActivity activity) throws IOException, ClassNotFoundException, SQLException {

        if (hasPrimaryToken(activity) && !hasActiveToken()) {
            openPinRegister(activity);

        } else {
            redirectToHome(activity);
        }
    }

    public void showSyncDialog(AppCompatActivity activity,Bundle args) {

        showDialogFragment(activity, args, new SyncDialog(), "DVDialogFragmentSync");
    }


    public int getOtpProgress(Context activity, DataRecord token) {
        return getSdkFacade().getOtpProgress(activity,token);
    }

    /**
     * @param context context represents the context from which the transaction takes place
     * @param token the token being handled
     * @return int the progress of the response code's time step, in percent
     */
    public int getResponseProgress(Context context, DataRecord token) {
        return getSdkFacade().getResponseProgress(context,token);
    }

    /**
     * @return {@link String} corresponding to the channel.
     */
    public String getChannelId() {
        return getSdkFacade().getChannel();
    }

    public void showHelpIndex(Activity activity) {
        Map<String, String> dbValues = new HashMap<>();
        dbValues.put("html","DVIndex");
        launchActivityWithExtras(activity, DVHelp.class, dbValues);
    }

    public void redirectToHome(AppCompatActivity activity) {
        routeStart(activity);

    }

    public void showUnlockDialog(AppCompatActivity activity,Bundle args) {

        showDialogFragment(activity, args, new UnlockPopupFragment(), "DVDialogFragmentUnlock");
    }

    /**
     * Unregisters the created push receiver.
     */
    public void unregisterPushReceiver(Context context) {
        if (pushReceiver != null)
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(pushReceiver);
    }

    /**
     * A stored command that is non-null but blank opens DVMain as a fresh task. Null or non-blank
     * goes to goToHome.
     */
    public void routeStart(Activity activity) {

        if(AppPrefs.getPushCommand(activity) != null && AppPrefs.getPushCommand(activity).trim().isEmpty()) {

            Intent intent = new Intent(activity, DVMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchIntent(activity, intent);
        } else {
            goToHome(activity,false);
        }
    }

    /**
     * A pending call is a stored, non-blank push command.
     */
    public boolean hasPendingCall(Activity activity) {
        String command = AppPrefs.getPushCommand(activity);
        return command != null && !command.trim().isEmpty();
    }

    public boolean isCallRunning() {
        return pushPending;
    }

    public void applyPendingCall(Activity activity) {
        goToHome(activity, false);
    }

    public void routeStartOrHome(AppCompatActivity activity) {
        if (!AppPrefs.getPushCommand(activity).trim().isEmpty()) {
            goToHome(activity, false);
        } else {
            routeStart(activity);
        }
    }


    /**
     * Reads the repository's current record. Active means its state is exactly 1.
     */
    public boolean hasActiveToken() throws IOException, ClassNotFoundException, SQLException {

        return getSdkFacade().getTokenRepository(getAppContext()).getDao(getAppContext()).getCurrent().getState() == 1;
    }


    public SMQRCode_Transacao getPendingTransaction() {
        return pendingTransaction;
    }


    public void openActivationManual(Activity activity) {
        launchActivity(activity, DVActivationManual.class);
    }


    public void routeToSyncScreen(AppCompatActivity activity) throws IOException, ClassNotFoundException, SQLException {
        routeToSync(activity);
    }


    public boolean isPinEnabled() {
        return AppConfig.isLegacyMode();
    }

    public void openPinRegister(Activity activity) {
        Intent intent = new Intent(activity, DVFPinRegister.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);

    }

    public void openActivationManualFromActivity(AppCompatActivity activity) {
        openActivationManual(activity);

    }


    public void openPasswordValidation(Activity fromActivity) {
        Intent intent = new Intent(fromActivity, DVPasswordValidation.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent(fromActivity, intent);
    }

    public void openAbout(AppCompatActivity fromActivity) {
        Intent intent = new Intent(fromActivity, DVAbout.class);
        launchIntent(fromActivity, intent);

    }

    /**
     * Storage order, first active offset-4 token.
     */
    public DataRecord findTemplateToken(Activity activity) throws SQLException, ClassNotFoundException {
        List<DataRecord> tokens = loadTokens(activity);
        for(DataRecord token : tokens ){
            if(token.getDetailOffset() == 4){
                if(isTokenActive(token)) {
                    return token;
                }
            }
        }

        return null;
    }

    public void openTemplateHeaderOne(AppCompatActivity activity) {
        Intent intent = new Intent(activity, DVTemplateHeader.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("FragmentToSHow", LockedFragment.TAG);
        activity.startActivity(intent);

    }

    /**
     * Unlike the other finders, the token does not have to be active.
     */
    public DataRecord findTypeSixToken(Activity activity) {

        List<DataRecord> tokens = loadTokens(activity);
        for(DataRecord token : tokens ){
            if(token.getDetailOffset() == 6) {
                return token;
            }
        }
        return null;
    }

    public void openTemplateHeaderTwo(AppCompatActivity activity) {
        Intent intent = new Intent(activity, DVTemplateHeader.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("FragmentToSHow", LockingFragment.TAG);
        activity.startActivity(intent);

    }


    /**
     * Newest-first: an active offset-6 token wins over an active offset-2 one.
     */
    public DataRecord findPreferredToken(Activity activity) throws SQLException, ClassNotFoundException {

        List<DataRecord> tokens = loadTokens(activity);
        Collections.reverse(tokens);

        for (DataRecord token : tokens) {
            if (token.getDetailOffset() == 6) {
                if (isTokenActive(token)) {
                    return token;
                }
            }
        }

        for (DataRecord token : tokens) {

            if (token.getDetailOffset() == 2) {
                if (isTokenActive(token)) {
                    return token;
                }
            }
        }

        return null;

    }

    public void showPinChangeDialog(AppCompatActivity activity) {

        showDialogFragment(activity, null, new PinChangePopup(), "DVDialogFragmentPinChange");
    }


    public void createPushReceiver(Activity activity) {

        pushReceiver = new DMBroadcastReceiver(activity,this);


    }

    public void openSecurity(AppCompatActivity fromActivity) {
        launchIntent(fromActivity, new Intent(fromActivity, DVSecurity.class));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
    /**
     * Stores the paused screen and a timestamp, and closes any StatusDialog. The next resume
     * compares against this name.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        AppPrefs.saveLastActivity(activity);
        AppPrefs.saveActivityTimeout(activity,System.currentTimeMillis());
        DCApp.clearMessages();
    }

    /**
     * Acts only when the screen that paused is the one resuming, which happens on a return to the
     * app. Moving between two different screens never matches.
     */
    @Override
    public void onActivityResumed(Activity activity) {

        if(!appReady) return;
        try {
            String lastActivity = AppPrefs.getLastActivity(activity);

            String currentName = activity.getClass().getSimpleName();
            if (lastActivity != null && lastActivity.equals(currentName) && !skipSecurityCheck) {
                String mainClassName = DVMain.class.getSimpleName();
                String settingsClassName = DVSecurity.class.getSimpleName();
                String aboutClassName = DVAbout.class.getSimpleName();
                String helpClassName = DVHelp.class.getSimpleName();
                String captureClassName = DMCaptureActivity.class.getSimpleName();
                String pendingTransactionClassName = DVQrcodeTransaction.class.getSimpleName();
                String pushClassName = DVPush.class.getSimpleName();

                // Returning to DVPush with a push still pending just clears the pending flag.
                if(lastActivity.equals(pushClassName) && pushPending
                        && (AppPrefs.getPushCommand(activity) != null && !AppPrefs.getPushCommand(activity).trim().isEmpty())) {
                    pushPending = false;
                } else if (lastActivity.equals(mainClassName) ||
                        lastActivity.equals(settingsClassName) ||
                        lastActivity.equals(aboutClassName) ||
                        lastActivity.equals(helpClassName) ||
                        lastActivity.equals(pushClassName) ||
                        lastActivity.equals(captureClassName) ||
                        lastActivity.equals(pendingTransactionClassName)) {

                    // On the listed screens, an active primary token forces password validation or
                    // PIN registration.
                    if (hasPrimaryToken(activity)) {

                        // Returns early when the DVDialogFragmentEditRalronia fragment is found
                        // and its isVisible() is true.
                        Fragment fragment = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("DVDialogFragmentEditRalronia");
                        if(fragment!= null && fragment.isVisible()) return;

                        boolean hasActiveToken = hasActiveToken();
                        if (hasActiveToken) {
                            openPasswordValidation(activity);
                        }else{
                            openPinRegister(activity);
                        }

                    } else if(AppPrefs.getPushCommand(activity) != null && !AppPrefs.getPushCommand(activity).trim().isEmpty()) {
                        goToHome(activity, false);
                    }
                }
            }
        }catch (IOException | SQLException | ClassNotFoundException e1){
            e1.printStackTrace();
        }


    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * Only the timestamp is updated on stop, so the last paused screen stays as recorded.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        AppPrefs.saveActivityTimeout(activity,System.currentTimeMillis());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Lifecycle callbacks are registered for every activity. Resume checks stay off until
        // startApp sets appReady.
        appReady = false;
        appInstance = this;
        this.registerActivityLifecycleCallbacks(this);
        io.github.inflationx.viewpump.ViewPump.Builder calligraphyConfigBuilder =
                io.github.inflationx.viewpump.ViewPump
                        .builder();
        calligraphyConfigBuilder
                .addInterceptor(
                        new CalligraphyInterceptor(
                                new CalligraphyConfig.Builder()
                                        .setDefaultFontPath("fonts/Font-Bold.otf")
                                        .setFontAttrId(R.attr.fontPath)
                                        .build()
                        )
                );
        io.github.inflationx.viewpump.ViewPump.init(calligraphyConfigBuilder.build());

        com.crashlytics.android.Crashlytics.Builder crashlyticsConfBuilder = new com.crashlytics.android.Crashlytics.Builder();
        com.crashlytics.android.core.CrashlyticsCore.Builder furtherConfigs = new com.crashlytics.android.core.CrashlyticsCore.Builder();
        furtherConfigs.disabled(false);
        crashlyticsConfBuilder.core(furtherConfigs.build());
        io.fabric.sdk.android.Fabric.with(this, crashlyticsConfBuilder.build());

        // Receives the "RegistrationSuccess" broadcast carrying the new push token.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("RegistrationSuccess"));

    }

    public void showPinRegisterDialog(AppCompatActivity activity) {

        showDialogFragment(activity, null, new PinRegisterDialog(), "DVDialogFragmentPinRegister");
    }

    /**
     * Checks for an emulator or a rooted device and, if found, shows an error and closes the activity.
     *
     * @param activity {@link Activity} object indicating the active activity.
     * @return boolean indicating whether the check failed.
     */
    public boolean isCompromisedDevice(Activity activity) {

        // The emulator check runs first, so a device matching both checks shows only "emulator".
        // Each check depends on its own AppConfig switch.
        if (AppConfig.isEmulatorCheckEnabled() && isEmulator(this)) {
            showError(activity,"emulator");
            activity.finish();
            return true;
        } else if (AppConfig.isRootCheckEnabled() && getSdkFacade().isRooted(activity)) {
            showError(activity,"root");
            activity.finish();
            return true;
        } else {
            return false;
        }
    }

    public void showPinRemovalDialog(AppCompatActivity activity) {

        showDialogFragment(activity, null, new PinRemovalDialog(), "DVDialogFragmentPinRemoval");

    }
    /**
     * True when any offset-2 token is active, in storage order.
     */
    public boolean hasPrimaryToken(Activity activity) {
        List<DataRecord> tokens = loadTokens(activity);
        for(DataRecord token : tokens ){
            if(token.getDetailOffset() == 2) {
                if (isTokenActive(token)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void openTemplateHeaderThree(AppCompatActivity activity) {
        // No task flags are set, so this header opens on top of the current stack.
        Intent intent = new Intent(activity, DVTemplateHeader.class);
        intent.putExtra("FragmentToSHow", UnlockingFragment.TAG);
        activity.startActivity(intent);

    }

    public boolean hasValidPrimaryToken(Activity activity) throws SQLException, ClassNotFoundException {
        List<DataRecord> tokens = loadTokens(activity);
        boolean inactiveSS = false;
        // Becomes true at the first active offset-2 token and cannot go back to false. Inactive
        // tokens never set it.
        for(int i = 0; i < tokens.size();i++ ){
            if(tokens.get(i).getDetailOffset() == 2) {
                if (!inactiveSS && !isTokenActive(tokens.get(i))) {
                    inactiveSS = false;
                } else {
                    inactiveSS = true;
                }
            }
        }

        return inactiveSS;
    }



    public void openWizard(AppCompatActivity fromActivity) {
        Intent intent = new Intent(fromActivity, DVWizard.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent(fromActivity, intent);
    }

    /**
     * Layout: a header, then tokens (type 1), then a header, then cards (type 2). An empty or null
     * section is left out entirely.
     */
    public void refreshMenuItems(AppCompatActivity context) {

        List<ConfigRecord> cards = this.loadCards(context);

        List<DataRecord> tokens = loadTokens(context);


        // The existing list and map are reused. References already returned by getMenuItems see
        // the new content.
        if (menuItems == null) {
            menuItems = new ArrayList<Object>();
        } else {
            menuItems.clear();
        }

        if (menuItemTypes == null) {
            menuItemTypes = new SparseIntArray();
        } else {
            menuItemTypes.clear();
        }

        if (tokens != null && tokens.size() > 0) {
            menuItems.add(R.string.dbRalroniaTokens);
            // Example: 2 tokens and 1 card give positions 0 header, 1-2 tokens, 3 header, 4 card,
            // with types {0:0, 1:1, 2:1, 3:0, 4:2}.
            menuItemTypes.put(menuItems.size() - 1, 0);

            for (int i = 0; i < tokens.size(); i++) {

                menuItems.add(tokens.get(i));
                menuItemTypes.put(menuItems.size() - 1, 1);
            }
        }

        if (cards != null && cards.size() > 0) {
            menuItems.add(R.string.dbThirdPartyTokens);
            menuItemTypes.put(menuItems.size() - 1, 0);

            for (int i = 0; i < cards.size(); i++) {
                menuItems.add(cards.get(i));
                menuItemTypes.put(menuItems.size() - 1, 2);

            }
        }

        // The registered refresh listener, if any, is notified after both structures are rebuilt.
        StatusPoller.RefreshListener refreshListener = StatusPoller.listener;
        if (refreshListener != null)
            refreshListener.onRefresh();
    }

}
