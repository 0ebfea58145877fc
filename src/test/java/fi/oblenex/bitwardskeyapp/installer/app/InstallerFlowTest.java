package fi.oblenex.bitwardskeyapp.installer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.LoginActivity;
import fi.securitas.securitasapp.R;
import testutil.AppTest;

@RunWith(RobolectricTestRunner.class)
public class InstallerFlowTest extends AppTest {

    /** Logs the installer in and taps the drawer's installation row on home; returns the request list. */
    static InstallationRequestActivity openFromDrawer() {
        InstallationRequestActivity.installationRequests = null;
        app.items.ResourceListAdapter.communicationOngoing = false; // a static an earlier opening may leave set
        LoginActivity login = follow(start(), LoginActivity.class);
        typeAndLogin(login, "ivan.installer@hill.test", "Install#2024");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        HomeActivity home = follow(login, HomeActivity.class);
        ListView nav = home.findViewById(R.id.navList);
        String label = home.getString(R.string.install_resource);
        await(() -> rowOf(nav, label) >= 0);
        View row = nav.getAdapter().getView(rowOf(nav, label), null, nav);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        return follow(home, InstallationRequestActivity.class);
    }

    private static int rowOf(ListView nav, String label) {
        for (int i = 0; i < nav.getAdapter().getCount(); i++) {
            if (label.equals(nav.getAdapter().getItem(i))) return i;
        }
        return -1;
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
