package app.account.providers;

/**
 * Matches Microsoft accounts by issuer or by the label's mail domain.
 */
public class MicrosoftProvider extends BaseProvider {

    @Override
    public boolean matches(String uri, String issuer, int secretLength, StringBuffer label, StringBuffer secret) {

        // Matches a colon-free label with no issuer, a 10-byte secret and one of these mail
        // domains, or any issuer containing the name. The whole label is kept.
        if ((secretLength == 10 && issuer == null && !uri.contains(":") && (uri.contains("@hotmail.") || uri.contains("@live.")
                || uri.contains("@outlook.") || uri.contains("@microsoft."))
                || (issuer != null && issuer.trim().contains("Microsoft")))) {
            secret.append(uri);
            label.append(getName());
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
