/*
 * Adds nothing to CompoundBarcodeView except the Context and AttributeSet constructor that layout
 * inflation calls, so the view can be named in XML.
 */
package com.ralronia.mobile200.model.qrcode;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.CompoundBarcodeView;

// Camera preview with the viewfinder, inflated from activity_dmcapture.
public class DMCompoundBarcodeView extends CompoundBarcodeView {

    public DMCompoundBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
