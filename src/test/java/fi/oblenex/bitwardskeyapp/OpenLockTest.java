package fi.oblenex.bitwardskeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.ble.util.Preferences;
import fi.securitas.securitasapp.R;
import standin.StandInLock;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class OpenLockTest extends AppTest {

    @Test
    public void tappingAResourceOpensTheLock() throws Exception {
        HomeActivity home = startLoggedIn();
        StandInLock lock = StandInLock.fromSeed(Paths.get("stubs/server/seed.json"), "0A1B2C3D4E5F6071");
        lock.advertise(((BluetoothManager) home.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        View row = resourceRow(home, "Main entrance");
        String tapped = time();
        row.findViewById(R.id.resource_wrapper).performClick();
        String granted = home.getString(R.string.access_granted);
        await(() -> lock.granted != null && visibleTexts(row).contains(granted));
        assertEquals(Boolean.TRUE, lock.granted);
        assertTrue(visibleTexts(row).contains(granted));
        // the logs the lock handed reach the server once, with the opening's status (sent 3 s on)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> server.state().getAsJsonArray("resources").get(0).getAsJsonObject().has("logs"));
        JsonArray logs = server.state().getAsJsonArray("resources").get(0).getAsJsonObject().getAsJsonArray("logs");
        assertEquals(logs.toString(), 1, logs.size());
        assertEquals("GRANTED_01", logs.get(0).getAsJsonObject().get("status").getAsString());
        // the lock, keyed anew, refuses the user's token
        StandInLock rekeyed = new StandInLock(lock.mac, new byte[] {10, 27, 44, 61, 78, 95, 96, 113}, new byte[] {0, 17, 34, 51}, new byte[] {1});
        rekeyed.advertise(((BluetoothManager) home.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        String again = time();
        row.findViewById(R.id.resource_wrapper).performClick();
        String denied = home.getString(R.string.access_denied);
        await(() -> rekeyed.granted != null && visibleTexts(row).contains(denied));
        // both openings are listed in the resource's access log, with their time and outcome
        row.findViewById(R.id.resource_info_layout).performClick();
        ResourceInfoActivity info = follow(home, ResourceInfoActivity.class);
        String log = listTexts(info.findViewById(R.id.resourceInfoListView));
        assertTrue(log, log.contains(tapped + "\n" + granted) || log.contains(again + "\n" + granted));
        assertTrue(log, log.contains(again + "\n" + denied) || log.contains(time() + "\n" + denied));
    }

    /** The time of day as the access log shows it. */
    private static String time() {
        return OblenexUtil.timeFormat.format(new Date()).toUpperCase();
    }

    @Test
    public void aTapGestureOpensTheNearestLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(motion);
        Preferences.getInstance(app).setBoolean("detect.taps", true);
        startLoggedIn();
        leaveApp(); // taps open locks while the app is away (home's own scan refuses a tap's scan)
        Intent gestures = shadowOf(app).getAllStartedServices().stream().filter(i -> i.getComponent().getClassName().equals(GestureService.class.getName())).findFirst().get();
        Robolectric.buildService(GestureService.class, gestures).create().startCommand(0, 1);
        for (long gap : new long[] {0, 700, 300}) { // knocks on the phone, on the real clock: the last gap half the one before
            Thread.sleep(gap);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(motion).setValues(new float[] {0, 0, 3}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(motion).setValues(new float[] {0, 0, 0}).build());
        }
        StandInLock near = StandInLock.fromSeed(Paths.get("stubs/server/seed.json"), "0A1B2C3D4E5F6071");
        StandInLock far = StandInLock.fromSeed(Paths.get("stubs/server/seed.json"), "1122334455667788");
        far.rssi = -80;
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        await(() -> { // the tap reaches the app 200 ms later; the locks keep advertising to its scan
            far.advertise(adapter);
            near.advertise(adapter);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return near.granted != null;
        });
        assertEquals(Boolean.TRUE, near.granted);
        assertNull(far.granted);
    }
}
