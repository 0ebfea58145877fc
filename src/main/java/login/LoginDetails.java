package login;

import serialization.SerializedKey;

/**
 * Login settings with no setters, so values arrive only when Gson parses stored JSON in
 * PreferenceStore.getStoredLoginDetails.
 */
public class LoginDetails {
    @SerializedKey("domain")
    private String domain = null;

    @SerializedKey("loginUrl")
    private String loginUrl = null;

    @SerializedKey("emailDomain")
    private String emailDomain = null;

    @SerializedKey("redirectUrl")
    private String redirectUrl = null;

    @SerializedKey("appVariant")
    private String appVariant = null;

    @SerializedKey("name")
    private String name = null;

    public LoginDetails() {
    }

    @Override
    public String toString() {
        // Builds a multi-line summary in which unset fields print as "null". App variant is
        // printed even though it has no getter.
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
