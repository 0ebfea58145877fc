/*
 * Shows one reservation for the resource whose Base64 id arrives in the RESOURCE_ID extra, and
 * sends lock actions for it through ReservationService. onCreate finds the matching reservation.
 * It then either counts down to the reservation's release time or, when there is none, sends
 * action 3 at once. The re-lock button sends action 6. The callback on each reply sets the status
 * text, image, countdown and button state, and HomeActivity.reloadPending is raised whenever the
 * state shown has changed or expired.
 */
package fi.oblenex.bitwardskeyapp.reservation;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.oblenex.ReservationService;
import app.oblenex.OblenexApi;

import app.ble.util.AppUtil;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

import java.util.Date;
import java.util.List;

public class ReLockResourceActivity extends NFCServicePreferredActivity {
    /**
     * Fallback countdown length in milliseconds; 300000 ms is five minutes.
     */
    private static final long NO_USER_DEFAULT_RESERVATION_TIME = 300000L;
    private String resourceId;
    private String resourceName;
    /**
     * Static, so the service and the last fetched list are shared by every instance of this
     * activity; findCurrentReservation refreshes both.
     */
    private static ReservationService reservationManager;
    private static List<ReservationService.Reservation> reservationList;
    private ReservationService.Reservation currentReservation;
    TextView resourceNameText;
    TextView statusText;
    TextView timeText;
    ImageView statusImage;
    Button reLockButton;
    private CountDownTimer countDownTimer;

    /**
     * Keeps the first reservation whose resource id bytes, Base64-encoded, equal resourceId.
     * Nothing happens when HomeActivity.apiClient is null, and currentReservation is not cleared
     * when nothing matches, so an earlier match stays in place.
     */
    private void findCurrentReservation(){
        OblenexApi apiClient = HomeActivity.apiClient;
        if (apiClient != null) {
            reservationManager = ReservationService.getInstance(apiClient);
            reservationList = reservationManager.getReservations(true);
            AppUtil.logInfo("RebookResourceActivity", "Current reservation list " + reservationList);
            for (ReservationService.Reservation reservation : reservationList) {
                if (resourceId != null && reservation.getResourceIdBytes() != null
                        && AppUtil.toBase64String(reservation.getResourceIdBytes()).equals(resourceId)) {
                    currentReservation = reservation;
                    break;
                }
            }
        }
    }

