package app.account;

import app.account.providers.OtpAccountParser;

public class AccountFactory {

    /**
     * Creates a new Account Parser.
     *
     * @return The Account Parser.
     */
    public AccountParser createParser() {
        // Each call returns a new parser with its own OTP generator.
        return new OtpAccountParser();
    }
}
