package fi.oblenex.bitwardskeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import fi.securitas.securitasapp.R;
import standin.StandInLock;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class ResourceScreensTest extends AppTest {

    private static View row(HomeActivity home, String name) {
        ListView list = home.findViewById(R.id.resourceListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (visibleTexts(row).contains(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static StandInLock lock() throws Exception {
        StandInLock lock = StandInLock.fromSeed(Paths.get("stubs/server/seed.json"), "0A1B2C3D4E5F6071");
        lock.advertise(((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        return lock;
    }

    @Test
    public void resourceInfoShowsDetailsAccessLogAndScheduleButton() {
        HomeActivity home = startLoggedIn();
        row(home, "Main entrance").findViewById(R.id.resource_info_layout).performClick();
        ResourceInfoActivity info = follow(home, ResourceInfoActivity.class);
        String shown = visibleTexts(info.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Main entrance") && shown.contains("Quay 1, Espoo") && shown.contains("Ground floor"));
        assertTrue(shown, shown.contains(info.getString(R.string.access_empty_list)));
        assertEquals(View.VISIBLE, info.findViewById(R.id.resource_schedule_floating_button).getVisibility());
    }

    @Test
    public void aResourcesShortcutOpensItThroughTheLock() throws Exception {
        HomeActivity home = startLoggedIn();
        long t = SystemClock.uptimeMillis();
        row(home, "Main entrance").findViewById(R.id.resource_wrapper).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowDialog.getLatestDialog().findViewById(R.id.add_shortcut_button).performClick();
        Intent open = home.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        StandInLock lock = lock(); // the user walks to the door and taps the shortcut
        Robolectric.buildActivity(ShortcutActivity.class, open).setup();
        for (int i = 0; i < 40 && lock.granted == null; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertEquals(Boolean.TRUE, lock.granted);
    }

    @Test
    public void aScannedQrTextIsOpenedAsItsUri() {
        ShortcutActivity scanner = AccountScreensTest.fromDrawer(startLoggedIn(), R.string.scan_qr_code, ShortcutActivity.class);
        Intent scan = shadowOf(scanner).getNextStartedActivityForResult().intent;
        String text = "http://127.0.0.1:" + server.port() + "/key/start";
        shadowOf(scanner).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        Intent opened = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(text, opened.getDataString());
    }
}
