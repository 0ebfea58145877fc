/*
 * Callbacks reporting that a connection was established or suspended.
 */
package client.api;

import android.os.Bundle;

public interface ConnectionCallbacks {

    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
}
