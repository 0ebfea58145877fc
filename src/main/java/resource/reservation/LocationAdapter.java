/*
 * Shows each reservation location as a card with its name, address and free-resource count, and
 * opens the floor-and-category screen for a location when its card is tapped. The tap passes the
 * location's id under the key locationId, which FilterResourceFragment reads through
 * requireArguments. It then replaces the shared container while keeping this list on the back
 * stack.
 */
package resource.reservation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.oblenex.ReservationService;

import fi.securitas.securitasapp.R;

import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {

    private Context context;
    /**
     * Stored as given rather than copied, so getItemCount and each bind read whatever the list
     * holds at that moment.
     */
    private List<ReservationService.ReservationLocation> locations;
    private View anchorView;
    private FragmentManager fragmentManager;

    public LocationAdapter(Context context, List<ReservationService.ReservationLocation> locations, View anchorView, FragmentManager fragmentManager) {
        this.context = context;
        this.locations = locations;
        this.anchorView = anchorView;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, final int position) {
        if (locations != null) {
            // The name is set only when it is non-empty and not the literal text null; otherwise
            // the name view is left as it is.
            if (!locations.get(position).getLocationName().isEmpty() && !locations.get(position).getLocationName().equals("null")) {
                holder.nameText.setText(locations.get(position).getLocationName());
            }
        }
        if (locations != null) {
            holder.addressText.setText(locations.get(position).getAddress());
            // The label is the R.string.free text followed directly by the count, for example that
            // text then 2 for two free resources.
            String freeResourceLabel = context.getString(R.string.free) + locations.get(position).getFree();
            holder.freeCountText.setText(freeResourceLabel);
        }

        // A new target fragment is created for each bind, and the listener reads the location at
        // the bound position when the card is tapped.
        final Fragment fragment = new FilterResourceFragment();
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // This key must match the one FilterResourceFragment reads in onViewCreated.
                bundle.putInt("locationId", locations.get(position).getLocationId());
                fragment.setArguments(bundle);
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.find_free_resource_fragment, fragment, "FragmentListFilterByCategoryOrFloor")
                        .addToBackStack(null)
                        .commit();
            }
        });

        fragmentManager
                .beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.find_free_resource_card_view_item, parent, false);
        return new LocationViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    static class LocationViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView nameText;
        TextView addressText;
        TextView freeCountText;

        LocationViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view_reservation_location);
            nameText = itemView.findViewById(R.id.location_name);
            addressText = itemView.findViewById(R.id.address);
            freeCountText = itemView.findViewById(R.id.free_resource_number);
        }
    }
}
