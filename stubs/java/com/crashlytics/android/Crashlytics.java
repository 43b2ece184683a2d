// Stand-in for Fabric's com.crashlytics.android.Crashlytics crash-report kit (not served by any registry):
// only the builder that start-up calls; it reports nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    public static class Builder {

        /**
         * Drops the core it is given; Fabric's builder keeps it, so a disabled core switches
         * reporting off there.
         */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
