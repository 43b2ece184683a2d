// Stand-in for the Samsung Pass SDK's com.samsung.android.sdk.pass.Spass (a device SDK not served by any
// registry): the SDK is not on this build, so it reports the feature as unsupported and the platform
// fingerprint path runs.
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

    /**
     * Throws on every device; the SDK's initialize throws only on an unsupported vendor or device
     * and otherwise readies isFeatureEnabled.
     */
    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("Samsung Pass SDK is not available");
    }

    public boolean isFeatureEnabled(int type) {
        return false;
    }
}
