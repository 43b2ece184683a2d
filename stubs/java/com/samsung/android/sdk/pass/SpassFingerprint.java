// Stand-in for the Samsung Pass SDK's com.samsung.android.sdk.pass.SpassFingerprint (a device SDK not
// served by any registry): no fingerprint is registered with it and identifying is unsupported.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return false;
    }

    /**
     * Always throws here, so the listener is never called; the SDK's method opens its identify
     * dialog and reports the outcome through the listener's callbacks.
     */
    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
        throw new UnsupportedOperationException("Samsung Pass SDK is not available");
    }
}
