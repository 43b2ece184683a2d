package app.account.providers;

/**
 * Matches Google accounts by issuer.
 */
public class GoogleProvider extends BaseProvider {

    @Override
    public boolean matches(String uri, String issuer, int secretLength, StringBuffer label, StringBuffer secret) {

        // The issuer must equal the name exactly, with case significant. The label is the text
        // after the first colon, otherwise the whole label.
        if ((issuer != null && issuer.equals(getName()))) {
            secret.append(uri.substring(uri.indexOf(":") + 1, uri.length()));
            label.append(getName());
            return true;
        } else
            return false;

    }

    @Override
    public int getId() {
        return 102;
    }

    @Override
    public String getName() {
        return "Google";
    }
}
