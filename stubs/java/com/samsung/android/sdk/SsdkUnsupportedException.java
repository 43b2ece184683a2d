// Stand-in for the Samsung Pass SDK's com.samsung.android.sdk.SsdkUnsupportedException (a device SDK not
// served by any registry): thrown when the SDK's feature is not supported on the device.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    /**
     * Only a message here; the SDK's exception also carries a type, read by getType, naming why
     * support is missing.
     */
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
