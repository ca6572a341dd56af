/*
 * Gson fills these fields from the server's JSON and from the banners kept in DriverPreferences;
 * there are no setters, so nothing else changes them.
 */
package unnamed;

/**
 * One banner ad: its image path under the image URL, and what a tap does ("Make a call",
 * "Send an email" or "Link to website") with the number, address or link.
 */
public class Banner {
    private String url;
    private String action;
    private String txtAction;

    public String getUrl() {
        return url;
    }

    public String getAction() {
        return action;
    }

    public String getTxtAction() {
        return txtAction;
    }
}
