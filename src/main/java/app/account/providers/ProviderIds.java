package app.account.providers;

import java.util.HashMap;

/**
 * HashMap that specifies the known provider IDs.
 *
 */
public final class ProviderIds extends HashMap<String, Integer> {

    /**
     * Create HashMap that specifies the known provider IDs.
     */
    public ProviderIds() {
        // Values must match each provider's getId(); the fallback id 100 has no entry.
        put("Facebook", 101);
        put("Google", 102);
        put("Microsoft", 105);
        put("Dropbox", 104);
        put("Amazon", 106);
        put("WordPress.com", 107);
        put("TeamViewer", 111);
    }
}
