package com.ralronia.mobile200.view.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Help module view.
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class DVHelp extends DVTemplateToolbar {
	

	/**
	 * WebView for help html intructions.
	 */
	private WebView webView;

	/**
	 * Sets up the toolbar and loads the requested help page
	 * from the assets of the current language.
	 */
	private void loadHelpPage() {

		// The first two characters of dbLanguage choose the asset folder. A value shorter than two
		// characters throws here.
		String locale = getString(R.string.dbLanguage).substring(0, 2);


		// Setup the toolbar
		dbSetToolbar(DVHelp.this, R.string.dbTitleHelp, true);

		// Extract from intent extras the help file to
		// retrieve.
		String htmlFileName = getIntent().getStringExtra("html");

		webView = findViewById(R.id.dvhelp_webview);
		WebSettings webSetting = webView.getSettings();
		webSetting.setDefaultTextEncodingName("utf-8");
		webSetting.setJavaScriptEnabled(true);

		String android_asset = "file:///android_asset/";
		if (Build.VERSION.SDK_INT >= 24) {
			try {
				@SuppressLint("PrivateApi") Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The file name comes from the "html" extra. A missing extra gives "null.html".
		String helpUrl = android_asset + locale + "/" + htmlFileName + ".html";
		// normalize() resolves "." and ".." after decoding. For example, a name of "../x" gives
		// "/android_asset/x.html", which is outside the locale folder, so nothing is loaded.
		if (isInsideFolder(helpUrl, "/android_asset/" + locale + "/")) {
			webView.loadUrl(helpUrl);
		}
		webView.addJavascriptInterface(this, "interface");
	}

	/**
	 * Tells whether the path of the given URL, once decoded and
	 * normalized, stays inside the given folder.
	 */
	private static boolean isInsideFolder(String url, String folder) {
		try {
			String path = new URI(url).getPath();
			if (path == null) {
				return false;
			}
			// A URI rebuilt from the path alone, so only the path takes part in the folder check.
			String normalized = new URI(null, null, path, null).normalize().getPath();
			return normalized != null && normalized.startsWith(folder);
		} catch (URISyntaxException e) {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			// One back press unwinds the whole history to the first page. Only a back press from
			// that page leaves the activity.
			while (webView.canGoBack())
				webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * onCreate method is the overrided create method that renders the layout
	 * with the necessaries elements linking them by the id's defined in the XML
	 * documents
	 *
	 * @param savedInstanceState Bundle
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dvhelp);
		loadHelpPage();
	}

	/**
	 * onCreateOptionsMenu method creates the menu for the user.
	 * 
	 * @param menu Menu
	 * @return false or true
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_dvhelp, menu);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		DCApp.inForeground = false;
		// The push receiver is registered only while this activity is resumed, and is released on
		// every pause.
		dbGetApp().unregisterPushReceiver(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		dbGetApp().registerPushReceiver(this);
		DCApp.inForeground = true;
	}

	@JavascriptInterface
	public void dbShowToast(String total) {

	}
}
