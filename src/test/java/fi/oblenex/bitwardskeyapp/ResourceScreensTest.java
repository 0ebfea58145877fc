package fi.oblenex.bitwardskeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import fi.securitas.securitasapp.R;
import standin.StandInLock;
import standin.StandInTag;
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
        leaveApp(); // the shortcut is tapped on the launcher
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
    public void anNfcTagIsWrittenAndReadBack() throws Exception {
        ShadowPackageManager phone = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        phone.setSystemFeature(PackageManager.FEATURE_NFC, true); // a phone with NFC and card emulation
        phone.setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        HomeActivity home = startLoggedIn("ada.admin@harbour.test", "Admin#2024");
        row(home, "Main entrance").findViewById(R.id.resource_info_layout).performClick();
        ResourceInfoActivity info = follow(home, ResourceInfoActivity.class);
        info.findViewById(R.id.write_nfc_tag).performClick();
        ActivityController<ShortcutActivity> writer = Robolectric.buildActivity(ShortcutActivity.class, shadowOf(info).getNextStartedActivity()).setup();
        StandInTag tag = new StandInTag();
        // the foreground dispatch the writer asked for hands it the tag (Ndef matches its tech list)
        shadowOf(NfcAdapter.getDefaultAdapter(writer.get())).getIntent().send(info, 0, tag.discovered(NfcAdapter.ACTION_TECH_DISCOVERED));
        writer.newIntent(shadowOf(info.getApplication()).getNextStartedActivity());
        String wrote = home.getString(R.string.wrote_tag);
        await(() -> wrote.equals(ShadowToast.getTextOfLatestToast()));
        Uri written = tag.message.getRecords()[0].toUri();
        assertEquals("http://127.0.0.1:" + server.port() + "/key/open?mac=a1b2c3d4e5f6", written.toString());
        // read back: Android hands the tag with its URI to the app
        Robolectric.buildActivity(ShortcutActivity.class, tag.discovered(NfcAdapter.ACTION_NDEF_DISCOVERED).setData(written)).setup();
        String opening = home.getString(R.string.opening_resource) + " 'Main entrance'...";
        await(() -> { // the tag's URI is handled 50 ms after reading
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return opening.equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(opening, ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // its scan times out (no lock is in range here)
    }

    @Test
    public void aScannedQrTextIsOpenedAsItsUri() {
        ShortcutActivity scanner = fromDrawer(startLoggedIn(), R.string.scan_qr_code, ShortcutActivity.class);
        Intent scan = shadowOf(scanner).getNextStartedActivityForResult().intent;
        String text = "http://127.0.0.1:" + server.port() + "/key/start";
        shadowOf(scanner).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        Intent opened = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(text, opened.getDataString());
    }
}
