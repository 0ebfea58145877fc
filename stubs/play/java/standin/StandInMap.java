// Stand-in (test side): the map of Google Play services (play-services-maps), whose renderer these machines lack; see the class comment.
package standin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzan;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the map of SupportMapFragment, for tests and the start command (a Robolectric
 * shadow, installed by testutil.AppTest's {@code @Config}). The fragment shows a plain view in
 * place of the drawn map, and getMapAsync hands the app a GoogleMap over a delegate that keeps
 * what the app sets on it: the markers, the camera position and the map type, which tests read
 * back here. The map counts as loaded once the calls that set it up have run. The camera-update
 * and marker-icon factories are set up with it: a camera update is a change of the camera
 * position, an icon the resource it is drawn from.
 */
@Implements(value = SupportMapFragment.class, isInAndroidSdk = false)
public class StandInMap {
    public final List<MarkerOptions> markers = new ArrayList<>();
    public CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
    public int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private GoogleMap map;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return new View(inflater.getContext());
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            CameraUpdateFactory.zza(delegate(ICameraUpdateFactoryDelegate.class, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "newLatLng":
                        return ObjectWrapper.wrap((UnaryOperator<CameraPosition>) from -> new CameraPosition((LatLng) args[0], from.zoom, from.tilt, from.bearing));
                    case "newLatLngZoom":
                        return ObjectWrapper.wrap((UnaryOperator<CameraPosition>) from -> new CameraPosition((LatLng) args[0], (float) args[1], from.tilt, from.bearing));
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }));
            BitmapDescriptorFactory.zza(delegate(zzi.class, (proxy, method, args) -> {
                if (!method.getName().equals("zzj")) { // fromResource(int)
                    throw new UnsupportedOperationException(method.getName());
                }
                return ObjectWrapper.wrap(args[0]);
            }));
            map = new GoogleMap(delegate(IGoogleMapDelegate.class, this::answer));
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    private Object answer(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "setMyLocationEnabled": // the drawn map's location dot: none here
                return null;
            case "getUiSettings": // the drawn map's buttons: none here
                return delegate(IUiSettingsDelegate.class, (ui, setting, value) -> {
                    if (!setting.getName().equals("setMyLocationButtonEnabled")) {
                        throw new UnsupportedOperationException(setting.getName());
                    }
                    return null;
                });
            case "moveCamera":
                camera = ObjectWrapper.<UnaryOperator<CameraPosition>>unwrap((IObjectWrapper) args[0]).apply(camera);
                return null;
            case "getCameraPosition":
                return camera;
            case "setMapType":
                mapType = (int) args[0];
                return null;
            case "clear":
                markers.clear();
                return null;
            case "addMarker":
                markers.add((MarkerOptions) args[0]);
                return null;
            case "setOnMapLoadedCallback":
                zzan loaded = (zzan) args[0];
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        loaded.zzb(); // onMapLoaded
                    } catch (RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                });
                return null;
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }

    /** The interface answered by the handler (each handler answers only the calls it names). */
    static <T> T delegate(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
