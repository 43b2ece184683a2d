/*
 * Recognises Facebook accounts by the issuer "Facebook" in any letter case, but only when the
 * decoded secret is 10 bytes long; it reports the part of the label after its first colon.
 */
package app.account.providers;

/**
 * Matches Facebook accounts by issuer.
 */
public class FacebookProvider extends BaseProvider {

    @Override
    public boolean matches(String label, String issuer, int secretLength, StringBuffer providerName, StringBuffer accountLabel) {

        // An issuer of "facebook" with a 16-byte secret fails this check.
        if ((secretLength == 10 && issuer != null && getName().toLowerCase().equals(issuer.toLowerCase()))) {
            accountLabel.append(label.substring(label.indexOf(":") + 1, label.length()));
            providerName.append(getName());
            return true;
        } else
            return false;

    }

    @Override
    public int getId() {
        return 101;
    }

    @Override
    public String getName() {
        return "Facebook";
    }
}
