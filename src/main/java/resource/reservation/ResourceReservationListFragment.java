/*
 * Lists the resources of one floor or category at a location that have no reservation, and keeps
 * that list in step with a Bluetooth background scan. onViewCreated reads the arguments, shows a
 * loading dialog and starts loadResources. When the locations arrive, it picks the floor or
 * category lists for locationID, and fetchFromCurrentList refreshes the reservations of the entry
 * at positionInList. onResourcesLoaded then rebuilds allResources and displayedResources and puts
 * a new adapter on the RecyclerView. scanCallback is registered in onResume and removed in
 * onPause; it redraws each visible row's signal and availability, and while the nearest filter is
 * on it adds and removes rows. The lists and rssiByResourceId are static, so they are shared by
 * every instance of this fragment.
 */
package resource.reservation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.oblenex.CodedException;
import app.oblenex.OblenexApi;
import app.oblenex.ReservationService;
import app.oblenex.ReservationService.LocationsCallback;
import app.oblenex.ReservationService.ReservationCategory;
import app.oblenex.ReservationService.ReservationFloor;
import app.oblenex.ReservationService.ReservationLocation;
import app.oblenex.ReservationService.Reservation;
import app.oblenex.ReservationService.ReservationsCallback;
import app.oblenex.ReservationService.ResultCode;
import app.oblenex.ScanResult2;

import app.ble.util.AppUtil;

