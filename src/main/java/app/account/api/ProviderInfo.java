package app.account.api;

/**
 * Provider Information.
 *
 */
public interface ProviderInfo {
    /**
     * Get the time period for this provider.
     *
     * @return the time period for this provider.
     */
    int getPeriod();

    /**
     * Checks whether this provider matches the given URI data.
     *
     * @param label
     *            the label part of the URI.
     * @param issuer
     *            the Issuer of the URI.
     * @param secretLength
     *            the length of the decoded secret in the URI.
     * @param providerName
     *            receives the provider name.
     * @param accountLabel
     *            receives the account label.
     * @return true if the provider matches, false otherwise.
     */
    boolean matches(String label, String issuer, int secretLength,
                    StringBuffer providerName, StringBuffer accountLabel);

    /**
     * Get the ID for this provider.
     *
     * @return the ID for this provider.
     */
    int getId();

    /**
     * Get the name for this provider.
     *
     * @return the name for this provider.
     */
    String getName();

    /**
     * Get the digits for this provider.
     *
     * @return the digits for this provider.
     */
    int getDigits();

    /**
     * Get the version for this provider.
     *
     * @return the version for this provider.
     */
    int getVersion();
}
