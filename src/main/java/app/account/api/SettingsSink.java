package app.account.api;

/**
 * Interface for settings collector.
 */
public interface SettingsSink
{
    /**
     * Set ID.
     *
     * @param id the ID.
     */
    void setId(int id);

    /**
     * Set Issuer.
     *
     * @param issuer the issuer.
     */
    void setIssuer(String issuer);

    /**
     * Set if issuer is decoded.
     *
     * @param isDecoded true if decoded, false otherwise.
     */
    void setIssuerDecoded(boolean isDecoded);

    /**
     * Set the label.
     *
     * @param label the label.
     */
    void setLabel(String label);

    /**
     * Set the version.
     *
     * @param version the version.
     */
    void setVersion(int version);

    /**
     * Set the number of digits.
     *
     * @param digits number of digits.
     */
    void setDigits(int digits);

    /**
     * Set the type.
     *
     * @param type the type.
     */
    void setType(int type);

    /**
     * Set the period.
     *
     * @param period the period.
     */
    void setPeriod(int period);
}
