package app.oblenex;

import app.auth.options.LoginOptions;
import app.auth.options.OAuth2LoginOptions;
import app.auth.options.PasswordLoginOptions;

/**
 * What OblenexApi.connect logs in with. Type 1 is e-mail and password, type 2 an OAuth2 token
 * (domain, token, grant type in clientSecret, redirect URI in scope).
 */
public class Credentials {
    private final int type;
    private final String username;
    private final String password;
    private final String token;
    private final String domain;
    private final String clientSecret;
    private final String scope;

    private Credentials(Builder builder) {
        type = builder.type;
        username = builder.username;
        password = builder.password;
        token = builder.token;
        domain = builder.domain;
        clientSecret = builder.clientSecret;
        scope = builder.scope;
    }

    public LoginOptions getLoginOptions() {
        if (type == 2) {
            return new OAuth2LoginOptions(domain, token, null, clientSecret, scope);
        }
        return new PasswordLoginOptions(username, password);
    }

    public static class Builder {
        private final int type;
        private String username;
        private String password;
        private String token;
        private String domain;
        private String clientSecret;
        private String scope;

        public Builder(int type) {
            this.type = type;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder setScope(String scope) {
            this.scope = scope;
            return this;
        }

        public Credentials build() {
            return new Credentials(this);
        }
    }
}
