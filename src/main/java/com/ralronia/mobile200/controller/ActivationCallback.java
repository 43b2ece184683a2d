package com.ralronia.mobile200.controller;

import com.ralronia.mobile200.embeddedSDK.BlinkException;
import com.ralronia.mobile200.embeddedSDK.DataRecord;

import d.b.a.c.callback.RequestCallback;
import app.codec.Hex;
import app.security.AppPrefs;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the device request's reply and decides whether activation goes on to startRegistration.
 * It also decides whether that step gets the server's api_key.
 */
class ActivationCallback extends RequestCallback{

    final ActivationThread thread;

    ActivationCallback(ActivationThread owner) {
        this.thread = owner;
    }

    @Override
    public void onFailure(int code, Exception e) {
        List<DataRecord> tokens = thread.app.loadTokens(thread.activity);
        int cntToken = tokens.size();

        byte[] key = AppPrefs.getBlobKey(DCApp.getAppContext());

        // The absence of the app key or the absence of tokens in the device both trigger a new registration.
        if(code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            if(cntToken == 0 || (key == null && cntToken > 0)){
                thread.app.startRegistration(thread.activity, thread.url, thread.accountId, thread.pin, thread.listener,null);
            } else {
                thread.listener.onStatusMessage(9001, null);
            }
        } else {
            thread.listener.onStatusError(code, e);
        }
    }

    @Override
    public void onSuccess(String buffer) {

        BlinkException ex = null;
        try {
            Vector<String> params = new Vector<String>();
            int status = thread.app.getSdkFacade().readGetConfigReply(thread.activity, buffer, params);
            String dbConf = null;
                // 1200 goes straight to registration with no api key. 0 depends on the first
                // parameter, and any other status is reported as a message.
                if(status == 1200 || status == 0){
                    if(status == 0) {
                        // "1046" follows the same token and key rule as an HTTP 500 failure.
                        if(params.get(0).equals("1046")){
                            List<DataRecord> tokens = thread.app.loadTokens(thread.activity);
                            int cntToken = tokens.size();

                            byte[] key = AppPrefs.getBlobKey(DCApp.getAppContext());

                            if((cntToken == 0 || ( key == null && cntToken > 0))){
                                // proceed with the registration
                            } else {
                                thread.listener.onStatusMessage(9001, null);
                                return;
                            }
                        }else if(params.get(0).equals("0")) {
                            // The second parameter is JSON. conf.api_key is hex and is compared
                            // byte for byte with the stored app key.
                            JSONObject json = new JSONObject(params.get(1));
                            JSONObject conf = json.getJSONObject("conf");
                            dbConf = conf.getString("api_key");

                            byte[] key = AppPrefs.getBlobKey(DCApp.getAppContext());

                            boolean appKeyIdenticalResult = Arrays.equals(key, Hex.decode(dbConf));

                            List<DataRecord> tokens = thread.app.loadTokens(thread.activity);
                            int cntToken = tokens.size();

                            // A differing key blocks registration only while tokens exist. On a
                            // device without tokens, the server key is accepted.
                            if(!appKeyIdenticalResult && cntToken > 0){
                                thread.listener.onStatusMessage(9001, buffer);
                                return;
                            }
                        }else{
                            // Any other first parameter becomes an BlinkException of type 40 with
                            // that value as sub-code. It must be numeric, otherwise onException is
                            // called.
                            thread.listener.onResponse(new BlinkException(40,Integer.parseInt(params.get(0)),null));
                            return;
                        }
                    }
                    thread.app.startRegistration(thread.activity, thread.url, thread.accountId, thread.pin, thread.listener,dbConf);
                } else {
                    thread.listener.onStatusMessage(status, buffer);
                }
        }catch (BlinkException dbe) {
            ex = dbe;
            dbe.printStackTrace();
            thread.listener.onResponse(ex);
        } catch(JSONException e) {
            e.printStackTrace();
            thread.listener.onException(e);
        } catch (Exception e) {
            e.printStackTrace();
            thread.listener.onException(e);
        }
    }
}
