/*
 * Settings screen for the app PIN and for fingerprint unlock. Each switch is made non-clickable,
 * and its whole row carries the click listener. A row click either opens an app dialog to enable,
 * remove or change the PIN, or inverts a saved preference through AppPrefs and reports a failed
 * save. After a change the switches are re-read from the preferences. The fingerprint row is shown
 * only when the app config allows fingerprint and the device reports it available.
 * setPinChangeVisible is public so the PIN state can be pushed in from outside, and it also
 * refreshes the fingerprint row.
 */
package com.ralronia.mobile200.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.AppConfig;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.controller.SdkFacade;
import com.ralronia.mobile200.model.view.StatusDialog;

import app.fingerprint.impl.FingerprintAuthenticator;
import app.security.AppPrefs;

public class DVSecurity extends DVTemplateToolbar {

    /**
     * Its checked state mirrors whether a PIN is saved. It is set through updatePinChangeRow, not
     * by the user tapping it.
     */
    private SwitchCompat pinEnableSwitch;
    private SwitchCompat pinAskSwitch;
    private SwitchCompat fingerprintSwitch;

    private RelativeLayout pinEnableRow;
    private RelativeLayout pinChangeRow;
    private RelativeLayout pinAskRow;
    private LinearLayout fingerprintLayout;

    /**
     * Set to this in onCreate before any listener can fire; the listeners pass it to the dialogs
     * and preferences.
     */
    private AppCompatActivity activity;

    private int pinEnabled;

    public void setPinChangeVisible(boolean visible){
        updatePinChangeRow(visible);
    }

    /**
     * Shows the change row and checks the enable switch only while a PIN is set, then refreshes
     * the fingerprint option. An exception is logged and leaves the rows as they were.
     */
    private void updatePinChangeRow(boolean enabledPinMode){

        try {
                pinChangeRow.setVisibility(enabledPinMode ? View.VISIBLE : View.GONE);
                pinEnableSwitch.setChecked(enabledPinMode);
                refreshFingerprintOption();
                return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }


    /**
     * A checked switch means a PIN exists, so a tap opens removal; an unchecked switch opens
     * registration. The switch itself is not flipped here.
     */
    View.OnClickListener pinEnableListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pinEnableSwitch.isChecked()) {
                dbGetApp().showPinRemovalDialog(activity);
                pinEnabled = 1;
            } else {
                dbGetApp().showPinRegisterDialog(activity);
                pinEnabled = 0;
            }
        }
    };

    View.OnClickListener pinChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dbGetApp().showPinChangeDialog(activity);
        }
    };

    /**
     * Saves the opposite of the current state and flips the switch only when the save succeeds.
     * For example, if the switch is checked and saveAskPin(false) fails, the error dialog shows
     * and the switch stays checked.
     */
    View.OnClickListener pinAskListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pinAskSwitch.isChecked()) {
                if (AppPrefs.saveAskPin(activity, false)) {
                    pinAskSwitch.setChecked(false);
                } else {
                    StatusDialog.showErrorDialog(DVSecurity.this, getString(R.string.dbSettingsSavingChangesError), null);
                }
            } else {
                if (AppPrefs.saveAskPin(activity, true)) {
                    pinAskSwitch.setChecked(true);
                } else {
                    StatusDialog.showErrorDialog(DVSecurity.this, getString(R.string.dbSettingsSavingChangesError), null);
                }
            }
            // Re-reads the stored value so the switch matches the preferences whether or not the
            // save worked.
            refreshPinAskOption();
            refreshFingerprintOption();
        }
    };

    /**
     * Uses the same inversion as the ask-PIN row, but returns right after a successful save, so
     * only a failed save reaches the error dialog. No refresh follows.
     */
    View.OnClickListener fingerprintListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (fingerprintSwitch.isChecked()) {
                if (AppPrefs.saveFingerprintEnabled(activity, false)) {
                    fingerprintSwitch.setChecked(false);
                    return;
                }
            } else {
                if (AppPrefs.saveFingerprintEnabled(activity, true)) {
                    fingerprintSwitch.setChecked(true);
                    return;
                }
            }
            StatusDialog.showErrorDialog(DVSecurity.this, getString(R.string.dbSettingsSavingChangesError), null);
        }
    };


    /**
     * Sets the switch from the stored ask-PIN preference.
     */
    private void refreshPinAskOption() {
        if (AppPrefs.isAskPin(activity)) {
            pinAskSwitch.setChecked(true);
        } else {
            pinAskSwitch.setChecked(false);
        }
    }

    /**
     * Refresh visibility and status of fingerprint option according to settings and capabilities
     */
    private void refreshFingerprintOption() {

        FingerprintAuthenticator fa = new FingerprintAuthenticator(getApplicationContext());
        // The fingerprint row appears only when fingerprint is allowed and the hardware is available.
        // Otherwise it is removed from the layout.
        if (AppConfig.isFingerprintAllowed()) {
            if (fa.isAvailable()) {

                fingerprintLayout.setVisibility(View.VISIBLE);
                // The row's listener is attached only here, so the row does nothing on tap unless
                // this branch has run.
                fingerprintLayout.setOnClickListener(fingerprintListener);

				// The checked state is taken from the saved preference on every refresh.
				if (AppPrefs.isFingerprintEnabled(activity)) {
					fingerprintSwitch.setChecked(true);
                }
                else {
                    fingerprintSwitch.setChecked(false);
                }
            }
            else {
                fingerprintLayout.setVisibility(View.GONE);
            }
        } else {
            fingerprintLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.activity_dvsecurity);

        activity = this;
        dbSetToolbar(activity, R.string.dbTitleSecurity ,true);

        LinearLayout pinPanel = findViewById(R.id.dbPinManagementLayout);
        pinEnableRow = findViewById(R.id.dbPinManagementEnable);
        pinEnableRow.setOnClickListener(pinEnableListener);
        pinEnableSwitch = findViewById(R.id.dbPinManagementSwitchEnable);
        // Clicks go to the row rather than the switch, so the switch only shows state.
        pinEnableSwitch.setClickable(false);

        pinChangeRow = findViewById(R.id.dbManagementPinChange);
        pinChangeRow.setOnClickListener(pinChangeListener);

        pinAskRow = findViewById(R.id.dbManagementPinAsk);
        pinAskRow.setOnClickListener(pinAskListener);
        pinAskSwitch = findViewById(R.id.dbPinManagementSwitchAsk);
        pinAskSwitch.setClickable(false);

        fingerprintLayout = findViewById(R.id.dbFingerprintLayout);
        fingerprintSwitch = findViewById(R.id.dbFingerprintSwitch);
        fingerprintSwitch.setClickable(false);

        // This must follow the lookups above. It sets the change row, the enable switch and the
        // fingerprint row, and it is what first attaches the fingerprint listener.
        setPinChangeVisible(SdkFacade.hasSavedPin(this));
        refreshPinAskOption();
    }




    @Override
    protected void onPause(){
        super.onPause();
        DCApp.inForeground = false;
        dbGetApp().unregisterPushReceiver(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        DCApp.inForeground = true;
        // Registers for push messages while the screen is visible; onPause unregisters, so the two
        // calls must stay paired.
        dbGetApp().registerPushReceiver(this);
    }

}
