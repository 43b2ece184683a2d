/*
 * Adds nothing to CaptureManager except a constructor that only accepts a DMCompoundBarcodeView as
 * its view.
 */
package com.ralronia.mobile200.model.qrcode;

import android.app.Activity;

import com.journeyapps.barcodescanner.CaptureManager;

// Runs the camera and decoding for DMCaptureActivity.
public class DMCaptureManager extends CaptureManager {

    public DMCaptureManager(Activity activity, DMCompoundBarcodeView barcodeView) {
        super(activity, barcodeView);
    }
}
