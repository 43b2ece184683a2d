/*
 * Recognises Google accounts whose issuer is exactly "Google", case-sensitive and regardless of
 * secret length, and reports the part of the label after its first colon.
 */
package app.account.providers;

/**
 * Matches Google accounts by issuer.
 */
public class GoogleProvider extends BaseProvider {

    @Override
    public boolean matches(String label, String issuer, int secretLength, StringBuffer providerName, StringBuffer accountLabel) {

        // An issuer of "google" does not match, so parseUri goes on to the providers tried after
        // this one.
        if ((issuer != null && issuer.equals(getName()))) {
            accountLabel.append(label.substring(label.indexOf(":") + 1, label.length()));
            providerName.append(getName());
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
