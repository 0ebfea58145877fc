package app.auth.options;

/**
 * Sign-in with e-mail and password.
 */
public class PasswordLoginOptions extends LoginOptions {
    private final String username;
    private final String password;

    public PasswordLoginOptions(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
