package client.api;

import android.os.Bundle;

/**
 * Owner whose lifecycle stage and saved state LifecycleCallbackRunner replays on a callback added
 * late: 0 none, 1 created, 2 started, 3 resumed, 4 stopped, 5 destroyed. The library's owner keeps
 * both behind package-private accessors, so it can't serve here.
 */
final class LifecycleManager {
    int lifecycleState;
    Bundle savedState;

    static int getLifecycleState(LifecycleManager owner) {
        return owner.lifecycleState;
    }

    static Bundle getSavedState(LifecycleManager owner) {
        return owner.savedState;
    }
}
