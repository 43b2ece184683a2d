/*
 * Recognises Amazon accounts whose issuer equals "Amazon" in any letter case, with no
 * secret-length check, and reports the part of the label after its first colon.
 */
package app.account.providers;

/**
 * Matches Amazon accounts by issuer.
 */
public class AmazonProvider extends BaseProvider {

    @Override
    public boolean matches(String label, String issuer, int secretLength, StringBuffer providerName, StringBuffer accountLabel) {

        if ((issuer != null && getName().toLowerCase().equals(issuer.toLowerCase()))) {
            // Without a colon, indexOf gives -1, so the whole label is kept.
            accountLabel.append(label.substring(label.indexOf(":") + 1));
            providerName.append(getName());
      
            return true;
        } else
            return false;

    }

    @Override
    public int getId() {
        return 106;
    }

    @Override
    public String getName() {
        return "Amazon";
    }
}
