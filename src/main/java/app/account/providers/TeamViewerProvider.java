package app.account.providers;

/**
 * Matches TeamViewer accounts by issuer.
 */
public class TeamViewerProvider extends BaseProvider {


    @Override
    public boolean matches(String uri, String issuer, int secretLength, StringBuffer label, StringBuffer secret) {

        // The trimmed issuer need only contain the name. This provider is checked first, so it
        // wins over all others.
        if (issuer != null && issuer.trim().contains("TeamViewer")) {
            secret.append(uri.substring(uri.indexOf(":") + 1, uri.length()));
            label.append(getName());
            return true;
        } else
            return false;

    }

    @Override
    public int getId() {
        return 111;
    }

    @Override
    public String getName() {
        return "TeamViewer";
    }
}
