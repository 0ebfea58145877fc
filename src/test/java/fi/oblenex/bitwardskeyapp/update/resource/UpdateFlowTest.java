package fi.oblenex.bitwardskeyapp.update.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.securitas.securitasapp.R;
import locations.UpdateLocations;
import standin.StandInLock;
import testutil.AppTest;
import update.UpdateResourceLocationFragment;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest extends AppTest {

    /** The admin opens the update tab and the seed location; returns its pending updates' list. */
    private UpdateRequestActivity openList() {
        org.robolectric.util.ReflectionHelpers.setStaticField(app.oblenex.ResourceUpdateManager.class, "instance", null);
        UpdateRequestActivity.updateRequests = null;
        HomeActivity home = startLoggedIn("ada.admin@harbour.test", "Admin#2024");
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation_for_home_view)).setSelectedItemId(R.id.bottom_navigation_item_update_resource);
        await(() -> UpdateLocations.locations != null && !UpdateLocations.locations.isEmpty());
        assertEquals(1, UpdateLocations.locations.get(0).getPendingUpdates());

        ListView locations = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof UpdateResourceLocationFragment) {
                locations = (ListView) f.getView();
            }
        }
        locations.performItemClick(null, 0, 0);
        UpdateRequestActivity list = follow(home, UpdateRequestActivity.class);
        ListView rows = list.findViewById(R.id.update_request_list_view);
        await(() -> rows.getAdapter() != null);
        return list;
    }

    @Test
    public void locationListsItsPendingUpdateWithDetailsAndLinks() {
        UpdateRequestActivity list = openList();
        ListView rows = list.findViewById(R.id.update_request_list_view);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Front door", ((TextView) row.findViewById(R.id.update_request_name)).getText().toString());

        row.findViewById(R.id.update_request_info_layout).performClick();
        UpdateRequestDetailsActivity details = follow(list, UpdateRequestDetailsActivity.class);
        assertEquals("0A1B2C3D4E5F6071", ((TextView) details.findViewById(R.id.update_request_info_table_resource_id)).getText().toString());
        String serial = server.state().getAsJsonArray("updateTickets").get(0).getAsJsonObject().get("serialNumber").getAsString();
        assertEquals(serial, ((TextView) details.findViewById(R.id.update_request_info_table_serial_number)).getText().toString());
        RecyclerView links = details.findViewById(R.id.resource_update_list_recycle_view);
        links.measure(0, 0);
        links.layout(0, 0, 1000, 1000);
        assertEquals("OPERATION_MODE", ((TextView) links.getChildAt(0).findViewById(R.id.resource_link_type)).getText().toString());
        assertEquals("OFFICE", ((TextView) links.getChildAt(0).findViewById(R.id.resource_link_to)).getText().toString());
    }

    /** Taps the location's pending update and updates it over BLE next to the lock. */
    private PerformBLEUpdateActivity updateOverBle(UpdateRequestActivity list, StandInLock lock) {
        PerformBLEUpdateActivity.updateInProgress = false;
        status.UpdateStatus.resourcesUpdated = false;
        ListView rows = list.findViewById(R.id.update_request_list_view);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.update_request_list_item).performClick();
        PerformBLEUpdateActivity update = follow(list, PerformBLEUpdateActivity.class);
        lock.advertise(((BluetoothManager) update.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        update.findViewById(R.id.ble_update_resource_button).performClick();
        await(() -> { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); return !PerformBLEUpdateActivity.updateInProgress && lock.isDone(); });
        return update;
    }

    /** Updating over BLE writes each configuration part to the lock and reports the result to the server. */
    @Test
    public void updatingOverBleAppliesEachPartAndReports() throws Exception {
        StandInLock lock = StandInLock.fromSeed(java.nio.file.Paths.get("stubs/server/seed.json"), "0A1B2C3D4E5F6071");
        PerformBLEUpdateActivity update = updateOverBle(openList(), lock);
        assertTrue(status.UpdateStatus.resourcesUpdated && update.findViewById(R.id.ble_update_back_button).isEnabled());
        // set time (53), DESFire (54), resource (56) and BLE (57) configuration, each as the server gave it
        assertEquals("[4, 53, 13, 14, 15, 4, 54, 10, 11, 12, 7, 56, 1, 2, 3, 4, 5, 6, 4, 57, 7, 8, 9]", java.util.Arrays.toString(lock.written.toByteArray()));
        assertEquals("COMPLETE", server.state().getAsJsonArray("updateTickets").get(0).getAsJsonObject().get("status").getAsString());
    }

    /** After the update the ticket lists as TESTING; testing opens the lock; finalizing takes it off the list. */
    @Test
    public void testingOpensTheUpdatedLockAndFinalizingRemovesIt() throws Exception {
        StandInLock lock = StandInLock.fromSeed(java.nio.file.Paths.get("stubs/server/seed.json"), "0A1B2C3D4E5F6071");
        UpdateRequestActivity list = openList();
        PerformBLEUpdateActivity update = updateOverBle(list, lock);
        // the update screen reloads the list once the update is done
        await(() -> !UpdateRequestActivity.pendingItems.isEmpty() && "TESTING".equals(UpdateRequestActivity.pendingItems.get(0).getTitle()));
        assertEquals("TESTING", UpdateRequestActivity.pendingItems.get(0).getTitle());
        update.findViewById(R.id.ble_update_back_button).performClick();
        assertEquals(UpdateRequestActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        list.onResume(); // the back button brings the list back (CLEAR_TOP)
        ShadowLooper.idleMainLooper();
        ListView rows = list.findViewById(R.id.update_request_list_view);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.updated_resource_list_item).performClick();
        TestUpdatedResourceActivity test = follow(list, TestUpdatedResourceActivity.class);
        lock.advertise(((BluetoothManager) test.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        test.findViewById(R.id.test_updated_resource_button).performClick();
        TextView status = test.findViewById(R.id.test_resource_opening_status);
        await(() -> !status.getText().toString().equals(test.getString(R.string.opening)));
        assertEquals(test.getString(R.string.access_granted), status.getText().toString());
        assertTrue(lock.granted);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // the screen lets the lock go after 4 s
        test.onClickFinalizeUpdateAlert(null);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(test).peekNextStartedActivity() != null);
        assertEquals(UpdateRequestActivity.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
        list.onResume();
        await(() -> UpdateRequestActivity.pendingItems.isEmpty());
        assertEquals(null, rows.getAdapter());
        assertEquals("COMPLETE", server.state().getAsJsonArray("updateTickets").get(0).getAsJsonObject().get("status").getAsString());
    }

    /** A ticket the server no longer knows (finished from elsewhere after the list loaded): the update shows the app's error. */
    @Test
    public void anUnknownTicketShowsTheAppsError() throws Exception {
        StandInLock lock = StandInLock.fromSeed(java.nio.file.Paths.get("stubs/server/seed.json"), "0A1B2C3D4E5F6071");
        UpdateRequestActivity list = openList();
        app.logic.MainLogic.setResourceUpdateStatus(UpdateRequestActivity.updateRequests.get(0).getTicketId(), "COMPLETE");
        PerformBLEUpdateActivity update = updateOverBle(list, lock);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the part row updates 500 ms after the report
        TextView text = update.findViewById(R.id.ble_update_progress_overall_status);
        assertEquals(update.getString(R.string.server_communication) + " " + update.getString(R.string.failed) + " 1 " + update.getString(R.string.of) + " 1", text.getText().toString());
        assertTrue(!status.UpdateStatus.resourcesUpdated && update.findViewById(R.id.ble_update_resource_button).isEnabled());
        assertEquals("[]", java.util.Arrays.toString(lock.written.toByteArray()));
    }
}
