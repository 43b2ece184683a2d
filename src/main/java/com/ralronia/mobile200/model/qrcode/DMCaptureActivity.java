package com.ralronia.mobile200.model.qrcode;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.view.activity.DVMain;
import com.ralronia.mobile200.view.activity.DVTemplateToolbar;

import app.security.AppPrefs;

// This class is in charge of managing the QR Code camera.
// The actual decoding process is handled by the DMCaptureManager class.

public class DMCaptureActivity extends DVTemplateToolbar {


    private DMCaptureManager captureManager;
    private DMCompoundBarcodeView barcodeView;
    private Bundle savedState;
    private TextView infoText;
    private String qrCodeInfo;
    /**
     * Set when a permission answer arrives; onResume then clears it and lowers
     * DCApp.skipSecurityCheck again.
     */
    private boolean permissionRequested = false;

    //Check QR Code permissions
    //In case of not granted permission, it shuould ask to the user through OS
    public void handleCameraPermissions() {

        // DCApp.skipSecurityCheck is raised before the system permission dialog pauses this
        // screen, and onResume lowers it only after the answer. Request code 10 must match the
        // check in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Handle the Camera Permission
            DCApp.skipSecurityCheck = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 10);
        } else {
            // Permission granted
            // Capture the QR Code
            captureManager = new DMCaptureManager(this, barcodeView);
            captureManager.initializeFromIntent(getIntent(), savedState);
            captureManager.decode();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the QR Code layout
        setContentView(R.layout.activity_dmcapture);
        // Kept so that handleCameraPermissions and onRequestPermissionsResult can create the
        // capture manager later with the same saved state.
        savedState = savedInstanceState;
        barcodeView = findViewById(R.id.zxing_barcode_scanner);

        // Set the text based on the layout title
        dbSetToolbar(this,R.string.dbTitleQRCode,true);

        // Handle intent and text
        Bundle b = getIntent().getExtras();
        if(b != null) {

            // With no extras, the info text keeps whatever the layout defines.
            qrCodeInfo = b.getString("QR_CODE_INFOS");
            infoText = findViewById(R.id.qrcode_scaninfo);
            infoText.setText(qrCodeInfo);
        }

        // Below API 23 the camera permission is granted at install time, so decoding starts at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            // Android versions lower than Marshmallow does not ask to the user
            // for permissions so we have to automatically accept.
            // Start camera and decode the QR Code.
            captureManager = new DMCaptureManager(this, barcodeView);
            captureManager.initializeFromIntent(getIntent(), savedState);
            captureManager.decode();

        } else {

            // Android versions higher than Marshmallow does ask to the user
            // for permission so we have grant permissions before to use the camera
            // Decode the QR Code will be executed in this method, whether the permissions get accepted
            handleCameraPermissions();
        }
    }

    // Add help to the toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // If the previous screen was DVMain, we should not show help on the DVActivation menu
        if(!AppPrefs.getLastActivity(this).equals(DVMain.class.getSimpleName()))
            getMenuInflater().inflate(R.menu.menu_dvactivation, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // captureManager stays null while permission is denied or unanswered, so every lifecycle
        // call checks it first.
        if (captureManager != null) {
            captureManager.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view sees each key first; only keys it does not consume reach the default
        // handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    // Intercept the button selected on the Toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Handle the help icon
        if(item.getItemId() == R.id.db_help) {
            // Get help from the DCApp controller
            dbGetApp().showHelp("DVActivationQRCode", this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // After 1000 ms test mode is switched back on, even if the screen has resumed by then; the
        // camera is stopped and the push receiver unregistered right away.
        super.onPause();

        // Set test mode back on
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Set the test mode
                dbGetApp().setTestMode(true);
            }
        },1000);

        // Stop the camera and the decoding process
        if (captureManager != null) {
            captureManager.onPause();
        }

        // Unregister the push receiver
        dbGetApp().unregisterPushReceiver(this);
    }

    // Camera permission request result
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Mark the permission request as answered
        permissionRequested = true;

        // Only request code 10 with a granted first result starts decoding; a denial or an empty
        // result leaves captureManager null and the screen open without a camera.
        if (requestCode == 10 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                // Permission granted
                // Capture the QR Code
                captureManager = new DMCaptureManager(this, barcodeView);
                captureManager.initializeFromIntent(getIntent(), savedState);
                captureManager.decode();

            } catch (Exception e) {
                // The camera could not be started, close the screen
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Request permissions can be set to TRUE after calling, while we change the security context.
        if(permissionRequested) {
            // Reset any permissions requested
            // Enable safe security context
            permissionRequested = false;
            // Cleared only after a permission answer, so resuming for any other reason leaves
            // skipSecurityCheck as it is.
            DCApp.skipSecurityCheck = false;
        }

        // Initialize the camera and decoding
        if (captureManager != null) {
            captureManager.onResume();
        }

        // Register the push receiver
        dbGetApp().registerPushReceiver(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (captureManager != null) {
            // The manager adds its own state to outState, which comes back as savedInstanceState
            // in onCreate.
            captureManager.onSaveInstanceState(outState);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves like the back button.
        onBackPressed();
        return true;
    }

}
