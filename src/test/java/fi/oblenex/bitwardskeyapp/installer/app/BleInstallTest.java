package fi.oblenex.bitwardskeyapp.installer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.acra.dialog.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.service.resource.communication.NFCService;
import fi.securitas.securitasapp.R;
import standin.StandInLock;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class BleInstallTest extends AppTest {

    /**
     * Logs the installer in, opens the request list from the drawer and taps the pending request:
     * the screen that scans for its lock opens. The lock is of the request's model and is to open
     * with the installed test token.
     */
    private SelectResourceToInstallActivity select() {
        PerformBLEInstallationActivity.installationOngoing = false;
        SelectResourceToInstallActivity.selectedRequest = null;
        lock.name = "BLE-Cylinder";
        lock.testToken = Base64.getDecoder().decode("ICEiIyQ=");
        list = InstallerFlowTest.openFromDrawer();
        rows = list.findViewById(R.id.installation_request_list_view);
        await(() -> rows.getAdapter() != null);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.installation_request_list_item).performClick();
        return follow(list, SelectResourceToInstallActivity.class);
    }

    /** Taps the button that shows the text. */
    private static void tap(Activity screen, int text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The locks advertise until the scan screen lists what it found. */
    private static ListView scan(SelectResourceToInstallActivity select, StandInLock... locks) {
        ListView found = select.findViewById(R.id.select_resource_list_view);
        await(() -> {
            for (StandInLock lock : locks) {
                lock.advertise(((BluetoothManager) select.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
            }
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the scan reports what it saw every 500 ms
            return found.getAdapter() != null;
        });
        return found;
    }

    /** Selects the scanned lock for the pending request and taps install over BLE next to it. */
    private PerformBLEInstallationActivity install(StandInLock lock) {
        SelectResourceToInstallActivity select = select();
        ListView found = scan(select, lock);
        found.getAdapter().getView(0, null, found).findViewById(R.id.uninstalled_resource_list_item).performClick();
        PerformBLEInstallationActivity install = follow(select, PerformBLEInstallationActivity.class);
        lock.advertise(((BluetoothManager) install.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        install.findViewById(R.id.ble_install_resource_button).performClick();
        await(() -> lock.isDone() && !PerformBLEInstallationActivity.installationOngoing);
        return install;
    }

    private InstallationRequestActivity list;
    private ListView rows;
    private final StandInLock lock = new StandInLock("D1:B2:C3:D4:E5:FA", new byte[] {(byte) 0x99, (byte) 0x88, 0x77, 0x66, 0x55, 0x44, 0x33, (byte) 0xAA}, new byte[] {0, 0x77, 0x66, 0x55}, null);

    /** Installing the pending request over BLE writes each step to the lock and reports success; the request leaves the pending tab. */
    @Test
    public void installingOverBleRunsEachStepAndReportsSuccess() {
        PerformBLEInstallationActivity install = install(lock);
        TextView status = install.findViewById(R.id.ble_installation_progress_overall_status);
        assertEquals(install.getString(R.string.installation_successful), status.getText().toString());
        assertTrue(lock.granted);
        assertStepsDeliveredAndRequestInstalled(install, R.id.ble_key_update_progress, R.id.ble_set_time_progress, R.id.ble_config_progress, R.id.ble_resource_config_progress);
    }

    /** Tapping the pending request scans: of the locks around, the one of the request's model is listed. */
    @Test
    public void scanningFindsTheLockOfThePendingRequest() {
        SelectResourceToInstallActivity select = select();
        StandInLock other = new StandInLock("D1:B2:C3:D4:E5:FB", new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, null, null);
        ListView found = scan(select, other, lock);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals(lock.mac, ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.uninstalled_resource_mac_address)).getText().toString());
        assertEquals("Storage room door", ((TextView) select.findViewById(R.id.select_resource_to_install_request_name)).getText().toString());
    }

    /** Installing the pending request over NFC: the lock reads the app as a card and takes each step; success is reported. */
    @Test
    public void installingOverNfcRunsEachStepAndReportsSuccess() {
        SelectResourceToInstallActivity select = select();
        tap(select, R.string.install_over_nfc);
        PerformNFCInstallationActivity install = follow(select, PerformNFCInstallationActivity.class);
        install.findViewById(R.id.nfc_install_resource_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        lock.tap(Robolectric.setupService(NFCService.class).onBind(new Intent()));
        await(() -> lock.isDone() && !PerformNFCInstallationActivity.installationInProgress);
        TextView status = install.findViewById(R.id.nfc_installation_progress_overall_status);
        assertTrue(status.getText().toString().startsWith(install.getString(R.string.installation_successful)));
        assertTrue(lock.granted);
        assertStepsDeliveredAndRequestInstalled(install, R.id.nfc_key_update_progress, R.id.nfc_set_time_progress, R.id.nfc_ble_config_progress, R.id.nfc_resource_config_progress);
    }

    /** Testing the installed lock opens it with the test token; finalizing ends the installation and returns to the list. */
    @Test
    public void testingOpensTheInstalledLockAndFinalizingCompletesIt() {
        PerformBLEInstallationActivity install = install(lock);
        install.findViewById(R.id.ble_test_installed_resource_button).performClick();
        TestInstalledResourceActivity test = follow(install, TestInstalledResourceActivity.class);
        assertEquals("Storage room door", ((TextView) test.findViewById(R.id.test_installation_request_name)).getText().toString());
        lock.advertise(((BluetoothManager) test.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        test.findViewById(R.id.test_installed_resource_button).performClick();
        TextView status = test.findViewById(R.id.test_resource_opening_status);
        await(() -> !status.getText().toString().equals(test.getString(R.string.opening)));
        assertEquals(test.getString(R.string.access_granted), status.getText().toString());
        ((BottomNavigationView) list.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.bottom_navigation_item_installed);
        list.onResume();
        await(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount()); // the installed tab holds it until finalized
        tap(test, R.string.complete_installation);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(test).peekNextStartedActivity() != null);
        assertEquals(InstallationRequestActivity.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
        assertTrue(test.isFinishing());
        list.onResume();
        await(() -> InstallationRequestActivity.installationRequests.isEmpty());
        assertTrue(InstallationRequestActivity.installationRequests.isEmpty());
        assertNull(rows.getAdapter());
    }

    /** A lock that refuses the BLE configuration: the screen shows the app's error, nothing completes, and the error report reaches the server. */
    @Test
    public void aRefusedStepShowsTheAppsError() {
        lock.refuse = 57;
        PerformBLEInstallationActivity install = install(lock);
        TextView status = install.findViewById(R.id.ble_installation_progress_overall_status);
        assertEquals(install.getString(R.string.installation_failed), status.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(install.getString(R.string.failed), ((TextView) install.findViewById(R.id.ble_config_progress)).getText().toString());
        assertEquals("ACCEPTED", server.state().getAsJsonArray("installationRequests").get(0).getAsJsonObject().get("installationStatus").getAsString());
        ((BottomNavigationView) list.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.bottom_navigation_item_incomplete);
        list.findViewById(R.id.refresh_installation_req_list_button).performClick();
        await(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount()); // the incomplete tab lists it
        // the app asks before sending its error report (ACRA's dialog); sending is a scheduled job
        follow(install, CrashReportDialog.class);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runSendJob(install);
        JsonObject report = server.state().getAsJsonArray("errorReports").get(0).getAsJsonObject().getAsJsonObject("CUSTOM_DATA");
        assertEquals("Installation failed: reason=33 (" + OblenexUtil.getErrorMessage(33) + ")", report.get("OBLENEX_MESSAGE").getAsString());
        assertEquals("install", report.get("OBLENEX_ERROR_CLASS").getAsString());
        assertEquals("ivan.installer@hill.test", report.get("OBLENEX_USER").getAsString());
    }

    /** Each step row reads Delivered, the server has the request as INSTALLED and it leaves the pending tab. */
    private void assertStepsDeliveredAndRequestInstalled(Activity install, int... stepRows) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the rows update 500 ms after each step
        for (int row : stepRows) {
            assertEquals(install.getString(R.string.delivered), ((TextView) install.findViewById(row)).getText().toString());
        }
        assertEquals("INSTALLED", server.state().getAsJsonArray("installationRequests").get(0).getAsJsonObject().get("installationStatus").getAsString());
        list.onResume();
        await(() -> rows.getAdapter() == null || rows.getAdapter().getCount() == 0);
        assertTrue(rows.getAdapter() == null || rows.getAdapter().getCount() == 0);
    }
}
