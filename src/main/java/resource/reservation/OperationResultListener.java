/*
 * Handles the result of a reservation started by a row tap: codes 1 and 2 both open the status
 * screen for the tapped row, hide that row's progress text and clear the adapter's shared busy
 * flag, and code 1 also sets HomeActivity.reloadPending. Any other code changes nothing.
 */
package resource.reservation;

import android.view.View;

import app.oblenex.ReservationService;

import fi.oblenex.bitwardskeyapp.HomeActivity;

class OperationResultListener implements ReservationService.ReservationResponseCallback {
    final ResourceClickListener clickListener;

    OperationResultListener(ResourceClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onReservationResponse(ReservationService.ResultCode resultCode, ReservationService.ReservationResponse reservationResponse) {
        switch (resultCode.getCode()) {
            case 1:
                // Show status fragment
                HomeActivity.reloadPending = true;
                showReservationStatus(clickListener, resultCode);

                // Reset processing view
                clickListener.holder.openingStatusView.setVisibility(View.GONE);
                // Clearing the flag lets ResourceClickListener accept the next tap on any row.
                ResourceReservationListAdapter.operationInProgress = false;
                break;

            case 2:
                // Show status fragment
                showReservationStatus(clickListener, resultCode);

                // Reset processing view
                clickListener.holder.openingStatusView.setVisibility(View.GONE);
                ResourceReservationListAdapter.operationInProgress = false;
                break;
        }
    }

    /**
     * Goes through the adapter's static accessor, using the position captured by the click
     * listener.
     */
    private static void showReservationStatus(
        ResourceClickListener clickListener, ReservationService.ResultCode resultCode) {
        ResourceReservationListAdapter.callShowReservationStatus(
            clickListener.adapter,
            clickListener.position,
            resultCode);
    }
}
