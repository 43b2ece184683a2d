package com.ralronia.mobile200.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.DataRecord;
import com.ralronia.mobile200.model.qrcode.DMCaptureActivity;
import com.ralronia.mobile200.model.qrcode.DMIntentIntegrator;
import com.ralronia.mobile200.model.view.DMRoundCornerProgressBar;
import com.ralronia.mobile200.model.view.StatusDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.mobile.ui.StatusPoller;
import app.token.list.TokenAdapter;
import app.sdk.core.data.record.ConfigRecord;

import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Main activity, main layout, contains all views needed for basic functionality
 */
public class DVMain extends DVTemplateToolbar {

	private RecyclerView tokenList;
	private StatusPoller presenter;
	private TokenAdapter tokenAdapter;

	/**
	 * OnClick click to scan button listener
	 */
	View.OnClickListener scanClickListener = new View.OnClickListener() {

		/**
		 * onClick overriden Method
		 *
		 * @param view View
		 */
		@Override
		public void onClick(View view) {

			Runnable processScan = new Runnable() {
				@Override
				public void run() {

					DMIntentIntegrator integrator = new DMIntentIntegrator(DVMain.this);
					// set QR codes
					integrator.setDesiredBarcodeFormats(DMIntentIntegrator.QR_CODE_TYPES);
					integrator.addExtra("QR_CODE_INFOS", DVMain.this.getResources().getString(R.string.dbScanQRCodeActivation));

					// set the name of the calling activity class
					String className = DVMain.class.getName();
					// Drops any inner-class suffix so the capture screen gets the outer activity
					// name. For example, "a.B$1" becomes "a.B".
					if (className.contains("$")) {
						String[] c = className.split("\\$");
						className = c[0];
					}
					integrator.addExtra("CallingActivity", className);
					integrator.setOrientationLocked(true);
					integrator.setBeepEnabled(false);
					integrator.setPrompt("");
					integrator.setCaptureActivity(DMCaptureActivity.class);
					// Must match the request code checked in onActivityResult.
					integrator.setRequestCode(1338);
					integrator.initiateScan();
				}
			};

			Runnable permissionDenied = new Runnable() {
				@Override
				public void run() {
					DCApp.showMessage(DVMain.this,R.string.A19001);
				}
			};

			// The scan starts only once camera permission is granted. Otherwise a message is
			// shown.
			handleCameraPermissions(processScan, permissionDenied);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dvmain);

		dbSetToolbar(DVMain.this, false);

		tokenList = findViewById(R.id.dbAllTokensRecyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(DVMain.this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		tokenList.setLayoutManager(layoutManager);

		tokenAdapter = new TokenAdapter(DVMain.this, dbGetApp());
		tokenList.setAdapter(tokenAdapter);

		// Stop the nested scrolling of the RecyclerView
		tokenList.setNestedScrollingEnabled(false);

		// Keeps the OTP list out of screenshots and the recent-apps preview.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	/**
	 * onCreateOptionsMenu method creates the menu for the user.
	 *
	 * @param menu Menu
	 * @return false or true
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		try {
			// Inflate the menu; this adds items to the action bar if it is present.
			int uiModel = R.menu.menu_dvmain_without_security;
			// The full menu needs both a Ralronia token and an active token. Any exception
			// returns false, so no menu is shown.
			if (dbGetApp().hasPrimaryToken(DVMain.this) &&
					dbGetApp().hasActiveToken()) {
				uiModel = R.menu.menu_dvmain;
			}
			getMenuInflater().inflate(uiModel, menu);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Options item selected
	 *
	 * @param item Item selected
	 * @return true if the item was handled
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_pin_management) {
			dbGetApp().openSecurity(DVMain.this);
			return true;
		}

		if (id == R.id.action_about) {
			dbGetApp().openAbout(DVMain.this);
			return true;
		}

		if (id == R.id.action_help) {
			dbGetApp().showHelpIndex(DVMain.this);
			return true;
		}

		if (id == R.id.action_add_token) {
			dbGetApp().showActivationDialog(DVMain.this, null);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DCApp.inForeground = false;
		// The presenter may not exist yet if permission handling has never completed, hence the
		// null check.
		dbGetApp().unregisterPushReceiver(DVMain.this);

		if (presenter != null)
			presenter.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The scan button, the poller and the push receiver are set up only after phone state
		// permission handling. onResume runs on every return, so initPresenter must stay
		// idempotent.
		handlePhoneStatePermissions(new Runnable() {
			@Override
			public void run() {

				// Always use runOnUiThread
				// in order to update the front end
				// steps with the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initPresenter();
						resumeTokens();
					}
				});
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		/* Nothing to process before the poller is set up */
		if (presenter == null) return;

		/* Process the scanned barcode results */
		if (resultCode != Activity.RESULT_CANCELED) {

			if (data != null && requestCode == 1338) {

				String content = data.getExtras().getString("SCAN_RESULT");

				Vector<String> attributes = new Vector<String>();
				int ret;
				try {
					// On success, parseQrCode fills attributes. The last entry is the action code.
					ret = dbGetApi().parseQrCode(DVMain.this, dbGetApp(), content, attributes);
					/* Process the scanned QR information and
					 * select the corresponding activity to
					 * be shown
					 */
					if (ret == 0) {
						String actionCode = null;
						int actionId = -1;

						// Take the last parameter from the returned
						// attributes, which indicates the action to be performed
						actionCode = attributes.get(attributes.size() - 1);

						// The action code is removed so that only the remaining attributes reach
						// buildQrCodeIntent.
						attributes.remove(attributes.size() - 1);

						// Choose one of action: 0, 1 or 2
						switch (actionCode) {
							case "0":
								actionId = 0; //start the intent built from the QR code
								break;

							case "1":
								actionId = 1; //handle the QR code in the app
								break;

							case "2":
								actionId = 2; //refresh tokens
								break;
						}

						switch (actionId) {

							case 0:

								Intent i = dbGetApp().buildQrCodeIntent(DVMain.this, content, attributes);
								if (i != null) {
									startActivity(i);
								} else {
									DCApp.showMessage(DVMain.this, R.string.dbQRCodeTransactionFailed);
								}
								break;

							case 1:
								dbGetApp().handleCode(DVMain.this, content);
								break;

							case 2:
								tokenAdapter.refresh();
								break;
						}
					} else if (ret == 2027) {

						// Display an error message
						StatusDialog.showErrorDialog(DVMain.this,
								getResources().getString(R.string.dbAccountAlreadyAdded),
								null);
					} else {

						// Display an error message
						DCApp.showErrorDialog(DVMain.this,
								R.string.dbInvalidQRCode,
								String.valueOf(ret));
					}
				} catch (SQLException |
						ClassNotFoundException e
						) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sets up the scan button and the status poller once
	 */
	private void initPresenter() {


		// Runs once per activity instance. Until then the scan button has no listener.
		if (presenter == null) {
			FloatingActionButton btnFab = findViewById(R.id.fab);
			btnFab.setOnClickListener(scanClickListener);

			presenter = new StatusPoller(this,
					dbGetApp(),
					new StatusPoller.ResultListener() {
						@Override
						public void onReset() {

							notifyAdapterChanged();
						}

						@Override
						public void onProgress(int value) {

							updateAccountProgress(value);

						}

						@Override
						public void onValue(DataRecord record, String value) {

							updateOtp(record, value);
						}

						@Override
						public void onResults(Map<String, Integer> valueList) {

							updateProgressByKey(valueList);
						}
					}
			);

			// Created once here. Registering and unregistering follow each resume and pause.
			dbGetApp().createPushReceiver(this);
		}
	}

	/***
	 * Resumes the Activity if it stopped previously
	 */
	private void resumeTokens() {
		DCApp.inForeground = true;
		dbGetApp().registerPushReceiver(DVMain.this);

		if (presenter != null)
			presenter.start();
	}

	/**
	 * @param key progress values by token key
	 */
	private void updateProgressByKey(final Map<String, Integer> key) {
		// Always use runOnUiThread
		// in order to update the front end
		// steps with the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Only rows currently attached to the RecyclerView are walked. Other rows are
				// untouched.
				int max = tokenList.getChildCount();
				for (int i = 0; i < max; i++) {

					TextView label = null;
					RelativeLayout active = null;
					View view = null;

					view = tokenList.getChildAt(i);
					active = view.findViewById(R.id.dbLayoutActive);
					if (active != null && active.getVisibility() == View.VISIBLE) {

						label = view.findViewById(R.id.itemLabel);
						if (label != null) {

							Object tag = label.getTag();
							if (tag != null) {

								String temp = tag.toString().trim();
								// The map keys must equal the trimmed tag of the row's label.
								if (active.getVisibility() == View.VISIBLE && key.keySet().contains(temp)) {

									DMRoundCornerProgressBar itemProgressRalronia = view.findViewById(R.id.itemProgressBarRalronia);
									if (itemProgressRalronia != null) {

										// Unboxing throws if the key maps to null.
										int value = key.get(temp);
										itemProgressRalronia.setProgress(value);
									}
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * @param maxTotalProgress progress shown on every account bar
	 */
	private void updateAccountProgress(final int maxTotalProgress) {
		// Always use runOnUiThread
		// in order to update the front end
		// steps with the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				int max = tokenList.getChildCount();
				for (int i = 0; i < max; i++) {

					DMRoundCornerProgressBar itemProgressAccount = null;
					View view = null;

					view = tokenList.getChildAt(i);
					itemProgressAccount = view.findViewById(R.id.itemProgressBarAccount);
					if (itemProgressAccount != null) {

						itemProgressAccount.setProgress(maxTotalProgress);
					}
				}
			}
		});
	}

	/**
	 * @param source token whose OTP is shown
	 * @param otp OTP text
	 */
	public void updateOtp(final DataRecord source, final String otp) {

		// Always use runOnUiThread
		// in order to update the front end
		// steps with the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				int max = tokenList.getChildCount();
				for (int i = 0; i < max; i++) {

					TextView label = null;
					View view = null;

					view = tokenList.getChildAt(i);

					// Get the unique key representing the token information
					// container
					label = view.findViewById(R.id.itemLabel);
					if (label != null) {

						Object tag = label.getTag();
						// A row is identified by its label tag "source&note", both trimmed. For
						// example, source "Bank " and note "Main" give "Bank&Main". Only the first
						// matching row is updated.
						if (tag != null && tag.toString().trim().equals(
								source.getDetailSource().trim() + "&" + source.getDetailNote().trim())) {

							TextView otpField = view.findViewById(R.id.itemOtp);
							if (otpField != null) {

								otpField.setText(otp);
							}
							break;
						}
					}
				}
			}
		});
	}

	/**
	 * Refreshes the token list
	 */
	public void onTokenEvent(ConfigRecord configRecord) {
		tokenAdapter.refresh();
	}

	/**
	 * Refreshes the token list
	 */
	public void refreshTokens() {
		tokenAdapter.refresh();
	}

	/**
	 * notifyAdapterChanged method refreshes the shown OTPs
	 */
	public void notifyAdapterChanged() {

		// Always use runOnUiThread
		// in order to update the front end
		// steps with the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				tokenAdapter.refreshOtps();
			}
		});
	}
}
