package app.account;

import app.account.api.SettingsSink;

/**
 * Receives parsed account fields but keeps only label, issuer and type. The other setters discard
 * their values, so the getters return null or 0 for anything never set.
 */
public class AccountSettings implements SettingsSink {

    /** Type of the account. */
    private int type;
    /** Label for the account. */
    private String label;
    /** Issuer of the account. */
    private String issuer;

    /**
     * Get label for the account.
     * @return the label for the account
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * Set id of the account.
     * @param accountId the id for the account.
     */
    @Override
    public void setId(int accountId)
    {
    }

    /**
     * Set issuer of the account.
     * @param issuer the issuer of the account.
     */
    @Override
    public void setIssuer(String issuer)
    {
        this.issuer = issuer;
    }

    /**
     * Set if issuer should be decoded.
     * @param issuerDecoded true if decoded, false otherwise.
     */
    @Override
    public void setIssuerDecoded(boolean issuerDecoded)
    {
    }

    /**
     * Get issuer of the account.
     * @return the issuer of the account.
     */
    public String getIssuer()
    {
        return issuer;
    }

    /**
     * Set version of the account.
     * @param version the version of the account.
     */
    @Override
    public void setVersion(int version)
    {
    }

    /**
     * Set label for the account.
     * @param label the label for the account.
     */
    @Override
    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * Get type of the account.
     * @return the type of the account.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Set number of digits of the account.
     * @param digits the number of digits.
     */
    @Override
    public void setDigits(int digits)
    {
    }

    /**
     * Set type of the account.
     * @param type the type of the account.
     */
    @Override
    public void setType(int type)
    {
        // Holds the provider id chosen when the URI was parsed, for example 100 for an
        // unrecognized issuer.
        this.type = type;
    }


    /**
     * Set period of the account.
     * @param period the period of the account.
     */
    @Override
    public void setPeriod(int period)
    {
    }

}
