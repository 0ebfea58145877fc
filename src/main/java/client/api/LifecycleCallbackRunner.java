/*
 * Replays to a late-added lifecycle callback the events its owner has already passed through,
 * reading the owner's lifecycle state and saved bundle from LifecycleManager.
 */
package client.api;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class LifecycleCallbackRunner implements Runnable {
    final LifecycleManager owner;
    final LifecycleCallback callback;
    final String key;

    LifecycleCallbackRunner(LifecycleManager owner, LifecycleCallback callback, String key) {
        this.owner = owner;
        this.callback = callback;
        this.key = key;
    }

    @Override
    public final void run() {

        // The checks are cumulative: state 3 yields onCreate, onStart and onResume, while state 5
        // also yields onStop and onDestroy.
        if (LifecycleManager.getLifecycleState(this.owner) > 0) {
            // The saved state is looked up under this runner's key, or null is passed when there
            // is no saved state.
            this.callback.onCreate(LifecycleManager.getSavedState(this.owner) != null ? LifecycleManager.getSavedState(this.owner).getBundle(this.key) : null);
        }
        if (LifecycleManager.getLifecycleState(this.owner) >= 2) {
            this.callback.onStart();
        }
        if (LifecycleManager.getLifecycleState(this.owner) >= 3) {
            this.callback.onResume();
        }
        if (LifecycleManager.getLifecycleState(this.owner) >= 4) {
            this.callback.onStop();
        }
        if (LifecycleManager.getLifecycleState(this.owner) >= 5) {
            this.callback.onDestroy();
        }
    }
}
