package app.account.api;

/**
 * Interface for named classes.
 */
public interface Named {
    /**
     * Get name for the class.
     *
     * @return the name for the class.
     */
    String getName();

    /**
     * Set name for the class.
     *
     * @param name the name for the class.
     */
    void setName(String name);
}
