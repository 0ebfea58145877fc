/*
 * Holds a non-null Activity and lets callers check whether it is also a FragmentActivity before
 * taking the matching typed view of it.
 */
package client.api;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.internal.Preconditions;

public class ActivityHost {
    private final Object host;

    public ActivityHost(Activity activity) {
        super();
        Preconditions.checkNotNull(activity, "Activity must not be null");
        host = activity;
    }

    public final Activity getActivity() {
        return (Activity) host;
    }

    public final FragmentActivity getFragmentActivity() {
        // Throws ClassCastException unless isFragmentActivity() returns true, so check that first.
        return (FragmentActivity) host;
    }

    public final boolean isActivity() {
        return host instanceof Activity;
    }

    public final boolean isFragmentActivity() {
        return host instanceof FragmentActivity;
    }
}
