package app.account.providers;

/**
 * Matches WordPress.com accounts by the label prefix.
 */
public class WordPressProvider extends BaseProvider {

    @Override
    public boolean matches(String uri, String issuer, int secretLength, StringBuffer label, StringBuffer secret) {

        // Needs a 10-byte secret and a case-insensitive name-plus-colon prefix; the issuer is
        // ignored. The label is the text after the first colon.
        if ((secretLength == 10 && uri.contains(":") && uri.toLowerCase().startsWith(getName().toLowerCase()+":"))) {
            secret.append(uri.substring(uri.indexOf(":") + 1, uri.length()));
            label.append(getName());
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
