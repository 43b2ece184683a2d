/*
 * Base activity for the screens. It wraps the context through ViewPump, sets up the custom
 * toolbar, routes permission requests to a shared PermissionHelper, and marks the app in the
 * foreground while resumed. A permission check stores granted and denied callbacks in the helper
 * and then starts the check on the UI thread. Results for request code 10 go back to the helper;
 * all others go to the default handler. Every toolbar overload ends in the four-argument form.
 */
package com.ralronia.mobile200.view.activity;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.SdkFacade;
import com.ralronia.mobile200.controller.DCApp;

import app.mobile.ui.PermissionHelper;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class DVTemplateToolbar extends AppCompatActivity{
	private Toolbar toolbar;
	private ImageView iconView;
	private TextView titleView;
	private LinearLayout logoLayout;

	/**
	 * There is one helper per activity, and each handle call overwrites the callbacks set by the
	 * previous one.
	 */
	private PermissionHelper permissionHelper = new PermissionHelper();
	/**
	 * Set when a permission result arrives and cleared by the next onResume, which also resets the
	 * app's skipSecurityCheck flag.
	 */
	protected boolean isResumeAfterOnRequestPermissionResult = false;


	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the context so resources resolve through ViewPumpContextWrapper for every subclass.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}



	public void handlePhoneStatePermissions(final Runnable proceedRunnable) {
		// A denial shows an error and finishes the activity, running on the UI thread.
		Runnable callback = new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onPermissionDenied();
					}
				});
			}
		};

		permissionHelper.setGrantedCallback(proceedRunnable);
		permissionHelper.setDeniedCallback(callback);

		final Activity owner = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				permissionHelper.checkPhoneState(owner);
			}
		});
	}


	/**
	 * Unlike the phone-state check, the caller supplies the behaviour on denial.
	 */
	public void handleCameraPermissions(final  Runnable proceedRunnable, Runnable onDeniedRunnable) {

		permissionHelper.setGrantedCallback(proceedRunnable);
		permissionHelper.setDeniedCallback(onDeniedRunnable);

		final Activity owner = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				permissionHelper.checkCamera(owner);
			}
		});
	}


	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

		isResumeAfterOnRequestPermissionResult = true;

		// Only request code 10 is handed to the helper.
		if (requestCode == 10) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					permissionHelper.onRequestPermissionsResult(
							requestCode,
							permissions,
							grantResults);
				}
			});
		}
		else{
			super.onRequestPermissionsResult(
					requestCode,
					permissions,
					grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isResumeAfterOnRequestPermissionResult) {
			isResumeAfterOnRequestPermissionResult = false;
			DCApp.skipSecurityCheck = false;
		}
		DCApp.inForeground = true;
	}


	private void onPermissionDenied(){
		// Shows the app's "permission" error and then closes this screen.
		dbGetApp().showError(this, "permission");
		finish();
	}

	
	/**
	 * Uses the input method service of ctx, so the keyboard opens for that activity's window.
	 */
	public void setFocus(Activity ctx, final EditText editText){
		editText.requestFocus();
		((InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public void hideKeyboard(){
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
	}
	
	
	public DCApp dbGetApp(){
		return (DCApp)getApplication();
	}
	
	
	public SdkFacade dbGetApi(){
		return dbGetApp().getSdkFacade();
	}
	
	
	public void dbSetToolbar(final Activity ctx, int title, boolean setHomeEnabled){
		dbSetToolbar(ctx, ctx.getResources().getString(title), setHomeEnabled);
	}
	
	
	public void dbSetToolbar(final Activity ctx, String title, boolean setHomeEnabled){
		dbSetToolbar(ctx, title, setHomeEnabled, false);
	}
	
	
	public void dbSetToolbar(final Activity ctx, String title, boolean setHomeEnabled, boolean alignCenterTitle){
		toolbar = ctx.findViewById(R.id.toolbar);
		titleView = ctx.findViewById(R.id.toolbarTitle);
		iconView = ctx.findViewById(R.id.toolbarIcon);
		logoLayout = ctx.findViewById(R.id.dbLogoLayout);
		
		// An empty title shows the icon and hides the title; the logo layout's visibility is left
		// unchanged on this path.
		if (title.equals(""))
		{
			iconView.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.GONE);
		}
		else{
			logoLayout.setVisibility(View.GONE);
			
			if (alignCenterTitle)
			{
				// Replaces the title's layout params with wrap-content sizing centred in the
				// toolbar.
				Toolbar.LayoutParams params = new Toolbar.LayoutParams(
						                             Toolbar.LayoutParams.WRAP_CONTENT, 
						                             Toolbar.LayoutParams.WRAP_CONTENT);
				params.gravity = android.view.Gravity.CENTER;
				titleView.setLayoutParams(params);
			}
			
			iconView.setVisibility(View.GONE);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}
		
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null){
			// The action bar's own title is turned off because the custom title view shows the
			// text.
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(setHomeEnabled);
		}
	}
	
	
	public void dbSetToolbar(final Activity ctx,  boolean setHomeEnabled){
		// The empty title selects the logo form.
		dbSetToolbar(ctx, "", setHomeEnabled);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// The toolbar's home arrow behaves like the back button.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    protected void onPause(){
        super.onPause();
        DCApp.inForeground = false;
    }
}
