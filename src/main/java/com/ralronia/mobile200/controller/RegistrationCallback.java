package com.ralronia.mobile200.controller;

import d.b.a.c.callback.RequestCallback;

/**
 * Passes the server response to runConnectedOperation as its URL, along with the api key.
 */
class RegistrationCallback extends RequestCallback{

    final RegistrationThread thread;

    RegistrationCallback(RegistrationThread owner) {
        this.thread = owner;
    }

    @Override
    public void onFailure(int code, Exception e) {
        thread.listener.onStatusError(code, e);
    }

    @Override
    public void onSuccess(String buffer) {
        thread.app.runConnectedOperation(thread.activity, buffer, thread.listener, thread.apiKey);
    }

}
