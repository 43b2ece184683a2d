package com.ralronia.mobile200.model.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralronia.mobile200.controller.DCApp;

// Manages push broadcast events
public class DMBroadcastReceiver extends BroadcastReceiver {

    Activity activity;
    DCApp app;

    public DMBroadcastReceiver(Activity activity, DCApp controller) {
        this.activity = activity;
        app = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the "PUSH_RECEIVED" action, which FCMPushReceivedService broadcasts while
        // DCApp.inForeground is set, returns to the home screen; any other action is ignored.
        if (intent.getAction().equals("PUSH_RECEIVED")) {
            try {
                // A new broadcast event has been received
                app.goToHome(activity, DCApp.inForeground);
            } catch (Exception e) {
                // Ignore the exception
            }
        }
    }
}
