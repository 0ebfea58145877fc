package update;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.oblenex.ResourceUpdateManager;

import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.update.resource.UpdateRequestActivity;

import java.util.ArrayList;
import java.util.List;

import locations.UpdateLocations;

/**
 * First screen of home's update tab: the locations that have resources to update. Tapping one
 * opens UpdateRequestActivity for that location.
 */
public class UpdateResourceLocationFragment extends Fragment {

    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(), UpdateRequestActivity.class);
            intent.putExtra("LOCATION_ID", UpdateLocations.locations.get(position).getLocationId());
            startActivity(intent);
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A finished update changes the counts, so the list is fetched again after one.
        ResourceUpdateManager.getInstance(HomeActivity.apiClient).updateLocations(UpdateLocations.updateFinalized, this::onLocationsLoaded);
    }

    private void onLocationsLoaded(ResourceUpdateManager.ResultCode resultCode, List<ResourceUpdateManager.ResourceGroup> groups) {
        if (resultCode.getCode() != 1 || groups == null || adapter == null) {
            return;
        }
        UpdateLocations.locations = new ArrayList<>(groups);
        UpdateLocations.updateFinalized = false;
        adapter.clear();
        for (ResourceUpdateManager.ResourceGroup group : groups) {
            adapter.add(group.getStreet());
        }
    }
}
