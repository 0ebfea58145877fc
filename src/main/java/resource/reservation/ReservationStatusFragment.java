/*
 * Shows the outcome of one booking attempt as a success or failure screen. onViewCreated binds the
 * views, reads the booking result from the fragment arguments and then calls showBookingStatus,
 * which needs those fields already set. For a successful booking the screen shows an end-time
 * line. For a failure it shows an error text built from the returned code. The back button pops
 * the fragment back stack.
 */
package resource.reservation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.securitas.securitasapp.R;

import java.util.Date;
import java.util.Objects;

public class ReservationStatusFragment extends BaseReservationFragment {

    private TextView statusHeaderText;
    private TextView resourceNameText;
    private TextView statusText;
    private ImageView statusImage;
    private TextView timeText;
    private LinearLayout backButtonLayout;
    private String resourceName;
    private boolean reservationStatus;
    /**
     * Passed straight to new Date, so it is read as epoch milliseconds of the moment the booking
     * ends, not as a length of time.
     */
    private long durationMillis;
    /**
     * Only 1 counts as success; any other value, including 0 from a missing argument, is shown as
     * a failure.
     */
    private int operationStatus;
    private int operationErrorCode;
    private String operationMode;
    private Context appContext;

    /**
     * Runs only after onViewCreated has filled every view field, appContext and the argument
     * fields; calling it earlier would hit null fields.
     */
    private void showBookingStatus() {
        resourceNameText.setText(resourceName);
        if (operationStatus == 1) {
            statusText.setText(appContext.getString(R.string.booking_successful));
            statusHeaderText.setText(appContext.getString(R.string.booking_successful));
            statusImage.setImageResource(R.drawable.reservation_successful);

            // operationMode is already non-null here, because a missing mode makes the
            // requireNonNull in onViewCreated throw first.
            if(operationMode.equals("ANY_USER_UNTIL_OPEN")){
                timeText.setVisibility(View.VISIBLE);
                timeText.setText(R.string.booking_ends_when_opened);

            }else {
                String bookingEndsTime = appContext.getString(R.string.booking_ends_at)
                        + " " + OblenexUtil.timeFormat.format(new Date(durationMillis));

                timeText.setVisibility(View.VISIBLE);
                timeText.setText(bookingEndsTime);
            }

        } else {
            // The failure text puts booking_failed on the first line and the message OblenexUtil
            // returns for operationErrorCode on the second.
            String operationErrorText = appContext.getString(R.string.booking_failed)
                    + "\n" + OblenexUtil.getErrorMessage(operationErrorCode);
            statusText.setText(operationErrorText);
            statusHeaderText.setText(appContext.getString(R.string.booking_failed));
            statusImage.setImageResource(R.drawable.reservation_error);
            // INVISIBLE keeps the row's space in the layout, so the rest of the screen does not
            // shift.
            timeText.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_resource_reservation_status, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusHeaderText = view.findViewById(R.id.book_resource_status_header);
        resourceNameText = view.findViewById(R.id.reservation_resource_name);
        statusText = view.findViewById(R.id.reservation_status);
        statusImage = view.findViewById(R.id.reservation_status_image);
        timeText = view.findViewById(R.id.reservation_time);
        appContext = Objects.requireNonNull(getActivity()).getApplicationContext();
        // Bundle getters return defaults for absent keys (null, false or 0), so only the missing
        // bundle itself throws here.
        resourceName = Objects.requireNonNull(getArguments()).getString("RESOURCE_NAME");
        reservationStatus = Objects.requireNonNull(getArguments()).getBoolean("RESERVATION_STATUS");
        durationMillis = Objects.requireNonNull(getArguments()).getLong("TIME_DURATION");
        operationStatus = Objects.requireNonNull(getArguments()).getInt("OPERATION_STATUS");
        operationErrorCode = Objects.requireNonNull(getArguments()).getInt("OPERATION_STATUS_ERROR_CODE");
        operationMode = Objects.requireNonNull(getArguments().getString("RESERVATION_OPERATION_MODE"));
        showBookingStatus();
        backButtonLayout = view.findViewById(R.id.book_resource_status_back_button_layout);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops synchronously, returning to the previous screen at once.
                getFragmentManager().popBackStackImmediate();
            }
        });


    }


}
