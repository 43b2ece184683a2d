package com.ralronia.mobile200.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.AppConfig;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.model.qrcode.DMCaptureActivity;
import com.ralronia.mobile200.model.qrcode.DMIntentIntegrator;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A welcome screen offering a button and a QR code scan to add an account
 * 
 */

public class DVWelcome extends DVTemplateToolbar {
	
	// Click listener for our welcome button
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			dbGetApp().openPinRegister(DVWelcome.this);
		}

	};
	
	// Click listener to scan QR code
	View.OnClickListener qrCodeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			Runnable startScan = new Runnable() {

				@Override
				public void run() {
					
					// The scan is started on the UI thread whichever thread runs startScan.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							// create our barcode scan intent
							DMIntentIntegrator	scanIntegrator = new DMIntentIntegrator(DVWelcome.this);
							
							scanIntegrator.setDesiredBarcodeFormats( DMIntentIntegrator.QR_CODE_TYPES );
							scanIntegrator.addExtra("QR_CODE_INFOS",getResources().getString(R.string.dbScanQRCodeActivation));			
							// outer activity class name, without the inner class suffix
							String callingName = getClass().getName();
							// getClass() here is the inner anonymous Runnable, whose name carries
							// $-suffixes; keeping the part before the first $ gives the activity's
							// name.
							scanIntegrator.addExtra("CallingActivity" ,callingName.contains("$") ? callingName.split("\\$")[0] : callingName);
							scanIntegrator.setOrientationLocked(true);
							scanIntegrator.setBeepEnabled(false);
							scanIntegrator.setPrompt("");
							scanIntegrator.setCaptureActivity(DMCaptureActivity.class);
							scanIntegrator.setRequestCode(1338);
							
							// initiate our scan
							scanIntegrator.initiateScan();
						}
					});
					
				}
			};

			Runnable onDenied = new Runnable() {
				@Override
				public void run() {
					DCApp.showMessage(DVWelcome.this, R.string.A12016);
				}
			};

			// The scan starts only once camera permission is granted; otherwise a message is
			// shown.
			handleCameraPermissions(startScan, onDenied);
		}

	};
	
// DISPATCHED EVENTS *******************************************************************************
	
	/**
	 * Here, we handle passing back the QR code info
	 */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		super.onActivityResult(requestCode, resultCode, intent);
		// check for scan results
		if (resultCode != 0)
		{
			// The scanner is launched with request code 1338 (set below), so only results carrying
			// that code are handled here.
			if( intent != null && requestCode == 1338)
			{
				// get the extras that were returned
				String	strCode = intent.getExtras().getString("SCAN_RESULT");
				
				// Only otpauth URIs are activated directly; any other text, or a null result, goes
				// to manual activation as is.
				if( strCode != null && strCode.contains("otpauth://") )
				{
					// activate token now
					int rc = this.dbGetApp().addTokenFromString( this , strCode);
					
					if( rc == 0 )
					{
						try {
							this.dbGetApp().routeToSyncScreen( this );
						} catch (SQLException | ClassNotFoundException | IOException e) {
							// A navigation failure is only logged, and the user stays on this
							// screen.
							e.printStackTrace();
						}
					}
					else
					{
						// set our error message depending upon error code
						int	nRID = (rc == 2027)
								? R.string.dbAccountAlreadyAdded : R.string.dbAddAccountFailed;
						
						// activation failed
						DCApp.showErrorDialog(this, nRID , "\n" + String.valueOf(rc) );
					}
				}
				else
				{
					this.dbGetApp().showManualActivation( this , strCode);
				}
			}
		}
		
	}

// OVERRIDDEN METHODS ******************************************************************************
	
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_dvwelcome);

	Button dvWelcome = findViewById(R.id.DVWelcomeButton);
	TextView dvWelcomeQRCode = findViewById(R.id.DVWelcomeQRCode);

	dvWelcome.setOnClickListener(buttonClickListener);
	dvWelcomeQRCode.setOnClickListener(qrCodeClickListener);

	// The QR entry and the button each show only when their AppConfig switch is on, so both
	// can be hidden.
	if (!AppConfig.isQrScanEnabled()) {
		dvWelcomeQRCode.setVisibility(View.GONE);
	}

	if (!AppConfig.isWelcomeButtonEnabled()) {
		dvWelcome.setVisibility(View.GONE);
	}
	
}

@Override
protected void onPause() {
    super.onPause();
    // inForeground is true only while this screen is in the foreground.
    DCApp.inForeground = false;
}

@Override
protected void onResume() {
    super.onResume();
    DCApp.inForeground = true;
}

}
