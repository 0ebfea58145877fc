package fi.oblenex.bitwardskeyapp.installer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.securitas.securitasapp.R;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class InstallerFlowTest extends AppTest {

    /** Logs the installer in and taps the drawer's installation row on home; returns the request list. */
    static InstallationRequestActivity openFromDrawer() {
        InstallationRequestActivity.installationRequests = null;
        HomeActivity home = startLoggedIn("ivan.installer@hill.test", "Install#2024");
        return fromDrawer(home, R.string.install_resource, InstallationRequestActivity.class);
    }

    /** The drawer offers installation; the tabs list the seed's request by status; its details show. */
    @Test
    public void pendingTabListsTheSeedRequestAndItsDetailsShow() {
        InstallationRequestActivity list = openFromDrawer();
        ListView rows = list.findViewById(R.id.installation_request_list_view);
        await(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Storage room door", ((TextView) row.findViewById(R.id.installation_request_name)).getText().toString());

        row.findViewById(R.id.installation_request_info_layout).performClick();
        InstallationRequestDetailsActivity details = follow(list, InstallationRequestDetailsActivity.class);
        assertEquals("99887766554433AA", ((TextView) details.findViewById(R.id.installation_request_info_table_resource_id)).getText().toString());
        assertEquals("BLE-Cylinder", ((TextView) details.findViewById(R.id.installation_request_info_table_model_number)).getText().toString());

        ((BottomNavigationView) list.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.bottom_navigation_item_installed);
        assertNull(rows.getAdapter());
    }
}
