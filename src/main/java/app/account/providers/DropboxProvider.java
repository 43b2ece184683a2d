/*
 * Recognises Dropbox accounts whose issuer is exactly "Dropbox", case-sensitive and with any
 * secret length, and reports the part of the label after its first colon.
 */
package app.account.providers;

/**
 * Matches Dropbox accounts by issuer.
 */
public class DropboxProvider extends BaseProvider {

    @Override
    public boolean matches(String label, String issuer, int secretLength, StringBuffer providerName, StringBuffer accountLabel) {

        if ((issuer != null && issuer.equals(getName()))) {
            accountLabel.append(label.substring(label.indexOf(":") + 1, label.length()));
            providerName.append(getName());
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
