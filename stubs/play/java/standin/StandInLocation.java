// Stand-in (test side): the fused location provider of Google Play services (play-services-location), which these machines lack; see the class comment.
package standin;

import android.app.Activity;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the fused location provider, for tests and the start command (a Robolectric shadow
 * of LocationServices, installed by testutil.AppTest's {@code @Config}). The client it hands the
 * app reads the device's location from Android's own location service (LocationManager, as
 * Robolectric has it) through the passive provider, which hears every fix the device gets: the last
 * location, and updates as the location changes, at the request's shortest interval and distance.
 */
@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class StandInLocation {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        LocationManager device = activity.getSystemService(LocationManager.class);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return StandInMap.delegate(FusedLocationProviderClient.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getLastLocation":
                    return Tasks.forResult(device.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
                case "requestLocationUpdates": {
                    LocationRequest request = (LocationRequest) args[0];
                    LocationCallback callback = (LocationCallback) args[1];
                    LocationListener listener = location -> callback.onLocationResult(LocationResult.create(List.of(location)));
                    listeners.put(callback, listener);
                    device.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.getMinUpdateIntervalMillis(),
                            request.getMinUpdateDistanceMeters(), listener, (Looper) args[2]);
                    return Tasks.forResult(null);
                }
                case "removeLocationUpdates": {
                    LocationListener listener = listeners.remove(args[0]);
                    if (listener != null) {
                        device.removeUpdates(listener);
                    }
                    return Tasks.forResult(null);
                }
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }
}