    /**
     * Does nothing until a reservation has been found. In the reply, result code 1 is handled as
     * success and code 2 as failure; any other code leaves the screen unchanged.
     */
    private void performLockAction (int action){
        if (currentReservation != null && reservationManager != null) {
            statusText.setVisibility(View.VISIBLE);
            // Only action 6 on a reservation in ANY_USER_OPEN mode shows the closing text; every
            // other case shows the opening text while the request runs.
            if(!currentReservation.getOperationMode().isEmpty() && currentReservation.getOperationMode().equals("ANY_USER_OPEN") && action == 6){
                statusText.setText(R.string.closing);
            } else {
                statusText.setText(R.string.opening);
            }
            reservationManager.reserve(currentReservation, action, new ReservationService.ReservationResponseCallback() {

                @Override
                public void onReservationResponse(ReservationService.ResultCode result, ReservationService.ReservationResponse resourceData) {
                    String userMessage;
                    switch (result.getCode()) {
                        case 1:
                            HomeActivity.reloadPending = true;
                            resourceNameText.setText(currentReservation.getDescription());
                            if(action == 3) {
                                statusText.setText(R.string.access_granted);
                            } else {
                                statusText.setText(R.string.booking_successful);
                            }

                            // A successful action 6 in ANY_USER_UNTIL_OPEN mode shows no countdown
                            // at all.
                            if (!currentReservation.getOperationMode().isEmpty() && currentReservation.getOperationMode().equals("ANY_USER_UNTIL_OPEN") && action == 6) {
                                if (countDownTimer != null) countDownTimer.cancel();
                                timeText.setText("");
                            } else if (!currentReservation.getOperationMode().isEmpty() && action == 3){
                                // For a successful action 3 the timer length is chosen in order:
                                // the reply's end time if it is under five minutes away, else the
                                // release time (epoch milliseconds, skipped when empty or the text
                                // "null"), else five minutes. Example: an end time 2 minutes away
                                // gives 120000, below 300000, so the timer runs 2 minutes.
                                long duration = OblenexUtil.elapsedBetween(new Date().getTime(), resourceData.getEndTime().getTime());
                                // Re-reads the list so the release time comes from the
                                // reservations as they are after this action.
                                findCurrentReservation();
                                String openUntil = currentReservation.getReservationReleaseTime();
                                if(duration < NO_USER_DEFAULT_RESERVATION_TIME) {
                                    startCountdown(duration, timeText, reLockButton);
                                } else if(openUntil != null && !openUntil.isEmpty() && !openUntil.equals("null")) {
                                    duration = OblenexUtil.elapsedBetween(new Date().getTime(), (new Date(Long.parseLong(openUntil))).getTime());
                                    startCountdown(duration, timeText, reLockButton);
                                } else {
                                    startCountdown(NO_USER_DEFAULT_RESERVATION_TIME, timeText, reLockButton);
                                }

                            } else {
                                String bookingTimeText = getString(R.string.booking_ends_at) + " " + OblenexUtil.timeFormat.format(resourceData.getEndTime());
                                if (countDownTimer != null) countDownTimer.cancel();
                                timeText.setText(bookingTimeText);
                            }
                            statusImage.setImageResource(R.drawable.reservation_successful);
                            // For action 6 the text set above is replaced again: a countdown to
                            // the reply's end time starts, except in ANY_USER_UNTIL_OPEN mode. The
                            // button is then greyed and disabled.
                            if (action == 6) {
                                long duration = OblenexUtil.elapsedBetween(new Date().getTime(), resourceData.getEndTime().getTime());
                                if (!currentReservation.getOperationMode().isEmpty() && currentReservation.getOperationMode().equals("ANY_USER_UNTIL_OPEN")) {
                                    if (countDownTimer != null) countDownTimer.cancel();
                                    timeText.setText("");
                                } else
                                    startCountdown(duration, timeText, reLockButton);
                                reLockButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                                reLockButton.setEnabled(false);
                            } else {
                                reLockButton.setEnabled(true);
                                reLockButton.getBackground().setColorFilter(null);
                            }
                            break;
                        case 2:
                            resourceNameText.setText(currentReservation.getDescription());
                            if(action == 3) {
                                // Joins the denied or failed text with the message OblenexUtil
                                // gives for the result sub-code.
                                userMessage = getString(R.string.access_denied) + "\n" + OblenexUtil.getErrorMessage(result.getSubCode());
                            } else {
                                userMessage = getString(R.string.booking_failed) + "\n" + OblenexUtil.getErrorMessage(result.getSubCode());
                            }
                            statusText.setText(userMessage);
                            statusImage.setImageResource(R.drawable.reservation_error);
                            // A failed action 3 disables the button; a failed action 6 leaves it
                            // as it was.
                            if(action == 3) {
                                reLockButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                                reLockButton.setEnabled(false);
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Starts a per-second countdown of r milliseconds shown in t, stored in countDownTimer so
     * reply handling can cancel it; when it ends, t shows the booking-ended text and b is hidden.
     */
    private void startCountdown(long r, final TextView t, final Button b) {
        countDownTimer = new CountDownTimer(r, 1000) {
            @Override
            public void onTick(long l) {

                // Example: 3725000 ms left gives 3725 s, 1 hour, (3725 - 3600) / 60 = 2 minutes
                // and 5 seconds, shown as 01:02:05.
                int sec = (int) (l / 1000);
                int hours = sec / 3600;
                int minutes = (sec - (hours * 60 * 60)) / 60;
                int seconds = sec - (hours * 60 * 60) - (minutes * 60);
                t.setText(AppUtil.getContext().getString(R.string.time_left) + " " + String.format("%02d", hours) + ":" + String.format("%02d", minutes)
                        + ":" + String.format("%02d", seconds));
            }

            @Override
            public void onFinish() {
                t.setText(AppUtil.getContext().getString(R.string.booking_ends));
                b.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * Goes back to HomeActivity without any reservation call.
     */
    public void onClickReleaseLockButton(View view){
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_re_lock_resource);
        resourceNameText = findViewById(R.id.re_lock_resource_name);
        statusText = findViewById(R.id.re_lock_status);
        timeText = findViewById(R.id.current_reservation_time);
        statusImage = findViewById(R.id.re_lock_status_image);
        reLockButton = findViewById(R.id.re_lock_button);
        Intent intent = getIntent();
        resourceId = intent.getStringExtra("RESOURCE_ID");
        resourceName = intent.getStringExtra("RESOURCE_NAME");
        findCurrentReservation();
        // The button starts greyed and disabled and is only enabled below when a future release
        // time exists.
        if(currentReservation != null){
            reLockButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            reLockButton.setEnabled(false);
            resourceNameText.setText(currentReservation.getDescription());
            statusText.setVisibility(View.INVISIBLE);
            statusImage.setImageResource(R.drawable.reservation_info);
            String openUntil = currentReservation.getReservationReleaseTime();
            // The release time is parsed as epoch milliseconds; a positive duration until then
            // starts the countdown, otherwise the booking is shown as ended.
            if(openUntil != null && !openUntil.isEmpty()) {
                reLockButton.setVisibility(View.VISIBLE);
                long duration = OblenexUtil.elapsedBetween(new Date().getTime(), (new Date(Long.parseLong(openUntil))).getTime());
                if(duration > 0) {
                    reLockButton.setEnabled(true);
                    reLockButton.getBackground().setColorFilter(null);
                    startCountdown(duration, timeText, reLockButton);
                } else {
                    timeText.setText(R.string.booking_ends);
                    HomeActivity.reloadPending = true;
                }
            } else {
                // No release time, so action 3 is sent at once and its reply fills the screen.
                performLockAction(3);
            }
        } else {
            // No matching reservation: hide the button, show the passed name or nothing, and
            // report that the time has passed.
            reLockButton.setVisibility(View.GONE);
            statusText.setVisibility(View.INVISIBLE);
            if (resourceName != null) {
                resourceNameText.setText(resourceName);
            } else {
                resourceNameText.setText("");
            }
            String bookingTimeText = getString(R.string.time_has_exceeded);
            timeText.setText(bookingTimeText);
            HomeActivity.reloadPending = true;
        }
    }

    public void onClickBackButton(View view) { finish(); }

    public void onClickReLockButton (View view){
        performLockAction(6);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
