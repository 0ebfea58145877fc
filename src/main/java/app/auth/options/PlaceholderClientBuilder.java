/*
 * Api client builder whose buildClient takes the context, looper, client settings, options object
 * and both connection listeners. It casts the options object and reads the SignInClientImpl.zaa
 * constant into a local.
 */
package app.auth.options;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import com.google.android.gms.signin.internal.SignInClientImpl;
import com.google.android.gms.signin.zac;

final class PlaceholderClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // The options object must be a ClientOptions (zac); any other type fails at this cast.
        zac clientOptions = (zac) obj;
        int mode = SignInClientImpl.zaa;
        throw null;
    }
}
