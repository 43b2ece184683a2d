package app.account.providers;

/**
 * Matches Compra Segura accounts by the label prefix.
 */
public class CompraSeguraProvider extends BaseProvider {

    @Override
    public boolean matches(String uri, String issuer, int secretLength, StringBuffer label, StringBuffer secret) {

        // Needs a 10-byte secret and a case-insensitive name-plus-colon prefix. The full label is
        // kept, with a space inserted before each colon.
        if ((secretLength == 10 && uri.contains(":") &&uri.toLowerCase().startsWith(getName().toLowerCase()+":"))) {
            secret.append(uri.replace(":", " :"));
            label.append(getName());
            return true;
        } else
            return false;

    }

    @Override
    public int getId() {
        return 110;
    }

    @Override
    public String getName() {
        return "Compra Segura";
    }
}
