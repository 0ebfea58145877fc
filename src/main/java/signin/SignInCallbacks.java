/*
 * Binder interface through which a sign-in result is delivered to the app as an AuthResponse.
 */
package signin;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {

    public abstract void onResult(AuthResponse response);
}
