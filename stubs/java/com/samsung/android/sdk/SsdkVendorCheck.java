// Stand-in for the Samsung Pass SDK's com.samsung.android.sdk.SsdkVendorCheck (a device SDK not served by
// any registry): tells whether the device is made by Samsung.
package com.samsung.android.sdk;

import android.os.Build;

public class SsdkVendorCheck {

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
