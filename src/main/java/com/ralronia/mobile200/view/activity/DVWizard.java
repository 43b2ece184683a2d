/*
 * Shows the wizard page bundled in the app assets in a WebView with JavaScript on, and exposes
 * this activity to that page under the name "interface". When the page calls callFromJS, the
 * current app version is saved as the wizard version and the app routes on as after login.
 */
package com.ralronia.mobile200.view.activity;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.AppConfig;

import app.security.AppPrefs;

/**
 * Version Wizard activity
 *
 */

public class DVWizard extends DVTemplateToolbar {

    /**
     * Called from the wizard page's JavaScript
     */
    @JavascriptInterface
    public void callFromJS() {
        AppPrefs.saveWizardVersion(this, AppConfig.getVersion());

        dbGetApp().routeAfterLogin(this);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dvwizard);

        WebView wv = findViewById(R.id.dvwizard_webview);
        WebSettings settings = wv.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);

        String file = "file:///android_asset/wizard/index.html";

        wv.loadUrl(file);

        // The page can call only methods marked @JavascriptInterface, here callFromJS.
        wv.addJavascriptInterface(this,"interface");
	}
}
