package app.auth.options;

/**
 * Sign-in with a token from an OAuth2 identity domain.
 */
public class OAuth2LoginOptions extends LoginOptions {
    private final String authDomain;
    private final String authToken;
    private final String refreshToken;
    private final String grantType;
    private final String redirectUri;

    public OAuth2LoginOptions(String authDomain, String authToken, String refreshToken, String grantType,
            String redirectUri) {
        this.authDomain = authDomain;
        this.authToken = authToken;
        this.refreshToken = refreshToken;
        this.grantType = grantType;
        this.redirectUri = redirectUri;
    }

    public String getAuthDomain() {
        return authDomain;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getGrantType() {
        return grantType;
    }

    public String getRedirectUri() {
        return redirectUri;
    }
}
