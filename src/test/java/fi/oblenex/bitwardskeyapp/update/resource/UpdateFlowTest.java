package fi.oblenex.bitwardskeyapp.update.resource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.LoginActivity;
import fi.securitas.securitasapp.R;
import locations.UpdateLocations;
import testutil.AppTest;
import update.UpdateResourceLocationFragment;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest extends AppTest {

    /** The update tab lists the seed's location; its pending update lists; details and links show. */
    @Test
    public void locationListsItsPendingUpdateWithDetailsAndLinks() {
        LoginActivity login = follow(start(), LoginActivity.class);
        typeAndLogin(login, "ada.admin@harbour.test", "Admin#2024");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        HomeActivity home = follow(login, HomeActivity.class);
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation_for_home_view)).setSelectedItemId(R.id.bottom_navigation_item_update_resource);
        await(() -> UpdateLocations.locations != null && !UpdateLocations.locations.isEmpty());
        assertEquals(1, UpdateLocations.locations.get(0).getSize());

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
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Front door", ((TextView) row.findViewById(R.id.update_request_name)).getText().toString());

        row.findViewById(R.id.update_request_info_layout).performClick();
        UpdateRequestDetailsActivity details = follow(list, UpdateRequestDetailsActivity.class);
        assertEquals("0A1B2C3D4E5F6071", ((TextView) details.findViewById(R.id.update_request_info_table_resource_id)).getText().toString());
        RecyclerView links = details.findViewById(R.id.resource_update_list_recycle_view);
        links.measure(0, 0);
        links.layout(0, 0, 1000, 1000);
        assertEquals("OPERATION_MODE", ((TextView) links.getChildAt(0).findViewById(R.id.resource_link_type)).getText().toString());
        assertEquals("OFFICE", ((TextView) links.getChildAt(0).findViewById(R.id.resource_link_to)).getText().toString());
    }
}
