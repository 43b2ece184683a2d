package com.ralronia.mobile200.controller;

import android.os.HandlerThread;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.mobile200.embeddedSDK.BlinkException;

import d.b.a.c.callback.ResponseListener;

import java.util.Vector;

/**
 * Same pattern as ActivationThread: one request, no Looper. apiKey may be null and is passed to
 * both the registration call and the follow-up step.
 */
class RegistrationThread extends HandlerThread{

    final DCApp app;

    final AppCompatActivity activity;

    final Vector params;

    final ResponseListener listener;

    final String apiKey;

    RegistrationThread(DCApp dcapp, String registration, AppCompatActivity activity, Vector params, ResponseListener callback, String apiKey) {
        super(registration);
        this.app = dcapp;
        this.activity = activity;
        this.params = params;
        this.listener = callback;
        this.apiKey = apiKey;
    }

    public void run() {
        int status = 0;
        try {
            // An BlinkException leaves status at 0, so the listener gets only onResponse.
            status = app.getSdkFacade().sendActivate1(activity, params, new RegistrationCallback(this), apiKey);
        } catch (BlinkException dbe) {
            listener.onResponse(dbe);
        }
        if (status != 0) {
            listener.onStatusMessage(status, null);
        }
    }
};
