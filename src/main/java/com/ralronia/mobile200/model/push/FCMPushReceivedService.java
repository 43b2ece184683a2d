package com.ralronia.mobile200.model.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.controller.SdkFacade;
import com.ralronia.mobile200.embeddedSDK.Account;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.security.AppPrefs;

import java.sql.SQLException;
import java.util.Vector;

// This service is in charge of manage the push received
// Once received, it will show a notification or, while the app is open,
// broadcast the push
public class FCMPushReceivedService extends FirebaseMessagingService {

    // Controller creation helper method.
    private SdkFacade createSdkFacade(Context context) {
        // A new controller is built for every push, and its accounts are initialized before any
        // repository read or brt lookup.
        SdkFacade dcController = new SdkFacade();
        dcController.initializeAccounts(context);
        return dcController;
    }

    // This method is in charge of:
    // 1) Check the push data.
    // 2) Save the push.
    // 3) Show the notification or broadcast the push.
    private void handlePushData(Context context, Bundle pushNotification) {

        // Do not handle an empty push
        if (pushNotification.isEmpty())
            return;

        // Set the controller
        SdkFacade dcController = createSdkFacade(context);

        // Check the stored accounts
        try {
            // A single stored account in state 6 or 4 drops the whole push, while a database error
            // is only logged and the push goes on.
            for(Account tempAccount : dcController.getTokenRepository(context).getSession(context).getRecords()) {
                // Skip the push while an account is in state 6 or 4
                if(tempAccount.getState() == 6)
                    return;
                if(tempAccount.getState() == 4)
                    return;
            }
        } catch (SQLException sqlException) {
            // Handle the error
            sqlException.printStackTrace();
        } catch (ClassNotFoundException classNotFoundException) {
            // Handle the error
            classNotFoundException.printStackTrace();
        }

        // Get the push data
        String brt = (String) pushNotification.get("brt");
        // A push without a "brt" entry is neither saved nor shown.
        if (brt == null) {
            // No brt in the push
            return;
        }

        // Check the brt
        StringBuffer operation = new StringBuffer();
        Vector<String> passcodeTypeVector = new Vector<>();
        // A non-zero status or any exception from the lookup drops the push before it is saved, so
        // only a brt that decodes is ever stored.
        try {
            // Extract the brt data
            int statusDecodedBRT = dcController.lookupStatus(context, brt, operation, passcodeTypeVector);

            // Handle the decoding error
            if (statusDecodedBRT != 0)
                return;
        }
        catch (java.lang.Exception ex) {
            // Handle the error: not supported brt
            return;
        }

        // Save the push notification
        AppPrefs.savePushCommand(context, brt);

        // Get the notification text for the operation type
        int notification = R.string.dbError;
        // Any result text other than "1" to "4" keeps the generic dbError text, and the
        // notification is still shown with it.
        switch (dcController.getResultText()) {

            // Authentication
            case "1":
                notification = R.string.dbNewPushAuthentication;
                break;

            // Signature
            case "2":
                notification = R.string.dbNewPushSignature;
                break;

            // Challenge response
            case "3":
                notification = R.string.dbNewPushChallengeResponse;
                break;

            // Authorization
            case "4":
                notification = R.string.dbNewPushAuthorization;
                break;
            default:
                break;
        }

        // Check if the app is opened
        // App opened: broadcast message
        // App closed: notification
        if(DCApp.inForeground) {

            // While DCApp.inForeground is set, the push is broadcast instead of notified; the brt
            // has already been saved in both cases.
            Intent intent = new Intent("PUSH_RECEIVED");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return;
        }

        // Show the notification
        NotificationHelper.showNotification(context.getApplicationContext(), getString(R.string.dbIconName), getString(notification));
    }

    // Broadcast the FCMRegistrationSuccess token
    private void notifyRegistrationSuccess(String newToken) {

        // A failed broadcast is only logged, and the stored token is cleared in every case.
        try {
            // Broadcast the new registrationToken
            Intent intent = new Intent("RegistrationSuccess");
            intent.putExtra("message", newToken);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        } catch (Exception e) {

            e.printStackTrace();

        }

        // Reset the token
        DCApp.fcmToken = "";

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Get the push data
        Bundle pushNotification = message.toIntent().getExtras();
        // Messages without extras skip handling and only reach the superclass.
        if (pushNotification != null) {

            // Get the application context
            Context context = getApplicationContext();

            // Handle the push data
            handlePushData(context, pushNotification);
        }

        super.onMessageReceived(message);
    }

    // Get the FCMRegistrationSucess token
    @Override
    public void onNewToken(String device) {

        // The new token is broadcast before the superclass call.
        notifyRegistrationSuccess(device);
        super.onNewToken(device);

    }
}
