package app.oblenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.auth.options.OAuth2LoginOptions;
import app.auth.options.PasswordLoginOptions;

import org.junit.Test;

public class CredentialsTest {

    @Test
    public void oauth2CodeLoginCarriesGrantTypeAndRedirect() {
        Credentials creds = new Credentials.Builder(2).setToken("code1").setDomain("corp.example")
                .setClientSecret("authorization_code").setScope("http://127.0.0.1/cb").build();
        OAuth2LoginOptions options = (OAuth2LoginOptions) creds.getLoginOptions();
        assertEquals("corp.example", options.getAuthDomain());
        assertEquals("code1", options.getAuthToken());
        assertEquals("authorization_code", options.getGrantType());
        assertEquals("http://127.0.0.1/cb", options.getRedirectUri());
        assertNull(options.getRefreshToken());
    }

    @Test
    public void emailLoginUsesPasswordOptions() {
        Credentials creds = new Credentials.Builder(1).setUsername("a@b.example").setPassword("Secret12").build();
        assertTrue(creds.getLoginOptions() instanceof PasswordLoginOptions);
        assertEquals("Secret12", ((PasswordLoginOptions) creds.getLoginOptions()).getPassword());
    }
}
