package fi.oblenex.bitwardskeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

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
        ListView list = home.findViewById(R.id.resourceListView);
        View row = rowOf(list, "Main entrance");
        row.findViewById(R.id.resource_wrapper).performClick();
        String granted = home.getString(R.string.access_granted);
        await(() -> lock.granted != null && visibleTexts(row).contains(granted));
        assertEquals(Boolean.TRUE, lock.granted);
        assertTrue(visibleTexts(row).contains(granted));
    }

    private static View rowOf(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        }
        return null;
    }
}
