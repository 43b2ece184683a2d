/*
 * Wraps IntentIntegrator to expose QR_CODE_TYPES, which callers can pass as the formats to scan.
 */
package com.ralronia.mobile200.model.qrcode;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Collection;
import java.util.Collections;

// Scan launcher limited to QR codes.
public class DMIntentIntegrator extends IntentIntegrator {

    /**
     * singletonList is immutable, so calling add on it throws UnsupportedOperationException.
     */
    public static final Collection<String> QR_CODE_TYPES = Collections.singletonList(QR_CODE);

    public DMIntentIntegrator(Activity activity) {
        super(activity);
    }
}
