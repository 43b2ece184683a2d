package com.ralronia.mobile200.view.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.AppConfig;
import com.ralronia.mobile200.controller.DCApp;

/**
 * Security error view class responsable to show the security alerts
 * to user regarding to mobile phone security issues.
 */
public class DVError extends DVTemplateToolbar {

	
	/**
	 * OnClick click listener that continues past an emulator
	 * or root warning
	 */
    View.OnClickListener continueClickListener = new View.OnClickListener() {
    	/**
    	 * onClick method is the overrided click listener method
    	 */
		@Override
		public void onClick(View v) {          
			// Attached only when the emulator or root screen is not set to block, so a blocked
			// user has no way past this screen.
			dbGetApp().findActiveToken(DVError.this);
		}		
	};	

    /**
     * permissionClickListener event listener that asks again for the phone state permission
     */
    private View.OnClickListener permissionClickListener = new  View.OnClickListener() {

        @Override
        public void onClick(View v) {
            requestPhoneStatePermission();
        }
    };
    /** tells if the handling process has started */
    private boolean handlingStarted = false;

    /**
     * Starts the app once the phone state permission is handled
     */
    private Runnable phoneStateCheck = new Runnable() {
        @Override
        public void run() {

            // Always use runOnUiThread
            // in order to update the front end
            // steps with the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // phoneStateCheck can run again each time the permission button is tapped. The
                    // flag makes startApp run once per activity instance. It is read and set only
                    // on the UI thread.
                    if (! handlingStarted){
                        handlingStarted = true;
                        dbGetApp().startApp(DVError .this);
                    }
                }
            });
        }
    };

    /**
     * Asks for the phone-state permission again
     */
    private void requestPhoneStatePermission(){
        handlePhoneStatePermissions(phoneStateCheck);
    }


    /**
	 * onCreate method is the overrided create method that renders the layout 
	 * with the necessaries elements linking them by the id's 
	 * defined in the XML documents
	 * 
	 * @param savedInstanceState Bundle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dverror);

		// The toolbar gets the activation title first. Every branch below then replaces it with
		// the error or warning title.
		dbSetToolbar(this, R.string.dbTitleActivation, true);

		ImageView img = findViewById(R.id.imageViewIcon);
		TextView text = findViewById(R.id.textViewMessage);
		Button DVButtonError = findViewById(R.id.DVButtonError);

		// The "error" extra picks one of four screens: emulator, root, permission, or any other
		// value shown as the message itself.
		Bundle extras = getIntent().getExtras();
		String error = "";
		if (extras != null) {
			error = extras.getString("error", "");
		}

		if (error.equals("emulator")) {
			// The "block" label hides the continue button and shows the icon. Any other label
			// shows a warning with a button that continues.
			if (AppConfig.getEmulatorPolicy().equals("block")) {
				text.setText(R.string.db_emulError);
				dbSetToolbar(this, R.string.dbError, false);
				img.setVisibility(View.VISIBLE);
				DVButtonError.setVisibility(View.GONE);
			} else {
				text.setText(R.string.db_emulWarning);
				DVButtonError.setVisibility(View.VISIBLE);
				DVButtonError.setOnClickListener(continueClickListener);
				dbSetToolbar(this, R.string.dbWarning, false);
				img.setVisibility(View.GONE);
			}
		} else if (error.equals("root")) {
			// The root screen is governed by AppConfig.getRootPolicy(). The emulator screen is
			// governed by getEmulatorPolicy().
			if (AppConfig.getRootPolicy().equals("block")) {
				text.setText(R.string.db_rootError);
				dbSetToolbar(this, R.string.dbError, false);
				img.setVisibility(View.VISIBLE);
				DVButtonError.setVisibility(View.GONE);
			} else {
				text.setText(R.string.db_rootWarning);
				DVButtonError.setVisibility(View.VISIBLE);
				DVButtonError.setOnClickListener(continueClickListener);
				dbSetToolbar(this, R.string.dbWarning, false);
				img.setVisibility(View.GONE);
			}
		} else if (error.equals("permission")) {
			dbSetToolbar(this, R.string.dbWarning, false);
			text.setText(getString(R.string.A11003));
			DVButtonError.setVisibility(View.VISIBLE);
			// The button here retries the phone state permission. It does not continue past the
			// warning.
			DVButtonError.setOnClickListener(permissionClickListener);
			img.setVisibility(View.GONE);
		} else {
			// Unknown values are shown verbatim, so a caller can pass a ready display string.
			text.setText(error);
			dbSetToolbar(this, R.string.dbError, false);
			img.setVisibility(View.VISIBLE);
			DVButtonError.setVisibility(View.GONE);
		}
	} // onCreate

	/**
	 * onCreateOptionsMenu method creates the menu for the user.
	 * @param menu Menu
	 * @return false or true
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_dverror, menu);
		return true;
	}

	/**
	 * Options item selected
	 * @param item Item selected
	 * @return the result of the default handling
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPause() {
		super.onPause();
		// DCApp.inForeground is true only while this activity is in the foreground. onResume sets it
		// back after super.
		DCApp.inForeground = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		DCApp.inForeground = true;
	}
}
