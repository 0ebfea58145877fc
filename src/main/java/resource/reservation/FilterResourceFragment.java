/*
 * Shows the floors or the categories of one location, chosen by the location id in the arguments,
 * with a switch to change between the two views. Location data comes from the static
 * ResourceLocationFragment.locations list. This screen fills that list itself through
 * ReservationService when it is still null and on each refresh tap. Every data or switch change
 * runs updateCategoryTitle and then populateRecyclerView, which rebuild the heading and install a
 * new FilterResourceAdapter built from that shared list. A loading dialog covers the first load,
 * while later refreshes swap the refresh icon for a progress wheel until the callback arrives.
 */
package resource.reservation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.oblenex.ReservationService;

import com.wang.avi.AVLoadingIndicatorView;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.securitas.securitasapp.R;

import java.util.List;

public class FilterResourceFragment extends BaseReservationFragment {

    /**
     * Static, so one service reference is shared by all instances; it is set again on every
     * loadResources call.
     */
    private static ReservationService resourceRepository;
    private AVLoadingIndicatorView progressWheel;
    private ImageView refreshIcon;
    RelativeLayout refreshLayout;
    private LinearLayout backButtonLayout;
    private Context context;
    private SwitchCompat categorySwitch;
    private TextView titleText;
    private RecyclerView recyclerView;
    private int locationId;
    private View containerView;
    private FragmentManager fragmentManager;
    private ProgressDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_filter_reservation_resource_by_category, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        categorySwitch = view.findViewById(R.id.floor_or_category_switch);
        titleText = view.findViewById(R.id.floor_category_title);
        refreshLayout = view.findViewById(R.id.floor_category_refresh_button_layout);
        // requireArguments throws when no Bundle was set, and getInt yields 0 when the key is
        // missing.
        locationId = requireArguments().getInt("locationId");
        // The list and the progress wheel are looked up in the activity's hierarchy rather than in
        // this fragment's view.
        recyclerView = requireActivity().findViewById(R.id.floor_or_category_list_recycle_view);
        context = getActivity().getApplicationContext();

        containerView = getActivity().findViewById(R.id.find_free_resource_fragment);
        fragmentManager = getActivity().getSupportFragmentManager();

        loadingDialog = new ProgressDialog(getActivity());
        // With no cached locations, the list is fetched first and the title and list are filled in
        // the success callback; otherwise both are built at once from the cache.
        if (ResourceLocationFragment.locations == null) {
            showLoadingDialog();
            loadResources();
        }
        else {
            updateCategoryTitle();
            populateRecyclerView();
        }

        progressWheel = requireActivity().findViewById(R.id.progress_wheel_floor_or_category_list);
        progressWheel.setIndicatorColor(getActivity().getResources().getColor(R.color.progress_wheel_color));
        refreshIcon = view.findViewById(R.id.floor_category_refresh_button_icon);
        // A refresh always asks the service to reload (true) and shows the wheel in place of the
        // icon; the callback reverses that swap.
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshIcon.setVisibility(View.GONE);
                progressWheel.setVisibility(View.VISIBLE);
                loadResources();
            }
        });

        // The new checked state is read back from the switch inside updateCategoryTitle and
        // populateRecyclerView, so the listener's argument is not used.
        categorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateCategoryTitle();
                populateRecyclerView();
            }
        });

        backButtonLayout = view.findViewById(R.id.floor_category_back_button_layout);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping immediately returns to the screen that added this one to the back stack.
                getFragmentManager().popBackStackImmediate();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void loadResources() {

        // Without HomeActivity.apiClient no request is made and the callback never runs.
        if (HomeActivity.apiClient != null) {
            resourceRepository = ReservationService.getInstance(HomeActivity.apiClient);
            resourceRepository.requestLocations(true, new ReservationService.LocationsCallback() {
                @Override
                public void onLocationsLoaded(ReservationService.ResultCode resultCode, List<ReservationService.ReservationLocation> locations) {
                    // The dialog, wheel and icon are reset before the result code is examined, so
                    // a code other than 1 or 2 just ends the loading state.
                    cancelLoadingDialog();
                    progressWheel.setVisibility(View.GONE);
                    refreshIcon.setVisibility(View.VISIBLE);
                    switch (resultCode.getCode()) {
                        // success
                        case 1:
                            // Storing into the static field also changes the list that
                            // ResourceLocationFragment shows when it next builds its adapter.
                            ResourceLocationFragment.locations = locations;
                            updateCategoryTitle();
                            populateRecyclerView();
                            break;
                        // error
                        case 2:
                            // The callback may arrive after the fragment is detached, so the
                            // dialog is shown only while an activity is still attached.
                            if (getActivity() != null) {
                                showErrorDialog(getActivity(), OblenexUtil.getErrorMessage(resultCode.getSubCode()));
                            }
                            break;
                    }
                }
            });
        }
    }

    private void populateRecyclerView() {
        if (ResourceLocationFragment.locations != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            // The switch state becomes the adapter's categoryMode: checked shows categories and
            // unchecked shows floors.
            FilterResourceAdapter adapter = new FilterResourceAdapter(context, ResourceLocationFragment.locations, categorySwitch.isChecked(), locationId, containerView, fragmentManager);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Only the location whose id equals locationId sets the title; when none matches, the previous
     * title remains.
     */
    private void updateCategoryTitle() {
        if (ResourceLocationFragment.locations != null) {
            if (titleText != null) {
                for (ReservationService.ReservationLocation location : ResourceLocationFragment.locations) {
                    if (location.getLocationId() == locationId) {
                        if (categorySwitch.isChecked()) {
                            String category = context.getString(R.string.search_by_category);
                            // For example, with a category title of Rooms the text becomes the
                            // search_by_category string, then a space, then Rooms.
                            category = category + " " + location.getCategoryTitle();
                            titleText.setText(category);
                        } else {
                            titleText.setText(R.string.search_by_floor);
                        }
                    }
                }
            }
        }
    }

    private void showErrorDialog(Context context, String message) {
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle).setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        // show() must come before getButton, since the dialog's buttons are created only when it
        // is first shown.
        dialog.show();
        Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
        Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        buttonNegative.setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
    }

    private void showLoadingDialog() {
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage("Getting floor or category list");
        loadingDialog.setIndeterminate(true);
        // Only touches outside the dialog are ignored; the back key can still cancel it.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    private void cancelLoadingDialog() {
        loadingDialog.cancel();
    }
}
