/*
 * Binds a list of reservations to rows that show the resource name and react to two kinds of tap.
 * A tap on the row hands off to ResourceClickListener to start an operation, and a tap on the info
 * area opens a resource info screen. Package-level static accessors let the click listeners read
 * the list and context and open the status screen, which is built here once a result arrives. Both
 * screens replace the fragment in find_free_resource_fragment and go on the back stack, so Back
 * returns to the list.
 */
package resource.reservation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.oblenex.ReservationService;

import app.ble.util.AppUtil;

import fi.securitas.securitasapp.R;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public class ResourceReservationListAdapter extends RecyclerView.Adapter<ResourceReservationListAdapter.ReservationViewHolder> {

    private Context context;
    /**
     * Shared by every adapter instance and by the click and result listeners; it marks that a
     * reservation operation is running.
     */
    public static boolean operationInProgress;
    private List<ReservationService.Reservation> reservations;
    private View rootView;
    private FragmentManager fragmentManager;
    /**
     * Selects whether the info screen takes location details from the reservation's category or
     * from its floor.
     */
    boolean categoryListOnDisplay;

    public ResourceReservationListAdapter(Context context, boolean categoryListOnDisplay, List<ReservationService.Reservation> reservations,
                                          View rootView, FragmentManager fragmentManager) {
        this.context = context;
        // Each new adapter starts with the flag cleared.
        operationInProgress = false;
        this.categoryListOnDisplay = categoryListOnDisplay;
        this.reservations = reservations;
        this.rootView = rootView;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Caches the row's child views once so binding does not repeat findViewById.
     */
    static class ReservationViewHolder extends RecyclerView.ViewHolder {
        TextView resourceNameView;
        TextView openingStatusView;
        LinearLayout infoLayout;
        ImageView rssiStrengthView;
        ImageView infoIcon;
        RelativeLayout itemLayout;
        RelativeLayout itemWrapper;

        /**
         * These IDs must match views in reservation_resource_list_item, the layout inflated in
         * onCreateViewHolder.
         */
        ReservationViewHolder(View v){
            super(v);
            resourceNameView = v.findViewById(R.id.reservation_resource_name);
            openingStatusView =  v.findViewById(R.id.resource_reservation_opening_status);
            infoLayout =  v.findViewById(R.id.reservation_resource_info_layout);
            rssiStrengthView = v.findViewById(R.id.reservation_resource_rssi_strength);
            infoIcon = v.findViewById(R.id.reservation_resource_info);
            itemLayout = v.findViewById(R.id.reservation_resource_list_item);
            itemWrapper = v.findViewById(R.id.reservation_resource_list_item_wrapper);
        }
    }

    @Override
    public int getItemCount() {
        return reservations.size();
    }

    @Override
    public void onBindViewHolder(ReservationViewHolder holder, final int position) {
        holder.resourceNameView.setText(reservations.get(position).getName());

        // Listeners are recreated on each bind and capture the position current at bind time.
        holder.itemWrapper.setOnClickListener(new ResourceClickListener(this, holder, position));

        holder.infoLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showResourceInfo(position);
            }
        });
    }

    @Override
    public ReservationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing false for attachToRoot leaves attaching the view to RecyclerView.
        View cardView = inflater.inflate(R.layout.reservation_resource_list_item,
            parent, false);
        return new ReservationViewHolder(cardView);
    }

    // Accessors used by the item click listeners
    static List<ReservationService.Reservation> getReservations(ResourceReservationListAdapter adapter) {
        return adapter.reservations;
    }

    static Context getContext(ResourceReservationListAdapter adapter) {
        return adapter.context;
    }

    /**
     * Static bridge so OperationResultListener can reach the private showReservationStatus.
     */
    static void callShowReservationStatus(ResourceReservationListAdapter adapter, int position,
                                          ReservationService.ResultCode resultCode) {
        adapter.showReservationStatus(position, resultCode);
    }

    /**
     * Builds the status screen's arguments from the reservation at position plus the result code
     * and sub-code, then shows it.
     */
    private void showReservationStatus(int position, ReservationService.ResultCode resultCode) {
        // A null list shows nothing.
        if(reservations != null) {
            Fragment mFragment = new ReservationStatusFragment();
            Bundle bundle = new Bundle();
            bundle.putString("RESOURCE_NAME", reservations.get(position).getName());
            bundle.putBoolean("RESERVATION_STATUS", reservations.get(position).isReserved());
            bundle.putString("RESERVATION_OPERATION_MODE", reservations.get(position).getOperationMode());
            // OPERATION_STATUS carries the main result code, 1 or 2 when called from
            // OperationResultListener, and the sub-code goes with it as the error code.
            bundle.putInt("OPERATION_STATUS", resultCode.getCode());
            bundle.putInt("OPERATION_STATUS_ERROR_CODE", resultCode.getSubCode());

            // TIME_DURATION holds the reservation time as milliseconds since the epoch from
            // Date.getTime(), or 0 when there is none; for example a missing time yields 0 and a
            // log entry.
            if (reservations.get(position).getReservationTime() != null) {
                Date reservationEndTime = Objects.requireNonNull(reservations.get(position).getReservationTime());

                bundle.putLong("TIME_DURATION", reservationEndTime.getTime());
            } else {
                AppUtil.logInfo("ResourceReservationListAdapter", "Reservation time null");
                bundle.putLong("TIME_DURATION", 0);
            }

            mFragment.setArguments(bundle);

            // Replacing with a fixed tag and adding to the back stack lets Back return to the
            // list.
            fragmentManager.beginTransaction()
                .replace(R.id.find_free_resource_fragment, mFragment, "FragmentResourceReservationStatus")
                .addToBackStack(null)
                .commit();
        }
    }

    /**
     * Builds the info screen's arguments from the reservation at position and shows it the same
     * way as the status screen.
     */
    private void showResourceInfo(int position) {
        if(reservations != null) {
            Bundle bundle = new Bundle();
            Fragment fragmentResourceInfo = new ResourceInfoFragment();
            bundle.putString("RESOURCE_NAME", reservations.get(position).getName());
            bundle.putBoolean("RESERVATION_STATUS", reservations.get(position).isReserved());
            bundle.putString("RESERVATION_OPERATION_MODE", reservations.get(position).getOperationMode());

            // Category rows take location from the category and set FLOOR_NAME to "n/a"; floor
            // rows take it from the floor and set CATEGORY_NAME to "n/a".
            if (categoryListOnDisplay) {
                bundle.putBoolean("IS_CATEGORY_LIST_ON_DISPLAY", true);
                bundle.putString("LOCATION_NAME", reservations.get(position).getCategory().getLocation().getLocationName());
                bundle.putString("LOCATION_ADDRESS", reservations.get(position).getCategory().getLocation().getAddress());
                bundle.putString("FLOOR_NAME", "n/a");
                bundle.putString("CATEGORY_NAME", reservations.get(position).getCategory().getName());
            } else {
                bundle.putBoolean("IS_CATEGORY_LIST_ON_DISPLAY", false);
                bundle.putString("LOCATION_NAME", reservations.get(position).getFloor().getLocation().getLocationName());
                bundle.putString("LOCATION_ADDRESS", reservations.get(position).getFloor().getLocation().getAddress());
                bundle.putString("FLOOR_NAME", reservations.get(position).getFloor().getName());
                bundle.putString("CATEGORY_NAME", "n/a");
            }

            // Same TIME_DURATION rule as the status screen.
            if (reservations.get(position).getReservationTime() != null) {
                Date reservationEndTime = Objects.requireNonNull(reservations.get(position).getReservationTime());

                bundle.putLong("TIME_DURATION", reservationEndTime.getTime());
            } else {
                AppUtil.logInfo("ResourceReservationListAdapter", "Reservation time null");
                bundle.putLong("TIME_DURATION", 0);
            }

            // A null description is passed as "n/a".
            if (reservations.get(position).getDescription()!= null) {
                bundle.putString("DESCRIPTION", Objects.requireNonNull(reservations.get(position).getDescription()));
            } else {
                bundle.putString("DESCRIPTION", "n/a");
            }

            fragmentResourceInfo.setArguments(bundle);

            fragmentManager.beginTransaction()
                .replace(R.id.find_free_resource_fragment, fragmentResourceInfo, "FragmentReservationResourceInfo")
                .addToBackStack(null)
                .commit();
        }
    }
}
