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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import fi.securitas.securitasapp.R;
import standin.StandInLock;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class ResourceScreensTest extends AppTest {

    private static View row(HomeActivity home, String name) {
        ListView list = home.findViewById(R.id.resourceListView);
        await(() -> list.getAdapter() != null && !list.getAdapter().isEmpty());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (visibleTexts(row).contains(name)) return row;
        }
        throw new AssertionError("no row " + name);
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
    public void aResourcesShortcutIsOfferedAndOpensThatResource() throws Exception {
        HomeActivity home = startLoggedIn();
        long t = SystemClock.uptimeMillis();
        row(home, "Main entrance").findViewById(R.id.resource_wrapper).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowDialog.getLatestDialog().findViewById(R.id.add_shortcut_button).performClick();
        Intent open = home.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        assertEquals("http://127.0.0.1:" + server.port() + "/key/open?mac=a1b2c3d4e5f6", open.getDataString());
        Robolectric.buildActivity(ShortcutActivity.class, open).setup();
        assertEquals(home.getString(R.string.opening_resource) + " 'Main entrance'...", ShadowToast.getTextOfLatestToast());
        StandInLock lock = StandInLock.fromSeed(Paths.get("stubs/server/seed.json"), "0A1B2C3D4E5F6071");
        lock.advertise(((BluetoothManager) home.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the scanner reports what it saw on its clock
        String granted = home.getString(R.string.access_granted);
        await(() -> granted.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Boolean.TRUE, lock.granted);
        assertEquals(granted, ShadowToast.getTextOfLatestToast());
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
