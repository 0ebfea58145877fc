package fi.oblenex.bitwardskeyapp.update.resource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.oblenex.ResourceUpdateManager;
import fi.securitas.securitasapp.R;
import locations.UpdateLocations;
import testutil.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {

    /** A location's pending update lists; its details and links show from the row. */
    @Test
    public void locationListsItsPendingUpdateWithDetailsAndLinks() throws Exception {
        ResourceUpdateManager manager = ResourceUpdateManager.getInstance(StandInApp.login("ada.admin@harbour.test", "Admin#2024"));
        UpdateLocations.locations = null;
        manager.updateLocations(true, (code, groups) -> UpdateLocations.locations = groups);
        StandInApp.waitFor(() -> UpdateLocations.locations != null);
        assertEquals(1, UpdateLocations.locations.get(0).getSize());

        Intent open = new Intent().putExtra("LOCATION_ID", 100);
        UpdateRequestActivity list = Robolectric.buildActivity(UpdateRequestActivity.class, open).setup().get();
        ListView rows = list.findViewById(R.id.update_request_list_view);
        StandInApp.waitFor(() -> rows.getAdapter() != null);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Front door", ((TextView) row.findViewById(R.id.update_request_name)).getText().toString());

        row.findViewById(R.id.update_request_info_layout).performClick();
        UpdateRequestDetailsActivity details = Robolectric.buildActivity(UpdateRequestDetailsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("0A1B2C3D4E5F6071", ((TextView) details.findViewById(R.id.update_request_info_table_resource_id)).getText().toString());
        RecyclerView links = details.findViewById(R.id.resource_update_list_recycle_view);
        links.measure(0, 0);
        links.layout(0, 0, 1000, 1000);
        assertEquals("OPERATION_MODE", ((TextView) links.getChildAt(0).findViewById(R.id.resource_link_type)).getText().toString());
        assertEquals("OFFICE", ((TextView) links.getChildAt(0).findViewById(R.id.resource_link_to)).getText().toString());
    }
}
