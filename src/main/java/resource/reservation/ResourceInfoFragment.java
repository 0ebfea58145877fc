/*
 * Displays the details of one resource entirely from values in its argument Bundle: name, location
 * name and address, booking state, floor or category, time limit and description. onViewCreated
 * copies every argument into fields, and populateViews then writes them to the views.
 * populateViews chooses labels by the booking flag, the category flag and the operation mode. The
 * back button pops the fragment manager's back stack.
 */
package resource.reservation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.securitas.securitasapp.R;

import java.util.Date;
import java.util.Objects;

public class ResourceInfoFragment extends BaseReservationFragment {

    private LinearLayout backButtonLayout;
    private TextView headerText;
    private Context context;
    private String resourceName;
    private String locationName;
    private String locationAddress;
    private TextView locationNameText;
    private TextView reservationStatusText;
    private TextView addressText;
    private boolean reserved;
    private TextView floorOrCategoryTitleText;
    private TextView floorOrCategoryNameText;
    /**
     * Selects the category row over the floor row in populateViews.
     */
    private boolean categoryListOnDisplay;
    private String floorName;
    private String categoryName;
    private TextView timeLimitText;
    private TextView descriptionText;
    private long timeDuration;
    private String description;
    private String operationMode;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_resource_reservation_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerText = view.findViewById(R.id.resource_reservation_info_header);
        locationNameText = view.findViewById(R.id.resource_reservation_info_location_name);
        addressText = view.findViewById(R.id.resource_reservation_info_address);
        reservationStatusText = view.findViewById(R.id.resource_reservation_info_table_reservation_status);
        floorOrCategoryTitleText = view.findViewById(R.id.resource_reservation_info_table_floor_or_category_title);
        floorOrCategoryNameText = view.findViewById(R.id.resource_reservation_info_table_floor_or_category_name);
        timeLimitText = view.findViewById(R.id.resource_reservation_info_table_time_limitation);
        descriptionText = view.findViewById(R.id.resource_reservation_info_table_description);
        context = getActivity().getApplicationContext();

        // getArguments() must be non-null here. A missing string key yields null, and a missing
        // boolean or long yields false or 0.
        resourceName = getArguments().getString("RESOURCE_NAME");
        locationName = getArguments().getString("LOCATION_NAME");
        locationAddress = getArguments().getString("LOCATION_ADDRESS");
        reserved = getArguments().getBoolean("RESERVATION_STATUS");
        categoryListOnDisplay = getArguments().getBoolean("IS_CATEGORY_LIST_ON_DISPLAY");
        floorName = getArguments().getString("FLOOR_NAME");
        categoryName = getArguments().getString("CATEGORY_NAME");
        timeDuration  = getArguments().getLong("TIME_DURATION");
        description = getArguments().getString("DESCRIPTION");
        // The operation mode is the only required value: requireNonNull throws
        // NullPointerException when the key is absent, before any view is populated.
        operationMode = Objects.requireNonNull(getArguments().getString("RESERVATION_OPERATION_MODE"));
        populateViews();

        backButtonLayout = view.findViewById(R.id.resource_reservation_info_back_button_layout);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStackImmediate();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void populateViews() {
        headerText.setText(resourceName);
        locationNameText.setText(locationName);
        addressText.setText(locationAddress);
        if (reserved) {
            reservationStatusText.setText(context.getString(R.string.booked));
        }
        else {
            reservationStatusText.setText(context.getString(R.string.free));
        }
        // The flag decides both the row heading and which of the two names is shown, so only one
        // of floorName and categoryName ever appears.
        if (categoryListOnDisplay) {
            floorOrCategoryTitleText.setText(R.string.category);
            floorOrCategoryNameText.setText(categoryName);
        }
        else {
            floorOrCategoryTitleText.setText(R.string.floor);
            floorOrCategoryNameText.setText(floorName);
        }

        // In ANY_USER_UNTIL_OPEN mode the duration is not shown and the field reads n/a.
        if (operationMode.equals("ANY_USER_UNTIL_OPEN")) {
            timeLimitText.setText("n/a");
        }
        else {
            // The millisecond value is wrapped in a Date and formatted with
            // OblenexUtil.timeFormat, so it is rendered as an instant counted from the epoch. A
            // value of 0 becomes the epoch instant as seen in that formatter's time zone.
            timeLimitText.setText(OblenexUtil.timeFormat.format(new Date(timeDuration)));
        }

        descriptionText.setText(description);
    }
}
