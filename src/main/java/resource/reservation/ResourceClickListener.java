/*
 * Starts an open or close operation when a reservation row is tapped. It first reads the row's
 * signal strength from the RSSI map kept by ResourceReservationListFragment, then checks network,
 * Bluetooth and the adapter's shared busy flag in that order, stopping at the first failed check
 * with a message. Only when all checks pass does it set the flag, show progress text and call
 * reserve, whose outcome comes back through OperationResultListener.
 */
package resource.reservation;

import android.view.View;
import android.widget.Toast;

import app.ble.util.AppUtil;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.securitas.securitasapp.R;

import java.util.HashMap;
import java.util.Objects;

class ResourceClickListener implements View.OnClickListener {
    final ResourceReservationListAdapter adapter;
    final ResourceReservationListAdapter.ReservationViewHolder holder;
    final int position;

    ResourceClickListener(
        ResourceReservationListAdapter adapter,
        ResourceReservationListAdapter.ReservationViewHolder holder,
        int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        OblenexUtil.animateHighlight(holder.itemLayout, null);

        HashMap<String, Integer> rssiByReservationId = ResourceReservationListFragment.rssiByResourceId;
        // The formatted MAC address is the key used to look up this row's signal strength.
        String resourceAddress = AppUtil.formatMacAddress(ResourceReservationListAdapter.getReservations(adapter).get(position).getMacAddress());
        int rssiValue = 0;

        if (rssiByReservationId != null && ResourceReservationListAdapter.getReservations(adapter) != null && resourceAddress != null && rssiByReservationId.containsKey(resourceAddress)) {
            rssiValue = Objects.requireNonNull(rssiByReservationId.get(resourceAddress));
        }

        // Zero means no reading was found, and -100 or lower counts as too weak; for example -72
        // proceeds, while -100, -110 or a missing entry show the not-in-range text.
        if (rssiValue == 0 || rssiValue <= -100) {
            holder.openingStatusView.setVisibility(View.VISIBLE);
            holder.openingStatusView.setText(ResourceReservationListAdapter.getContext(adapter).getString(R.string.resource_not_in_range));
            return;
        }

        if (AppUtil.isNetworkConnected(ResourceReservationListAdapter.getContext(adapter))) {
            if (AppUtil.isBluetoothEnabled()) {
                // The flag is static and shared by all rows, so only one operation runs at a time.
                if (ResourceReservationListAdapter.operationInProgress) {
                    Toast.makeText(
                        ResourceReservationListAdapter.getContext(adapter),
                        ResourceReservationListAdapter.getContext(adapter).getString(R.string.opening_does_not_start_while_one_is_ongoing),
                        Toast.LENGTH_SHORT).show();
                    AppUtil.logInfo("ResourceReservationListAdapter", "Cancelled: Another communication ongoing");
                    return;
                } else {
                    // Set before reserve is called so a second tap during the request is refused;
                    // OperationResultListener clears it for result codes 1 and 2.
                    ResourceReservationListAdapter.operationInProgress = true;
                    holder.openingStatusView.setVisibility(View.VISIBLE);

                    // Resources in ANY_USER_OPEN mode show closing text; every other mode shows
                    // opening text.
                    if(!ResourceReservationListAdapter.getReservations(adapter).get(position).getOperationMode().isEmpty() &&
                            ResourceReservationListAdapter.getReservations(adapter).get(position).getOperationMode().equals("ANY_USER_OPEN")) {
                        holder.openingStatusView.setText(ResourceReservationListAdapter.getContext(adapter).getString(R.string.closing));
                    } else {
                        holder.openingStatusView.setText(ResourceReservationListAdapter.getContext(adapter).getString(R.string.opening));
                    }

                    // Passing this listener lets the result handler reach the same holder, adapter
                    // and position.
                    ResourceLocationFragment.resourceRepository.reserve(ResourceReservationListAdapter.getReservations(adapter).get(position),
                                        1,
                                        new OperationResultListener(this));
                }
            } else {
                OblenexUtil.showResultDialog(ResourceReservationListAdapter.getContext(adapter), "RESULT_BLUETOOTH_DISABLED");
            }
        } else {
            Toast.makeText(
                ResourceReservationListAdapter.getContext(adapter),
                ResourceReservationListAdapter.getContext(adapter).getString(R.string.internet_not_available),
                Toast.LENGTH_SHORT).show();
            AppUtil.logInfo("ResourceReservationListAdapter", "Cancelled: Internet not available.");
        }
    }
}
