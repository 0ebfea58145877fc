package fi.oblenex.bitwardskeyapp.installer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.acra.dialog.CrashReportDialog;
import org.acra.sender.JobSenderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Base64;
import java.util.concurrent.TimeUnit;

import fi.oblenex.bitwardskeyapp.LoginActivity;
import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.service.resource.communication.NFCService;
import fi.securitas.securitasapp.R;
import standin.StandInLock;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class BleInstallTest extends AppTest {

    /** Logs the installer in and lists the requests; the lock is to open with the installed test token. */
    private void openList() {
        InstallationRequestActivity.installationRequests = null;
        PerformBLEInstallationActivity.installationOngoing = false;
        app.items.ResourceListAdapter.communicationOngoing = false;
        LoginActivity login = follow(start(), LoginActivity.class);
        typeAndLogin(login, "ivan.installer@hill.test", "Install#2024");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        follow(login, fi.oblenex.bitwardskeyapp.HomeActivity.class);
        list = Robolectric.buildActivity(InstallationRequestActivity.class).setup().get();
        rows = list.findViewById(R.id.installation_request_list_view);
        await(() -> rows.getAdapter() != null);
        SelectResourceToInstallActivity.selectedRequest = InstallationRequestActivity.installationRequests.get(0);
        lock.testToken = Base64.getDecoder().decode("ICEiIyQ=");
    }

    /** Taps install over BLE on the pending request next to the lock. */
    private PerformBLEInstallationActivity install(StandInLock lock) {
        openList();
        Intent intent = new Intent().putExtra("INSTALLATION_STATUS", "PENDING").putExtra("RESOURCE_MAC_ADDRESS", lock.mac);
        return install(Robolectric.buildActivity(PerformBLEInstallationActivity.class, intent).setup().get());
    }

    /** Taps install over BLE on the screen, next to the lock; waits for the end. */
    private PerformBLEInstallationActivity install(PerformBLEInstallationActivity install) {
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

    /** Tapping the pending request scans: the stand-in lock of the request's model is listed, and tapping it installs it. */
    @Test
    public void scanningFindsTheLockOfThePendingRequest() {
        openList();
        SelectResourceToInstallActivity.selectedRequest = null;
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.installation_request_list_item).performClick();
        SelectResourceToInstallActivity select = follow(list, SelectResourceToInstallActivity.class);
        lock.name = "BLE-Cylinder";
        ListView found = select.findViewById(R.id.select_resource_list_view);
        await(() -> {
            lock.advertise(((BluetoothManager) select.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the scan reports what it saw every 500 ms
            return found.getAdapter() != null;
        });
        assertEquals(1, found.getAdapter().getCount());
        found.getAdapter().getView(0, null, found).findViewById(R.id.uninstalled_resource_list_item).performClick();
        PerformBLEInstallationActivity install = install(follow(select, PerformBLEInstallationActivity.class));
        assertEquals(install.getString(R.string.installation_successful), ((TextView) install.findViewById(R.id.ble_installation_progress_overall_status)).getText().toString());
    }

    /** Installing the pending request over NFC: the lock reads the app as a card and takes each step; success is reported. */
    @Test
    public void installingOverNfcRunsEachStepAndReportsSuccess() {
        openList();
        Intent intent = new Intent().putExtra("INSTALLATION_STATUS", "PENDING")
                .putExtra("RESOURCE_ID", OblenexUtil.encodeToBase64(SelectResourceToInstallActivity.selectedRequest.getResourceId()));
        PerformNFCInstallationActivity install = Robolectric.buildActivity(PerformNFCInstallationActivity.class, intent).setup().get();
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
        test.onClickFinalizeInstallationAlert(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(test).peekNextStartedActivity() != null);
        assertEquals(InstallationRequestActivity.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
        assertTrue(test.isFinishing());
        list.onResume();
        await(() -> InstallationRequestActivity.installationRequests.isEmpty());
        assertTrue(InstallationRequestActivity.installationRequests.isEmpty());
        assertNull(rows.getAdapter());
    }

    /** A lock that refuses the BLE configuration: the screen shows the app's error and the step failed; nothing completes. */
    @Test
    public void aRefusedStepShowsTheAppsError() {
        lock.refuse = 57;
        PerformBLEInstallationActivity install = install(lock);
        TextView status = install.findViewById(R.id.ble_installation_progress_overall_status);
        assertEquals(install.getString(R.string.installation_failed), status.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(install.getString(R.string.failed), ((TextView) install.findViewById(R.id.ble_config_progress)).getText().toString());
        assertEquals("ACCEPTED", server.state().getAsJsonArray("installationRequests").get(0).getAsJsonObject().get("installationStatus").getAsString());
        // the app asks before sending its error report (ACRA's dialog); sending is a scheduled job
        follow(install, CrashReportDialog.class);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runSendJob(install);
        JsonObject report = server.state().getAsJsonArray("errorReports").get(0).getAsJsonObject().getAsJsonObject("CUSTOM_DATA");
        assertEquals("Installation failed: reason=33 (" + OblenexUtil.getErrorMessage(33) + ")", report.get("OBLENEX_MESSAGE").getAsString());
        assertEquals("install", report.get("OBLENEX_ERROR_CLASS").getAsString());
    }

    /** Runs ACRA's pending send job as the system does: binds its JobSenderService and starts the job. */
    private static void runSendJob(Context context) {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        await(() -> !jobs.getAllPendingJobs().isEmpty());
        JobInfo job = jobs.getAllPendingJobs().get(0);
        JobSenderService sender = Robolectric.setupService(JobSenderService.class);
        sender.onBind(new Intent());
        sender.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        await(() -> server.state().getAsJsonArray("errorReports").size() > 0);
    }

    /** Each step row reads Delivered, the server has the request as INSTALLED and it leaves the pending tab. */
    private void assertStepsDeliveredAndRequestInstalled(android.app.Activity install, int... stepRows) {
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
