/*
 * Api client contract that adds an explicit connect call and a setter for the sign-in callbacks it
 * reports to.
 */
package app.auth.options;

import com.google.android.gms.common.api.Api;

import signin.SignInCallbacks;

public interface ClientCallbacks extends Api.Client {
    void connect();

    void setCallbacks(SignInCallbacks signInCallbacks);
}
