/*
 * Callbacks that either grant a set of scopes under given client settings or report a failed
 * connection result.
 */
package client.api;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.ClientSettings;

public interface ScopeAuthorizationCallbacks {
    void grantScopes(ClientSettings clientSettings, Set<Scope> scopes);

    void reportFailure(ConnectionResult result);
}
