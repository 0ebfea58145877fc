package fi.oblenex.bitwardskeyapp.installer.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fi.securitas.securitasapp.R;
import testutil.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class InstallerFlowTest {

    /** The tabs list the seed's requests by status; a request's details show from its row. */
    @Test
    public void pendingTabListsTheSeedRequestAndItsDetailsShow() throws Exception {
        StandInApp.login("ivan.installer@hill.test", "Install#2024");
        InstallationRequestActivity list = Robolectric.buildActivity(InstallationRequestActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.installation_request_list_view);
        StandInApp.waitFor(() -> rows.getAdapter() != null);

        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Storage room door", ((TextView) row.findViewById(R.id.installation_request_name)).getText().toString());
        row.findViewById(R.id.installation_request_info_layout).performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        InstallationRequestDetailsActivity shown = Robolectric.buildActivity(InstallationRequestDetailsActivity.class, details).setup().get();
        assertEquals("99887766554433AA", ((TextView) shown.findViewById(R.id.installation_request_info_table_resource_id)).getText().toString());
        assertEquals("BLE-Cylinder", ((TextView) shown.findViewById(R.id.installation_request_info_table_model_number)).getText().toString());

        ((BottomNavigationView) list.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.bottom_navigation_item_installed);
        assertEquals(null, rows.getAdapter());
    }
}
