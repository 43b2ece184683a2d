package com.ralronia.mobile200.controller;

import android.os.HandlerThread;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.mobile200.embeddedSDK.BlinkException;

import d.b.a.c.callback.ResponseListener;

import java.util.Vector;

/**
 * run is overridden without super, so the request is sent once and the thread ends without a
 * Looper. url, accountId and pin are kept for the registration step.
 */
class ActivationThread extends HandlerThread{

    final DCApp app;

    final AppCompatActivity activity;

    final Vector params;

    final ResponseListener listener;

    final String url;

    final String accountId;

    final String pin;

    ActivationThread(DCApp app, String activation, AppCompatActivity activity, Vector params, ResponseListener listener, String url, String accountId, String pin) {
        super(activation);
        this.app = app;
        this.activity = activity;
        this.params = params;
        this.listener = listener;
        this.url = url;
        this.accountId = accountId;
        this.pin = pin;
    }

    public void run() {
        int status = 0;
        try {
            // If the SDK throws, status stays 0, so only onResponse reports it.
            status = app.getSdkFacade().sendGetConfig(activity, params, new ActivationCallback(this));
        } catch (BlinkException dbe) {
            listener.onResponse(dbe);
        }
        if (status != 0) {
            listener.onStatusMessage(status, null);
        }
    }
};
