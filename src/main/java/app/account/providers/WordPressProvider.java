/*
 * Recognises WordPress.com accounts with a 10-byte decoded secret whose label starts with
 * "wordpress.com:" in any letter case; the issuer is ignored.
 */
package app.account.providers;

/**
 * Matches WordPress.com accounts by the label prefix.
 */
public class WordPressProvider extends BaseProvider {

    @Override
    public boolean matches(String label, String issuer, int secretLength, StringBuffer providerName, StringBuffer accountLabel) {

        if ((secretLength == 10 && label.contains(":") && label.toLowerCase().startsWith(getName().toLowerCase()+":"))) {
            // Example: "WordPress.com:joe" gives "joe", dropping everything up to and including
            // the first colon.
            accountLabel.append(label.substring(label.indexOf(":") + 1, label.length()));
            providerName.append(getName());
            return true;
        } else
            return false;

    }

    @Override
    public int getId() {
        return 107;
    }

    @Override
    public String getName() {
        return "WordPress.com";
    }
}
