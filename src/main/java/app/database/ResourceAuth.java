/*
 * Holds an access token with its scopes and issuer, filled through chained setters and read back
 * unchanged.
 */
package app.database;

import java.util.List;

/**
 * Authorization token.
 */
public class ResourceAuth {
    private String accessToken = null;
    /**
     * setScopes keeps the caller's list itself and getScopes returns that same list, so changes
     * made through either reference are shared.
     */
    private List<String> scopes = null;
    private String issuer = null;

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public String getIssuer() {
        return issuer;
    }

    public ResourceAuth setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public ResourceAuth setScopes(List<String> scopes) {
        this.scopes = scopes;
        return this;
    }

    public ResourceAuth setIssuer(String issuer) {
        this.issuer = issuer;
        return this;
    }
}
