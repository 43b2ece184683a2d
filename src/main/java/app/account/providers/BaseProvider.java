/*
 * Fallback provider whose matches accepts every URI and keeps the full label; its period, digits
 * and version are inherited unchanged by every provider subclass here.
 */
package app.account.providers;

import app.account.api.ProviderInfo;

/**
 * Fallback provider for unknown issuers; matches every account.
 */
public class BaseProvider implements ProviderInfo {

    @Override
    public int getPeriod() {
        return 30;
    }

    @Override
    public boolean matches(String label, String issuer, int secretLength, StringBuffer providerName, StringBuffer accountLabel) {
        // Accepts any account, keeping the whole label.
        accountLabel.append(label);
        providerName.append(getName());
        return true;
    }

    @Override
    public int getId() {
        // parseUri treats id 100 as the unknown provider: it stores the URL-decoded issuer instead
        // of a provider name and marks the issuer as decoded.
        return 100;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public int getDigits() {
        return 6;
    }

    @Override
    public int getVersion() {
        return 1; 
    }

}
