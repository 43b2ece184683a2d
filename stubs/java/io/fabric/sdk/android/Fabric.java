// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served by any registry): takes the crash-report
// kit at start-up and does nothing with it, so start-up runs without the crash-report service.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    /**
     * Returns nothing; Fabric's with takes any number of kits, starts them and returns the Fabric
     * instance.
     */
    public static void with(Context context, Crashlytics kit) {
    }
}
