/*
 * Recognises Microsoft accounts in two ways: by an issuer containing "Microsoft", or, when there
 * is no issuer, by a 10-byte decoded secret and a colon-free label on a Hotmail, Live, Outlook or
 * Microsoft mail domain.
 */
package app.account.providers;

/**
 * Matches Microsoft accounts by issuer or by the label's mail domain.
 */
public class MicrosoftProvider extends BaseProvider {

    @Override
    public boolean matches(String label, String issuer, int secretLength, StringBuffer providerName, StringBuffer accountLabel) {

        if ((secretLength == 10 && issuer == null && !label.contains(":") && (label.contains("@hotmail.") || label.contains("@live.")
                || label.contains("@outlook.") || label.contains("@microsoft."))
                || (issuer != null && issuer.trim().contains("Microsoft")))) {
            // Unlike the other issuer-based providers, this one keeps the label whole, including
            // any colon.
            accountLabel.append(label);
            providerName.append(getName());
            return true;
        } else
            return false;

    }

    @Override
    public int getId() {
        return 105;
    }

    @Override
    public String getName() {
        return "Microsoft";
    }
}
