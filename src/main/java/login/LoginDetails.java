/*
 * Holds login settings that Gson reads from JSON. Each @SerializedName ties a field to a JSON key,
 * so the wire format stays the same after a Java field is renamed, as long as the annotation is
 * kept. The class has getters but no setters, so its values come from deserialization, and any key
 * missing from the JSON leaves its field null.
 */
package login;

import com.google.gson.annotations.SerializedName;

public class LoginDetails {
    @SerializedName("domain")
    private String domain = null;

    @SerializedName("loginUrl")
    private String loginUrl = null;

    @SerializedName("emailDomain")
    private String emailDomain = null;

    @SerializedName("redirectUrl")
    private String redirectUrl = null;

    @SerializedName("appVariant")
    private String appVariant = null;

    @SerializedName("name")
    private String name = null;

    public LoginDetails() {
    }

    @Override
    public String toString() {
        // Lists all six fields on labelled lines and prints "null" for each key that was absent
        // from the JSON.
        return new StringBuffer()
                .append("Login details \n")
                .append("  Domain: ")
                .append(domain)
                .append("\n")
                .append("  Login URL: ")
                .append(loginUrl)
                .append("\n")
                .append("  Email domain: ")
                .append(emailDomain)
                .append("\n")
                .append("  Redirect url: ")
                .append(redirectUrl)
                .append("\n")
                .append("  App variant: ")
                .append(appVariant)
                .append("\n")
                .append("  Name: ")
                .append(name)
                .append("\n")
                .toString();
    }

    public String getDomain() {
        return domain;
    }
    public String getEmailDomain() {
        return emailDomain;
    }
    public String getLoginUrl() {
        return loginUrl;
    }
    public String getName() {
        return name;
    }
    public String getRedirectUrl() {
        return redirectUrl;
    }
}
