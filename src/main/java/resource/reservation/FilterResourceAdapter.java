/*
 * Lists either the categories or the floors of one reservation location as cards, each with a name
 * and a free-resource count, and opens a resource list when a card is tapped. The constructor
 * picks the matching location out of the given list once. categoryMode then decides which of the
 * two stored lists getItemCount and onBindViewHolder read. A tap builds a Bundle with the location
 * id, the mode and the card position, and swaps a ResourceReservationListFragment into the shared
 * container, keeping this screen on the back stack.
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

public class FilterResourceAdapter extends RecyclerView.Adapter<FilterResourceAdapter.FilterResourceViewHolder> {

    private Context context;
    private boolean categoryMode;
    /**
     * Holds the selected location's categories (from getCategories); it is read when categoryMode
     * is true.
     */
    private List<ReservationService.ReservationCategory> floors;
    /**
     * Holds the selected location's floors (from getFloors); it is read when categoryMode is
     * false.
     */
    private List<ReservationService.ReservationFloor> categories;
    private View anchorView;
    private FragmentManager fragmentManager;
    private int locationId;

    public FilterResourceAdapter(Context context,
                                 List<ReservationService.ReservationLocation> locations,
                                 boolean categoryMode,
                                 int locationId,
                                 View anchorView,
                                 FragmentManager fragmentManager) {
        this.context = context;
        this.categoryMode = categoryMode;
        this.anchorView = anchorView;
        this.fragmentManager = fragmentManager;
        this.locationId = locationId;
        // Scans every location. If several share locationId the last one wins; if none does, both
        // lists stay null.
        for (ReservationService.ReservationLocation location : locations) {
            if (location.getLocationId() == locationId) {
                this.categories = location.getFloors();
                this.floors = location.getCategories();
            }
        }
    }

    @Override
    public int getItemCount() {
        if (categoryMode) {
            return floors.size();
        }
        else {
            return categories.size();
        }
    }

    @Override
    public void onBindViewHolder(FilterResourceViewHolder holder, int position) {
        if (categoryMode) {
            holder.nameText.setText(floors.get(position).getName());
            // The free-count label is the R.string.free text with the count appended directly,
            // with no separator, so a count of 4 gives that text followed by 4.
            String freeResourceLabel = context.getString(R.string.free) + floors.get(position).getFreeCount();
            holder.freeCountText.setText(freeResourceLabel);
        }
        else {
            holder.nameText.setText(categories.get(position).getName());
            String freeResourceLabel = context.getString(R.string.free) + categories.get(position).getFreeCount();
            holder.freeCountText.setText(freeResourceLabel);
        }
        // A fresh target fragment is made on each bind, and the click listener captures this
        // bind's position, so the arguments name the row as it was bound.
        final Fragment fragment = new ResourceReservationListFragment();
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("LOCATION_ID", locationId);
                bundle.putBoolean("FLOOR_OR_CATEGORY", categoryMode);
                bundle.putInt("FLOOR_OR_CATEGORY_LIST_POSITION", position);
                fragment.setArguments(bundle);
                // replace removes whatever fragment is in the container, and addToBackStack(null)
                // lets the back action restore this list.
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.find_free_resource_fragment, fragment, "FragmentReservationResourceList")
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    @Override
    public FilterResourceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.filter_resource_by_category_or_floor_card_view_item, parent, false);
        return new FilterResourceViewHolder(view);
    }

    /**
     * Caches the card, name and free-count views from the item layout so that binding does not
     * repeat the findViewById lookups.
     */
    static class FilterResourceViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView nameText;
        TextView freeCountText;

        FilterResourceViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view_floor_or_category);
            nameText = itemView.findViewById(R.id.floor_or_category_name);
            freeCountText = itemView.findViewById(R.id.floor_category_free_resource_number);
        }
    }
}
