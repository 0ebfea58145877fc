package locations;

import app.oblenex.ResourceUpdateManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The update locations shown in home's update tab, shared with the update screens: the tab keeps
 * the last fetched list here, UpdateRequestActivity picks the location of its LOCATION_ID from it,
 * and TestUpdatedResourceActivity sets updateFinalized after a finalize so the tab reloads.
 */
public class UpdateLocations {

    public static List<ResourceUpdateManager.ResourceGroup> locations = new ArrayList<>();

    public static boolean updateFinalized = false;
}
