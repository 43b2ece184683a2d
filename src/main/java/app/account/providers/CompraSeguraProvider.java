/*
 * Recognises Compra Segura accounts with a 10-byte decoded secret whose label starts with "compra
 * segura:" in any letter case; the issuer is ignored.
 */
package app.account.providers;

/**
 * Matches Compra Segura accounts by the label prefix.
 */
public class CompraSeguraProvider extends BaseProvider {

    @Override
    public boolean matches(String label, String issuer, int secretLength, StringBuffer providerName, StringBuffer accountLabel) {

        if ((secretLength == 10 && label.contains(":") &&label.toLowerCase().startsWith(getName().toLowerCase()+":"))) {
            // Keeps the whole label but adds a space before each colon, so "Compra Segura:joe"
            // becomes "Compra Segura :joe".
            accountLabel.append(label.replace(":", " :"));
            providerName.append(getName());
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
