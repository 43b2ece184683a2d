package app.account;

import app.account.api.Named;

/**
 * Implementation of an account named.
 */
public class NamedImpl implements Named {

    /** Name of the account. */
    private String name;

    /**
     * Get name of the account.
     *
     * @return the account name.
     */
    @Override
    public String getName() {
        // OtpAccountParser stores the whole account here as JSON text; this is null until set.
        return name;
    }

    /**
     * Set name of the account.
     *
     * @param name the name of the account.
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

}
