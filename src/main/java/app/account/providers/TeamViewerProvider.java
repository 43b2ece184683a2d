/*
 * Recognises TeamViewer accounts whose issuer contains "TeamViewer", case-sensitive, and reports
 * the part of the label after its first colon.
 */
package app.account.providers;

/**
 * Matches TeamViewer accounts by issuer.
 */
public class TeamViewerProvider extends BaseProvider {


    @Override
    public boolean matches(String label, String issuer, int secretLength, StringBuffer providerName, StringBuffer accountLabel) {

        // parseUri tries this provider first, so any issuer containing "TeamViewer" takes
        // precedence over the issuer checks of all the other providers.
        if (issuer != null && issuer.trim().contains("TeamViewer")) {
            accountLabel.append(label.substring(label.indexOf(":") + 1, label.length()));
            providerName.append(getName());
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
