package app.account.providers;

import java.util.HashMap;

/**
 * Specifies the known name to providers.
 *
 */
public final class ProviderNames extends HashMap<Integer, String> {

    /**
     * Create HashMap that specifies the known provider Names.
     */
    public ProviderNames() {
        // Keys are the ids returned by each provider's getId(), including the fallback id 100.
        put(101, "Facebook");
        put(102, "Google");
        put(105, "Microsoft");
        put(104, "Dropbox");
        put(100, "");
        put(106, "Amazon");
        put(107, "WordPress.com");
        put(111, "TeamViewer");
    }
}