import com.wang.avi.AVLoadingIndicatorView;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.securitas.securitasapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class ResourceReservationListFragment extends BaseReservationFragment {

    private TextView headerText;
    private TextView locationNameText;
    private TextView categoryNameText;

    // Latest RSSI reported for each scanned resource address
    static public HashMap<String, Integer> rssiByResourceId;

    private View emptyStateView;
    private SwitchCompat nearestFilterSwitch;
    private ProgressDialog loadingDialog;

    private RecyclerView recyclerView;
    /**
     * Holds every resource from the last load that has no reservation; the scan callback looks up
     * scanned addresses in it.
     */
    private static List<Reservation> allResources;
    /**
     * This is the same list object the adapter receives, so adding or removing here and then
     * calling notifyDataSetChanged changes the rows on screen.
     */
    private static List<Reservation> displayedResources;
    /**
     * loadResources fills floors with the location's getCategories() and categories with its
     * getFloors(); isFloorList picks floors, otherwise categories.
     */
    private static List<ReservationCategory> floors;
    private static List<ReservationFloor> categories;
    private Context appContext;
    /**
     * Assigned from ReservationService.getInstance on each load; it is public and static, so code
     * outside this fragment can reach it.
     */
    public static ReservationService bookingService;
    ResourceReservationListAdapter adapter;
    private FragmentManager fragmentManager;
    private int locationID;
    /**
     * Index into floors or categories, chosen by isFloorList; an index beyond that list's size
     * throws in fetchFromCurrentList and updateHeader.
     */
    private int positionInList;
    private boolean isFloorList;
    private AVLoadingIndicatorView progressWheel;
    private ImageView refreshImage;
    private RelativeLayout refreshButtonLayout;
    private LinearLayout backButtonLayout;

    /**
     * Scan results are matched to rows by MAC address; rows change only while no adapter operation
     * is running and the row's view holder exists.
     */
    private OblenexApi.BackgroundScanCallback scanCallback = new OblenexApi.BackgroundScanCallback() {
        @Override
        public void onResourceLost(ScanResult2 scanResult) {

            // Drops the last reading so that a lost resource keeps no stale RSSI.
            if (rssiByResourceId.keySet().contains(scanResult.getAddress())) {
                rssiByResourceId.remove(scanResult.getAddress());
            }

            // With the filter off the row stays in the list and only its icon changes to no
            // signal.
            if(!nearestFilterSwitch.isChecked()){

                if(displayedResources != null){
                   int position = -1;
                    // Both sides go through formatMacAddress so that differently written addresses
                    // still match; if several rows match, the last one wins.
                    for (int i = 0; i < displayedResources.size(); i++) {
                        if (OblenexUtil.formatMacAddress(scanResult.getAddress())
                                .equals(OblenexUtil.formatMacAddress(displayedResources.get(i).getMacAddress())))
                            position = i;
                    }
                    if (position != -1) {
                        // findViewHolderForAdapterPosition returns null for a row that is not laid
                        // out on screen, so such rows are skipped.
                        if (!ResourceReservationListAdapter.operationInProgress && (recyclerView.findViewHolderForAdapterPosition(position)) != null) {
                            RecyclerView.ViewHolder item = recyclerView.findViewHolderForAdapterPosition(position);
                            Objects.requireNonNull(item);
                            View view = item.itemView;
                            if (view == null)
                                return;

                            ImageView rssi = view.findViewById(R.id.reservation_resource_rssi_strength);
                            rssi.setImageResource(R.drawable.ble_no_signal);
                        }
                    }
                }

            }else if (allResources != null && containsResource(displayedResources, scanResult.getAddress())) {
                // Only nearby resources are listed, so drop the one that went out of range
                for (Reservation resource : allResources) {
                    // Here the raw scan address must equal the AppUtil-formatted MAC exactly,
                    // while containsResource ignores case; removal is skipped while an adapter
                    // operation runs.
                    if (scanResult.getAddress().equals(AppUtil.formatMacAddress(resource.getMacAddress())) && !ResourceReservationListAdapter.operationInProgress) {
                        displayedResources.remove(resource);
                        adapter.notifyDataSetChanged();
                        }
                }
            }
        }

        @Override
        public void onResourceFound(ScanResult2 scanResult) {

            // With the filter on, a resource is listed the first time it is scanned;
            // containsResource keeps it from being added twice.
            if(nearestFilterSwitch.isChecked()) {

                if (allResources != null && !containsResource(displayedResources, scanResult.getAddress())) {
                    for (Reservation resource : allResources) {
                        if (scanResult.getAddress().equals(AppUtil.formatMacAddress(resource.getMacAddress()))) {
                            displayedResources.add(resource);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            // The row update below runs whether the filter is on or off.
            if(displayedResources != null){
                int position = -1;
                for (int i = 0; i < displayedResources.size(); i++) {
                    if (OblenexUtil.formatMacAddress(scanResult.getAddress())
                            .equals(OblenexUtil.formatMacAddress(displayedResources.get(i).getMacAddress())))
                        position = i;
                }
                if (position != -1) {

                    if (!ResourceReservationListAdapter.operationInProgress && (recyclerView.findViewHolderForAdapterPosition(position)) != null) {
                        RecyclerView.ViewHolder item = recyclerView.findViewHolderForAdapterPosition(position);
                        Objects.requireNonNull(item);
                        View view = item.itemView;
                        if (view == null)
                            return;
                        if (rssiByResourceId.keySet().contains(scanResult.getAddress())) {
                            rssiByResourceId.remove(scanResult.getAddress());
                        }

                        // The reading is stored only when the row is on screen and no operation is
                        // running.
                        rssiByResourceId.put(scanResult.getAddress(), scanResult.getRssi());

                        RelativeLayout listItem = view.findViewById(R.id.reservation_resource_list_item_wrapper);
                        TextView resourceStatus = view.findViewById(R.id.resource_reservation_text);
                        ImageView rssi = view.findViewById(R.id.reservation_resource_rssi_strength);
                        TextView openingStatus = view.findViewById(R.id.resource_reservation_opening_status);
                        // The opening-status text is hidden on every scan hit for a visible row.
                        openingStatus.setVisibility(View.GONE);
                        // A scanned reservation status of 1 enables the row and clears the gray
                        // tint; any other value disables and grays it. The isEnabled checks keep
                        // the tint from being applied again on every scan.
                        if (scanResult.getReservationStatus() == 1 && !resourceStatus.isEnabled()) {
                            listItem.setEnabled(true);
                            resourceStatus.setEnabled(true);
                            resourceStatus.getBackground().setColorFilter(null);
                        } else if (scanResult.getReservationStatus() != 1 && resourceStatus.isEnabled()) {
                            listItem.setEnabled(false);
                            resourceStatus.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                            resourceStatus.setEnabled(false);
                        }
                        // Signal strength icon by RSSI (dBm)
                        if (scanResult.getRssi() >= -60) {
                            rssi.setImageResource(R.drawable.ble_full);
                        } else if (scanResult.getRssi() >= -80) {
                            // At -70 dBm the first test (>= -60) fails and this one passes, so the
                            // middle icon is shown; exactly -100 fails the next test and shows no
                            // signal.
                            rssi.setImageResource(R.drawable.ble_middle);
                        } else if (scanResult.getRssi() > -100) {
                            rssi.setImageResource(R.drawable.ble_low);
                        } else {
                            rssi.setImageResource(R.drawable.ble_no_signal);
                        }
                    }
                }
            }

        }

        // Scan errors are ignored; the list keeps its current state.
        @Override
        public void onError(int i) {

        }
    };


    /**
     * Formats only the list side and compares ignoring case, returning true if any entry matches;
     * an empty list returns false.
     */
    private boolean containsResource(List<Reservation> list, String macAddress) {
        boolean status = false;
        for (Reservation resource : list) {
            if (AppUtil.formatMacAddress(resource.getMacAddress()).equalsIgnoreCase(macAddress)) {
                status = true;
            }

        }
        return status;
    }


    /**
     * Only result code 1 is handled; any other code leaves the previous lists and adapter in
     * place. Each success creates new list objects, so a new adapter is built to wrap the new
     * displayedResources. Resources that report a reservation are dropped from both lists.
     */
    private void onResourcesLoaded(ResultCode resultCode, List resources) {
        if (resultCode.getCode() == 1) {
            allResources = new ArrayList<>();
            displayedResources = new ArrayList<>();
            for (Reservation resource : (List<Reservation>) resources) {
                if (!resource.hasReservation()) {
                    // With the nearest filter on, resources are added once they are scanned
                    if (!nearestFilterSwitch.isChecked()) {
                        displayedResources.add(resource);
                    }
                    allResources.add(resource);
                }
            }

            setupRecyclerView();
        }
    }

    /**
     * Sends two requests. The requestLocations callback drives the screen, while the loadLocations
     * callback only stores the locations for ResourceLocationFragment. Both callbacks write the
     * same static field, so whichever answer arrives last stays there. Without an apiClient
     * neither request is sent.
     */
    private void loadResources() {
        if (HomeActivity.apiClient != null) {
            bookingService = ReservationService.getInstance(HomeActivity.apiClient);
            bookingService.requestLocations(true, new LocationsCallback() {
                @Override
                public void onLocationsLoaded(ResultCode resultCode, List<ReservationLocation> locations) {
                    // The loading dialog is closed and the refresh icon comes back whatever the
                    // result code is.
                    cancelLoading();
                    progressWheel.setVisibility(View.GONE);
                    refreshImage.setVisibility(View.VISIBLE);

                    int code = resultCode.getCode();
                    // Only code 2 shows a dialog, with the message for the sub code; other failure
                    // codes are silent. The getActivity check skips the dialog once the fragment
                    // is detached.
                    if (code != 1) {
                        if (code == 2) {
                            if (getActivity() != null) {
                                showErrorDialog(getActivity(), OblenexUtil.getErrorMessage(resultCode.getSubCode()));
                            }
                        }
                    } else {
                        ResourceLocationFragment.locations = locations;
                        // If no location has locationID, floors and categories keep their previous
                        // static values.
                        for (ReservationLocation location : locations) {
                            if (location.getLocationId() == locationID) {
                                categories = location.getFloors();
                                floors = location.getCategories();
                            }
                        }
                        // fetchFromCurrentList answers later through onResourcesLoaded;
                        // updateHeader runs at once from the lists chosen above.
                        fetchFromCurrentList();
                        updateHeader();
                    }
                }
            });
        }
        if (HomeActivity.apiClient != null) {
            bookingService = ReservationService.getInstance(HomeActivity.apiClient);
            bookingService.loadLocations(new LocationsCallback() {
                @Override
                public void onLocationsLoaded(ResultCode resultCode, List<ReservationLocation> locations) {
                    ResourceLocationFragment.locations = locations;
                }
            });
        }
    }

    /**
     * Registers only while the fragment is resumed, so a refresh click on a paused screen
     * registers nothing. A CodedException is reported to the user as Bluetooth being off.
     */
    private void startScan() {
        try {
            if (HomeActivity.apiClient != null && isResumed()) {
                HomeActivity.apiClient.registerBackgroundScanCallback(scanCallback, 0);
            }
        } catch (CodedException e) {
            showErrorDialog(getActivity(), appContext.getString(R.string.bluetooth_is_not_enabled));
            AppUtil.logError("FragmentReservationResourceList", e.getMessage(), e);
        }
    }

    /**
     * Failures are only logged, so pausing never shows a dialog.
     */
    private void stopScan() {

        try {
            if (HomeActivity.apiClient != null) {
                HomeActivity.apiClient.unregisterBackgroundScanCallback(scanCallback);
            }
        } catch (CodedException e) {
            AppUtil.logInfo("FragmentReservationResourceList", "error: " + e.getMessage());
            AppUtil.logError("FragmentReservationResourceList", e.getMessage(), e);
        }


    }

    /**
     * The positive button just closes the dialog. The button colors are set after show() because
     * AlertDialog creates its buttons when it is shown.
     */
    private void showErrorDialog(Context context, String message) {
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.alert_dialog_button_color));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.alert_dialog_button_color));
    }

    /**
     * Runs after every successful load and replaces both the layout manager and the adapter.
     */
    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ResourceReservationListAdapter(appContext, isFloorList, displayedResources, emptyStateView, fragmentManager);
        recyclerView.setAdapter(adapter);
    }

    private void cancelLoading() {
        loadingDialog.cancel();
    }

    /**
     * Indeterminate spinner that a touch outside cannot close; the locations callback closes it
     * through cancelLoading.
     */
    private void showLoadingDialog() {
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(getString(R.string.getting_resource_list));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    /**
     * Each toggle reloads the reservations. Turning the filter on starts with an empty list that
     * scans then fill; turning it off lists every unreserved resource at once.
     */
    private void setupFilterSwitch() {
        nearestFilterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fetchFromCurrentList();
                updateHeader();
            }
        });

    }

    /**
     * Does nothing while the chosen list is still null, before the first locations answer;
     * otherwise its answer goes to onResourcesLoaded.
     */
    private void fetchFromCurrentList() {
        ReservationsCallback callback = (resultCode, resources) -> onResourcesLoaded(resultCode, resources);
        if (isFloorList) {
            if (floors != null) {
                floors.get(positionInList).refreshReservations(callback);
            }

        } else {
            if (categories != null) {
                categories.get(positionInList).refreshReservations(callback);
            }

        }

    }

    /**
     * headerText and categoryNameText both get the chosen entry's name; locationNameText gets the
     * name of its location.
     */
    private void updateHeader() {
        if (isFloorList) {
            if (floors != null) {
                headerText.setText(floors.get(positionInList).getName());
                locationNameText.setText(floors.get(positionInList).getLocation().getLocationName());
                categoryNameText.setText(floors.get(positionInList).getName());
            }

        } else {
            if (categories != null) {
                headerText.setText(categories.get(positionInList).getName());
                locationNameText.setText(categories.get(positionInList).getLocation().getLocationName());
                categoryNameText.setText(categories.get(positionInList).getName());
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Scanning stops here and is registered again in onResume, so scan results are not handled while
        // the screen is paused.
        stopScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        // startScan checks apiClient and isResumed again, so this outer check only skips the call.
        if (HomeActivity.apiClient != null) {
            startScan();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_resource_reservation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headerText = requireActivity().findViewById(R.id.resource_reservation_header);
        locationNameText = requireActivity().findViewById(R.id.resource_reservation_location_name);
        categoryNameText = requireActivity().findViewById(R.id.resource_reservation_category_name);

        // Recreated each time the view is built, so earlier readings do not carry over into a new
        // list.
        rssiByResourceId = new HashMap<>();
        locationID = requireArguments().getInt("LOCATION_ID");
        positionInList = requireArguments().getInt("FLOOR_OR_CATEGORY_LIST_POSITION");
        isFloorList = requireArguments().getBoolean("FLOOR_OR_CATEGORY");
        // These views are looked up through the activity, not the fragment's own view.
        recyclerView = requireActivity().findViewById(R.id.resource_reservation_recycle_view);
        emptyStateView = getActivity().findViewById(R.id.find_free_resource_fragment);
        nearestFilterSwitch = getActivity().findViewById(R.id.switch_resource_reservation_filter_by_nearest);
        // Checked before setupFilterSwitch attaches its listener, so this first setChecked does
        // not start a reload.
        nearestFilterSwitch.setChecked(true);
        setupFilterSwitch();

        fragmentManager = getActivity().getSupportFragmentManager();
        appContext = getActivity().getApplicationContext();
        loadingDialog = new ProgressDialog(getActivity());
        showLoadingDialog();
        loadResources();
        progressWheel = requireActivity().findViewById(R.id.progress_wheel_resource_reservation);
        progressWheel.setIndicatorColor(getActivity().getResources().getColor(R.color.progress_wheel_color));

        refreshButtonLayout = view.findViewById(R.id.resource_reservation_refresh_button_layout);
        refreshImage = view.findViewById(R.id.refresh_button_image);
        // The refresh click reloads the locations and restarts the scan by unregistering and then
        // registering the callback.
        refreshButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshImage.setVisibility(View.GONE);
                progressWheel.setVisibility(View.VISIBLE);
                loadResources();
                if (HomeActivity.apiClient != null) {
                    stopScan();
                }
                startScan();
            }
        });

        backButtonLayout = view.findViewById(R.id.resource_reservation_back_button_layout);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops synchronously back to the previous screen.
                getFragmentManager().popBackStackImmediate();
            }
        });
    }

}
