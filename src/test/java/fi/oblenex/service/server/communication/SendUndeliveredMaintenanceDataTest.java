package fi.oblenex.service.server.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.securitas.securitasapp.R;
import standin.StandInLock;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class SendUndeliveredMaintenanceDataTest extends AppTest {

    @Test
    public void lockLogKeptOfflineReachesTheServerWhenTheNetworkReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HomeActivity home = startLoggedIn();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // offline, the lock opens and hands its logs; it takes the black list and the pins
        StandInLock lock = StandInLock.fromSeed(Paths.get("stubs/server/seed.json"), "0A1B2C3D4E5F6071");
        lock.advertise(app.getSystemService(BluetoothManager.class).getAdapter());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        resourceRow(home, "Main entrance").findViewById(R.id.resource_wrapper).performClick();
        await(() -> lock.isDone() && lock.granted != null);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // the log's send, 3 s on, fails offline
        Thread.sleep(1000);
        JsonObject held = resource();
        assertFalse(held.toString(), held.has("logs") || held.has("deliveredBlackListVersion") || !held.has("maintenance"));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the resends wait a second on their handler
        await(() -> resource().has("logs") && resource().has("deliveredBlackListVersion") && !resource().has("maintenance"));
        Thread.sleep(2000); // a second send would come as soon
        JsonObject r = resource();
        JsonArray logs = r.getAsJsonArray("logs");
        assertEquals(r.toString(), 1, logs.size());
        assertEquals("[\"AQIDBA==\",\"BQYHCA==\"]", logs.get(0).getAsJsonObject().get("logs").toString());
        assertEquals("3", r.get("deliveredBlackListVersion").getAsString());
        assertFalse(r.has("maintenance"));
    }

    /** The lock's resource (Main entrance) as the server now holds it. */
    private static JsonObject resource() {
        return server.state().getAsJsonArray("resources").get(0).getAsJsonObject();
    }
}
