package app.account;

/**
 * Parser of OTP accounts stored in a {@link NamedImpl}.
 */
public interface AccountParser {

    /**
     * Copies the stored account to the given settings.
     *
     * @return 0 on success, an error code otherwise.
     */
    int parseToSettings(NamedImpl accountName, AccountSettings settings);

    /** @return 0 on success, an error code otherwise. */
    int generateCode(NamedImpl accountName, StringBuffer result, int offset);

    /** @return 0 on success, an error code otherwise. */
    int parseUri(String uri, NamedImpl accountName);
}
