// Stand-in for Fabric's com.crashlytics.android.core.CrashlyticsCore (not served by any registry):
// only the builder that start-up calls; it reports nothing.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {

        /**
         * The flag is ignored here; in Fabric's builder, disabled(true) makes the built core
         * report nothing.
         */
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
