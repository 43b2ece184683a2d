/*
 * Recognises DreamHost accounts that have no issuer, a 10-byte decoded secret and a colon-free
 * label containing "@panel.dreamhost.", and keeps the label whole.
 */
package app.account.providers;

/**
 * Matches DreamHost accounts without issuer by the label's mail domain.
 */
public class DreamHostProvider extends BaseProvider {

    @Override
    public boolean matches(String label, String issuer, int secretLength, StringBuffer providerName, StringBuffer accountLabel) {

        if ((secretLength == 10 && issuer == null && !label.contains(":") && label.contains("@panel.dreamhost."))) {
            accountLabel.append(label);
            providerName.append(getName());
            return true;
        } else
            return false;

    }

    @Override
    public int getId() {
        return 108;
    }

    @Override
    public String getName() {
        return "Dream Host";
    }
}
