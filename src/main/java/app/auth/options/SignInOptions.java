/*
 * Sign-in options value whose fields are all fixed to false or null by their initializers. The
 * constructor ignores its arguments, so DEFAULT and every other instance hold identical values. As
 * a result, equals treats any two SignInOptions as equal and hashCode returns one constant, so the
 * two stay consistent.
 */
package app.auth.options;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.signin.zaf;

public final class SignInOptions implements Api.ApiOptions {
    public static final SignInOptions DEFAULT = new SignInOptions(false, false, null, false, null, null, false, null, null, null);
    private final boolean allowSilentSignIn = false;
    private final boolean forceCodeForRefreshToken = false;
    private final String accountName = null;
    private final boolean requestIdToken = false;
    private final boolean requestServerAuthCode = false;
    private final String serverClientId = null;
    private final String hostedDomain = null;
    private final Long expirationTimeSeconds = null;
    private final Long timestampMillis = null;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SignInOptions)) {
            return false;
        }
        boolean otherAllowSilentSignIn = ((SignInOptions) obj).allowSilentSignIn;
        // Each Objects.equal(null, null) is true, so the result is true whenever obj is a
        // SignInOptions.
        return Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null)
                && Objects.equal(null, null) && Objects.equal(null, null);
    }

    @Override
    public final int hashCode() {
        // Hashes fixed arguments, so all instances share one hash code, matching equals.
        return Objects.hashCode(false, false, null, false, false, null, null, null, null);
    }

    SignInOptions(boolean allowSilentSignIn, boolean forceCodeForRefreshToken, String accountName, boolean requestIdToken, String serverClientId, String hostedDomain, boolean requestServerAuthCode, Long expirationTimeSeconds, Long timestampMillis, zaf constructorMarker) {
    }
}
