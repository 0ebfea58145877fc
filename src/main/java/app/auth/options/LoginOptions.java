package app.auth.options;

/**
 * How MainLogic.performLogin signs in: PasswordLoginOptions or OAuth2LoginOptions.
 */
public abstract class LoginOptions {
}
