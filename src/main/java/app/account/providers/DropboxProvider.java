package app.account.providers;

/**
 * Matches Dropbox accounts by issuer.
 */
public class DropboxProvider extends BaseProvider {

    @Override
    public boolean matches(String uri, String issuer, int secretLength, StringBuffer label, StringBuffer secret) {

        // The issuer must equal the name exactly, case included. The label is the text after the
        // first colon, or all of it.
        if ((issuer != null && issuer.equals(getName()))) {
            secret.append(uri.substring(uri.indexOf(":") + 1, uri.length()));
            label.append(getName());
            return true;
        } else
            return false;

    }

    @Override
    public int getId() {
        return 104;
    }

    @Override
    public String getName() {
        return "Dropbox";
    }
}
