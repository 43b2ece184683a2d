/*
 * Produces a semicolon-separated text of model, tag and version, with the version built once in
 * the constructor from fixed platform and build parts.
 */
package app.mobile.ui;

public class AppInfo {

    private String tag = "a";
    private String model = "Mobile200";
    private String version;

    public AppInfo() {
        version = buildVersion();
    }

    private String buildVersion() {
        String result = "";
        String build = String.valueOf(44);
        String platform = "4.3.0 ";

        result = result.concat(platform.trim());
        result = result.concat(".");
        result = result.concat(build);
        return result;
    }

    @Override
    public String toString() {
        return "" + model + ";" + tag + ";" + version;
    }
}
