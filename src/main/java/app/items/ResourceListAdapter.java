/*
 * Builds the rows of a ListView from a mixed list: section headers and support contacts,
 * installation requests in three states, update requests in two states, nearby uninstalled
 * devices, and the user's resources with booking times and signal bars. getView picks a layout
 * from the item's flags and title, fills it, and attaches listeners. Most listeners start an
 * activity with ids passed as Base64 extras. A tap on a resource row instead runs a Bluetooth open
 * through HomeActivity.apiClient.connectToResource. The static communicationOngoing and
 * selectedResource fields hold the one open in progress, and a second tap is refused until a
 * delayed restore step clears them. Booking rows start one CountDownTimer per position, which
 * getView cancels when that position is bound again.
 */
package app.items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.ble.util.AppUtil;
import app.oblenex.ResourceWrapper;
import app.oblenex.CodedException;
import app.oblenex.InstallationRequest;
import app.oblenex.OblenexApi;
import app.oblenex.ResourceUpdateManager;
import app.oblenex.ScanResult2;
import app.log.LongPressTouchListener;
import app.logic.MainLogic;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.ResourceInfoActivity;
import fi.oblenex.bitwardskeyapp.installer.app.InstallationRequestDetailsActivity;
import fi.oblenex.bitwardskeyapp.installer.app.PerformBLEInstallationActivity;
import fi.oblenex.bitwardskeyapp.installer.app.SelectResourceToInstallActivity;
import fi.oblenex.bitwardskeyapp.installer.app.TestInstalledResourceActivity;
import fi.oblenex.bitwardskeyapp.reservation.ReLockResourceActivity;
import fi.oblenex.bitwardskeyapp.update.resource.PerformBLEUpdateActivity;
import fi.oblenex.bitwardskeyapp.update.resource.TestUpdatedResourceActivity;
import fi.oblenex.bitwardskeyapp.update.resource.UpdateRequestDetailsActivity;
import fi.securitas.securitasapp.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The adapter keeps the caller's list itself, not a copy, so the caller can change that list and
 * have the new contents picked up the next time the ListView asks for rows.
 */
public class ResourceListAdapter extends BaseAdapter {

    /**
     * Used for inflating, string and dimension lookups, vibration, dialogs and every startActivity
     * call made by the row listeners.
     */
    private Context context;
    /**
     * Row data read by position in every method. A null list makes getCount return 0, so no rows
     * are requested.
     */
    private List<ListItem> items;
    /**
     * Account ids whose name has already been shown in a section header. Entries are only added,
     * never removed, so the set lives as long as this adapter.
     */
    private List<Integer> shownSectionIds;
    /**
     * Static, so it is shared by all adapter instances and replaced by each new constructor call.
     */
    private static LayoutInflater inflater = null;
    /**
     * Public and static, so it is one flag for the whole process. It is set to true just before
     * connectToResource and cleared by a delayed restore step or by a CodedException. Any tap made
     * while it is true is refused.
     */
    public static boolean communicationOngoing = false;
    /**
     * The resource of the open in progress. It is set when a tap passes the location and Bluetooth
     * checks, and it is cleared together with communicationOngoing.
     */
    public static ScanResult2 selectedResource;
    /**
     * A Handler made with the no-argument constructor binds to the looper of the thread that
     * builds the adapter. Every delayed re-enable and restore step below runs on that thread, and
     * those steps touch views, so the adapter has to be constructed on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Running booking timers, keyed by list position rather than by item. getView uses this to
     * cancel the timer of a row before it binds that position again.
     */
    private final SparseArray<CountDownTimer> countdowns = new SparseArray<>();

    /**
     * Resets the shared communicationOngoing flag. A new adapter therefore accepts taps even if an
     * open started by an earlier adapter never reached its restore step.
     */
    public ResourceListAdapter(Context context, List<ListItem> items) {
        this.context = context;
        if (this.items!=null ){
            this.items.clear();
        }
        this.items = items;
        shownSectionIds = new ArrayList<>();
        communicationOngoing = false;
        // The inflater is looked up from this adapter's context and then used by getView for every
        // row.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    /**
     * A null item list counts as zero rows, not as an error.
     */
    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns the ListItem itself. A position outside the list throws IndexOutOfBoundsException
     * from the List.
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is simply the position, so ids change whenever items are inserted or removed ahead of
     * a row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Together with isEnabled, this marks every row as disabled. The ListView's own item click and
     * selection never fire, and taps are handled only by the listeners that getView sets on views
     * inside each row.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Inflates a new row on every call and never reuses convertView, so each bind creates fresh
     * views and fresh listeners. The branches are tested in this order: isDetail, then isHeader,
     * then isExpandable, then isFlagged, and otherwise a resource row. The first match wins, so an
     * item that is both a header and flagged is shown as an installation request.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        View vi;
        String accountName = "";
        // Stops the timer left from the last bind of this position. Without this, the old timer
        // keeps ticking into the discarded row's TextView, and a row scrolled in and out
        // repeatedly would collect one live timer per bind.
        CountDownTimer previousCountdown = countdowns.get(position);
        if (previousCountdown != null) {
            previousCountdown.cancel();
            countdowns.remove(position);
        }


        // Detail items become either a section header (isEnabled false) or a support contact card
        // for one account (isEnabled true).
        if (items.get(position).isDetail()) {

            if (!items.get(position).isEnabled()) {
                vi = inflater.inflate(R.layout.layout_section_header, parent, false);
                RelativeLayout sectionHeaderLayout = vi.findViewById(R.id.layout_section_header);
                TextView accountNameView = vi.findViewById(R.id.account_name);

                // The account name starts hidden and is shown below only for the first header of
                // an account.
                accountNameView.setVisibility(View.GONE);


                // The header at the top of the list loses its background drawable, because passing
                // resource id 0 clears it.
                if (position == 0){
                    sectionHeaderLayout.setBackgroundResource(0);
                }
                final TextView sectionView = vi.findViewById(R.id.section_title);

                    // The email field holds the line shown as the section title when it has a real
                    // value.
                    String orgNameLine = items.get(position).getEmail();

                    // An account's name is shown only the first time a header with that non-zero
                    // account id is bound. For example, if two headers both carry account id 7,
                    // the first one shows the name and records 7, and the second one stays hidden.
                    // Rebinding the first header after scrolling also leaves it hidden, because 7
                    // is already recorded. Account id 0 is never recorded or shown.
                    if (items.get(position).getAccount() != null && items.get(position).getAccount().getAccountId() != 0 && !shownSectionIds.contains(items.get(position).getAccount().getAccountId())){
                        accountName = items.get(position).getAccount().getAccountName();
                        shownSectionIds.add(items.get(position).getAccount().getAccountId());

                          if (accountName != null && !accountName.isEmpty()) {
                             accountNameView.setVisibility(View.VISIBLE);
                             accountNameView.setText(accountName);
                            }
                    }
                    // The literal text "null" is treated like a missing value, so the item title
                    // is used instead.
                    if (orgNameLine == null || orgNameLine.isEmpty() || orgNameLine.equals("null") ){
                        sectionView.setText(items.get(position).getTitle());
                    }else {
                        sectionView.setText(orgNameLine);
                    }

                // The phone field of a header item is written into the view with id distance.
                final TextView sectionDetail = vi.findViewById(R.id.distance);
                sectionDetail.setText(items.get(position).getPhone());
            } else {
                // Support contact details of a single account
                ResourceWrapper account = items.get(position).getAccount();
                vi = inflater.inflate(R.layout.admin_info_for_single_account, parent, false);
                TextView accountNameView = vi.findViewById(R.id.account_name);
                TextView supportEmailView = vi.findViewById(R.id.support_email);
                TextView supportNumberView = vi.findViewById(R.id.support_number);

                if (account != null && account.getAccountName() != null && !account.getAccountName().isEmpty() && !account.getAccountName().equals("null")) {
                    accountNameView.setText(account.getAccountName());
                } else {
                    accountNameView.setText(context.getString(R.string.account_name) + " " + context.getString(R.string.not_available));
                }
                if (account != null && account.getSupportEmail() != null && !account.getSupportEmail().isEmpty() && !account.getSupportEmail().equals("null")) {
                    supportEmailView.setText(context.getString(R.string.email_hint) + ": " + account.getSupportEmail());
                } else {
                    supportEmailView.setText(context.getString(R.string.email_hint) + ": " + context.getString(R.string.not_available));
                }
                if (account != null && account.getSupportNumber() != null && !account.getSupportNumber().isEmpty() && !account.getSupportNumber().equals("null")) {
                    supportNumberView.setText(context.getString(R.string.phone_number) + ": " + account.getSupportNumber());
                } else {
                    supportNumberView.setText(context.getString(R.string.phone_number) + ": " + context.getString(R.string.not_available));
                }
            }

        } else if (items.get(position).isHeader() && !items.get(position).isDetail()) {
            // For header items, the title string picks the installation-request state. "PENDING"
            // and "ACCEPTED" have their own layouts, and any other title gets the completed
            // layout.
            if (items.get(position).getTitle().equals("PENDING")) {
                vi = inflater.inflate(R.layout.installation_request_list, parent, false);
                RelativeLayout installationRequestItemLayout = vi.findViewById(R.id.installation_request_list_item);
                RelativeLayout installationRequestInfoLayout = vi.findViewById(R.id.installation_request_info_layout);
                TextView installationRequestIdView = vi.findViewById(R.id.installation_request_name);
                TextView installationRequestDateView = vi.findViewById(R.id.installation_request_id);
                ImageView resourceTypeView = vi.findViewById(R.id.resource_type_image);
                ImageView installationStatusInfo = vi.findViewById(R.id.installation_request_info);
                InstallationRequest installationRequest = items.get(position).getSection();
                installationRequestIdView.setText(installationRequest.getName());
                // The second line joins the door id and the request id with one space. For
                // example, door "D12" and request "345" show "D12 345".
                installationRequestDateView.setText( installationRequest.getDoorId() + " " + installationRequest.getRequestId());
                resourceTypeView.setImageResource(R.drawable.ticket);
                installationStatusInfo.setImageResource(R.drawable.resource_info);
                // The row body and its info area launch different activities. Only the info layout
                // is disabled while a launch is settling.
                installationRequestItemLayout.setOnClickListener(view -> openSelectResourceToInstall(installationRequestInfoLayout, installationRequest, installationRequestItemLayout ,view));
                installationRequestInfoLayout.setOnClickListener(view -> openInstallationRequestInfo(installationRequestInfoLayout, installationRequest, installationRequestItemLayout, view));
            } else if (items.get(position).getTitle().equals("ACCEPTED")) {
                vi = inflater.inflate(R.layout.incomplete_installation_list, parent, false);
                RelativeLayout installationRequestItemLayout = vi.findViewById(R.id.incomplete_installation_list_item);
                RelativeLayout installationRequestInfoLayout = vi.findViewById(R.id.incomplete_installation_info_layout);
                TextView installationRequestIdView = vi.findViewById(R.id.incomplete_installation_resource_name);
                TextView installationRequestDateView = vi.findViewById(R.id.incomplete_installation_request_id);
                ImageView resourceTypeView = vi.findViewById(R.id.incomplete_installation_resource_type_image);
                ImageView installationStatusInfo = vi.findViewById(R.id.incomplete_installation_info);
                InstallationRequest installationRequest = items.get(position).getSection();
                installationRequestIdView.setText(installationRequest.getName());
                installationRequestDateView.setText(installationRequest.getDoorId() + " " + installationRequest.getRequestId());
                resourceTypeView.setImageResource(R.drawable.ticket);
                installationStatusInfo.setImageResource(R.drawable.resource_info);
                installationRequestItemLayout.setOnClickListener(view -> openIncompleteInstallation(installationRequestInfoLayout, installationRequest, installationRequestItemLayout, view));
                installationRequestInfoLayout.setOnClickListener(view -> openInstallationRequestInfoAccepted(installationRequestInfoLayout, installationRequest, installationRequestItemLayout, view));
            } else  {
                vi = inflater.inflate(R.layout.installation_completed_list, parent, false);
                RelativeLayout updatedResourceItemLayout = vi.findViewById(R.id.installed_resource_list_item);
                RelativeLayout updatedResourceInfoLayout = vi.findViewById(R.id.installed_resource_info_layout);
                TextView updatedResourceIdView = vi.findViewById(R.id.installed_resource_name);
                TextView updateRequestDateView = vi.findViewById(R.id.installation_request_id);
                ImageView updateStatus = vi.findViewById(R.id.installed_resource_opening_status_image);
                ImageView updateStatusInfo = vi.findViewById(R.id.installed_resource_info);
                InstallationRequest installationRequest = items.get(position).getSection();
                updatedResourceIdView.setText(items.get(position).getSection().getName());
                updateRequestDateView.setText(installationRequest.getDoorId() + " " + installationRequest.getRequestId());
                updateStatus.setImageResource(R.drawable.ticket);
                updateStatusInfo.setImageResource(R.drawable.resource_info);
                updatedResourceItemLayout.setOnClickListener(view -> openTestInstalledResource(updatedResourceInfoLayout, installationRequest, updatedResourceItemLayout, view));
                updatedResourceInfoLayout.setOnClickListener(view -> openInstallationRequestDetails(updatedResourceInfoLayout, installationRequest, updatedResourceItemLayout, view));
            }
        } else if (items.get(position).isExpandable() && !items.get(position).isDetail()) {
            if (items.get(position).getTitle().equals("PENDING")) {
                vi = inflater.inflate(R.layout.update_request_list, parent, false);
                RelativeLayout pendingUpdateItemLayout = vi.findViewById(R.id.update_request_list_item);
                RelativeLayout pendingUpdateInfoLayout = vi.findViewById(R.id.update_request_info_layout);
                TextView pendingUpdateNameView = vi.findViewById(R.id.update_request_name);
                TextView pendingUpdateIdView = vi.findViewById(R.id.update_request_id);
                ImageView resourceTypeView = vi.findViewById(R.id.resource_type_image);
                ImageView updateStatusInfo = vi.findViewById(R.id.update_request_info);
                ResourceUpdateManager.ResourceInfo resourceInfo = items.get(position).getGroup();
                pendingUpdateNameView.setText(resourceInfo.getDoorPositionDescription());
                // For pending updates, the second line shows only the manufacturer. The completed
                // layout below puts the ticket id in front of it.
                pendingUpdateIdView.setText(resourceInfo.getManufacturer());
                resourceTypeView.setImageResource(R.drawable.ticket);
                updateStatusInfo.setImageResource(R.drawable.resource_info);
                pendingUpdateItemLayout.setOnClickListener(view -> openPerformBleUpdate(pendingUpdateInfoLayout, resourceInfo, pendingUpdateItemLayout, view));
                pendingUpdateInfoLayout.setOnClickListener(view -> openPendingUpdateDetails(pendingUpdateInfoLayout, resourceInfo, pendingUpdateItemLayout, view));
            } else {
                vi = inflater.inflate(R.layout.update_completed_list, parent, false);
                RelativeLayout updatedResourceItemLayout = vi.findViewById(R.id.updated_resource_list_item);
                RelativeLayout updatedResourceInfoLayout = vi.findViewById(R.id.updated_resource_info_layout);
                TextView updatedResourceIdView = vi.findViewById(R.id.updated_resource_name);
                TextView updateRequestIdView = vi.findViewById(R.id.update_request_id);
                ImageView updateStatus = vi.findViewById(R.id.updated_resource_opening_status_image);
                ImageView updateStatusInfo = vi.findViewById(R.id.updated_resource_info);
                ResourceUpdateManager.ResourceInfo resourceInfo = items.get(position).getGroup();
                updatedResourceIdView.setText(items.get(position).getGroup().getDoorPositionDescription());
                // Joins the ticket id and the manufacturer with one space, for example "T-9 Acme".
                updateRequestIdView.setText(resourceInfo.getTicketId() + " " + resourceInfo.getManufacturer());
                updateStatus.setImageResource(R.drawable.ticket);
                updateStatusInfo.setImageResource(R.drawable.resource_info);
                updatedResourceItemLayout.setOnClickListener(view -> openTestUpdatedResource(updatedResourceInfoLayout, resourceInfo, updatedResourceItemLayout, view));
                updatedResourceInfoLayout.setOnClickListener(view -> openUpdatedResourceDetails(updatedResourceInfoLayout, resourceInfo, updatedResourceItemLayout, view));
            }
        } else if (items.get(position).isFlagged()) {
            vi = inflater.inflate(R.layout.uninstalled_resource_list, parent, false);
            RelativeLayout uninstalledResourceItemLayout = vi.findViewById(R.id.uninstalled_resource_list_item);
            TextView uninstalledResourceIdView = vi.findViewById(R.id.uninstalled_resource_name);
            TextView uninstalledResourceMacAddress = vi.findViewById(R.id.uninstalled_resource_mac_address);
            TextView uninstalledResourceRssi = vi.findViewById(R.id.uninstalled_resource_signal_strength);
            ImageView uninstalledResourceSignalStrength = vi.findViewById(R.id.uninstalled_resource_signal_strength_image);

            // A missing or empty device name is shown as "N/A", so the row never appears blank.
            if (items.get(position).getWrapper().getName() == null || items.get(position).getWrapper().getName().isEmpty()){
                uninstalledResourceIdView.setText("N/A");
            }else{
                uninstalledResourceIdView.setText(items.get(position).getWrapper().getName());
            }
            uninstalledResourceMacAddress.setText(items.get(position).getWrapper().getAddress());
            uninstalledResourceRssi.setText(String.valueOf(items.get(position).getWrapper().getRssi()));
            // The signal image on this row always uses the zero-strength drawable. Only the number
            // next to it reflects the actual RSSI.
            uninstalledResourceSignalStrength.setImageResource(R.drawable.horizontal_signal_strength_zero);
            // The scanned device is captured here, so a tap installs the device that was at this
            // position when the row was bound.
            ScanResult2 resourceToInstall = items.get(position).getWrapper();
            uninstalledResourceItemLayout.setOnClickListener(view -> openPerformBleInstallation(uninstalledResourceItemLayout, resourceToInstall, view));
        } else {
            // Resource rows. Bookable resources get reservation times and a countdown, and every
            // resource gets an in-range icon, signal bars, a tap-to-open action and an info
            // button.
            vi = inflater.inflate(R.layout.resource_list, parent, false);
            ConstraintLayout resourceItemLayout = vi.findViewById(R.id.resourceListItem);
            RelativeLayout resourceWrapper = vi.findViewById(R.id.resource_wrapper);

            LinearLayout timeDetailsLayout = vi.findViewById(R.id.resource_time_details_layout);
            TextView reservationStatus = vi.findViewById(R.id.resource_reservation_status);
            TextView totalDurationForBooking = vi.findViewById(R.id.resource_reservation_total_time);
            TextView pendingReservationTimeEnds = vi.findViewById(R.id.reserved_resource_time_ends);
            TextView pendingReservationTimeLeft = vi.findViewById(R.id.reserved_resource_time_left);
            TextView openingStatus = vi.findViewById(R.id.resource_opening_status);
            ImageView resourceNameOpeningStatus = vi.findViewById(R.id.resource_opened_or_not);
            ImageView resourceNameSignalStrength = vi.findViewById(R.id.rssi_strength);
            Button reservationAction = vi.findViewById(R.id.free_resource_number_category_or_floor);
            ImageView resourceInfo = vi.findViewById(R.id.resource_info);
            RelativeLayout resourceInfoLayout = vi.findViewById(R.id.resource_info_layout);
            ScanResult2 resource = items.get(position).getWrapper();
            // Resource type 1 marks a bookable resource. It gets a taller row with reservation
            // times, no pinning on long press, and taps that handleResourceTap ignores.
            if (resource.getResourceType() == 1) {
                timeDetailsLayout.setVisibility(View.VISIBLE);
                reservationStatus.setVisibility(View.VISIBLE);
                // The height is written straight into the existing layout params before the row is
                // laid out, and it comes from a dimension resource. Bookable rows use the taller
                // cell so there is room for the time details.
                resourceItemLayout.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.main_view_cell_height_any_user_resource);
                // The total booking time is hidden only in ANY_USER_UNTIL_OPEN mode. A null mode
                // or any other mode shows it.
                if (resource.getReservationOperationMode() != null) {
                    if (resource.getReservationOperationMode().equals("ANY_USER_UNTIL_OPEN")) {
                        totalDurationForBooking.setVisibility(View.GONE);
                    } else {
                        totalDurationForBooking.setVisibility(View.VISIBLE);
                    }
                } else {
                    totalDurationForBooking.setVisibility(View.VISIBLE);
                }
                // Only the first validity range is used below, and any later ranges are ignored.
                List<ScanResult2.TimeRange> timeRanges = resource.getValidityRanges();

                // Both values stay 0 when there is no range or the first range has already ended.
                // That later shows "00:00" and the free status.
                long reservationLength = 0;
                long timeRemaining = 0;

                // A booking counts as active only while the end of its first range is after the
                // current time. An empty range list skips straight to the free state.
                if (timeRanges.size() > 0 && timeRanges.get(0).getEnd().after(new Date())) {
                    Date anyUserStartTime = timeRanges.get(0).getStart();
                    Date anyUserEndTime = timeRanges.get(0).getEnd();
                    Date reservedTime = new Date();
                    // For example, if elapsedBetween returns 3,600,000 for a one-hour range, the
                    // length is (3,600,000 − 300,000) / 1000 = 3300.
                    reservationLength = (OblenexUtil.elapsedBetween(anyUserStartTime.getTime(), anyUserEndTime.getTime()) - 5 * 60 * 1000) / 1000; // Booked time minus 5 minutes, in seconds
                    // A non-empty releasing time switches the row to the rebook state and sets
                    // both the button text and the warning-coloured status.
                    if (resource.getReservationReleasingTime() != null && !resource.getReservationReleasingTime().isEmpty()) {
                        String reserved = context.getString(R.string.rebook);
                        reservationAction.setText(R.string.rebook);
                        reservationStatus.setTextColor(context.getResources().getColor(R.color.resource_reservation_status_text_warning));
                        reservationStatus.setText(reserved);
                        // When the releasing time is set, it is parsed as a millisecond timestamp
                        // and used as the end instead of the range end. A non-numeric value throws
                        // NumberFormatException out of getView.
                        timeRemaining = OblenexUtil.elapsedBetween(reservedTime.getTime(), Long.parseLong(resource.getReservationReleasingTime()));
                    } else {
                        // Without a releasing time, the remaining time runs to the end of the
                        // first range, and the button opens the resource.
                        timeRemaining = OblenexUtil.elapsedBetween(reservedTime.getTime(), timeRanges.get(0).getEnd().getTime());
                        String booked = context.getString(R.string.booked);
                        reservationAction.setText(R.string.open);
                        reservationStatus.setTextColor(context.getResources().getColor(R.color.resource_reservation_status_text_normal));
                        reservationStatus.setText(booked);
                    }
                }
                // With no active booking, reservationLength is still 0, so the total is formatted
                // from 0.
                totalDurationForBooking.setText(OblenexUtil.formatHoursAndMinutes(reservationLength));

                String timeLeftText = context.getString(R.string.booking_ends_at);
                // The end time printed here always comes from the first range's end, even when
                // timeRemaining was measured to the releasing time instead.
                if (timeRemaining > 0) {
                    // timeFormat is a shared formatter from the util class. It formats the range
                    // end, not the releasing time.
                    timeLeftText = timeLeftText + " " + OblenexUtil.timeFormat.format(timeRanges.get(0).getEnd()); //Reserved end time
                    // ANY_USER_UNTIL_OPEN rows clear both time texts and never start a countdown,
                    // so countdowns gets no entry for their position.
                    if (resource.getReservationOperationMode() != null && resource.getReservationOperationMode().equals("ANY_USER_UNTIL_OPEN")) {
                        pendingReservationTimeEnds.setText("");
                        pendingReservationTimeLeft.setText("");
                    } else {
                        pendingReservationTimeEnds.setText(timeLeftText);
                        // startCountdown stores the new timer as a tag on the TextView. The next
                        // line reads it back under the same key so the timer can be found and
                        // cancelled by position.
                        startCountdown(timeRemaining, pendingReservationTimeLeft);
                        countdowns.put(position, (CountDownTimer) pendingReservationTimeLeft.getTag(R.id.reserved_resource_time_left));
                    }
                } else {
                    // Expired or missing bookings show the fixed text "00:00" after the label, and
                    // the status is set to free in the warning colour.
                    timeLeftText = timeLeftText + " " + "00:00";
                    if (resource.getReservationOperationMode() != null && resource.getReservationOperationMode().equals("ANY_USER_UNTIL_OPEN")) {
                        pendingReservationTimeEnds.setText("");
                        pendingReservationTimeLeft.setText("");
                    } else {
                        pendingReservationTimeEnds.setText(timeLeftText);
                        pendingReservationTimeLeft.setText(context.getString(R.string.booking_ends));
                    }
                    String reserved = context.getString(R.string.free);
                    reservationStatus.setTextColor(context.getResources().getColor(R.color.resource_reservation_status_text_warning));
                    reservationStatus.setText(reserved);
                }
            } else {
                // Non-bookable resources use the compact cell height and hide every reservation
                // view.
                resourceItemLayout.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.main_view_cell_height_assigned_resource);
                timeDetailsLayout.setVisibility(View.GONE);
                reservationStatus.setVisibility(View.GONE);
                totalDurationForBooking.setVisibility(View.GONE);
            }

            if (items.size() > 0) {
                // The display name and the resource_details string are joined with no separator in
                // between.
                resourceInfo.setContentDescription(resource.getDisplayName() + context.getString(R.string.resource_details));

                // A resource that is not current gets the red info icon. handleResourceTap refuses
                // to open such a resource.
                if (resource.isCurrent()) {
                    resourceInfo.setImageResource(R.drawable.resource_info);
                } else {
                    resourceInfo.setImageResource(R.drawable.resource_info_red);
                }
            }

            resourceItemLayout.setOnClickListener(view -> touchResource(resource, view));
            // LongPressTouchListener runs the Runnable on a long press of the resource wrapper.
            // The Runnable does nothing for bookable resources, which have type 1.
            resourceWrapper.setOnTouchListener(new LongPressTouchListener(new Runnable() {
                @Override
                public void run() {
                    if (resource.getResourceType() != 1){
                        // The item is read again at press time. The dialog therefore uses whatever
                        // item is at this position when the press happens, not the one captured at
                        // bind time.
                        ScanResult2 resourceToPin = items.get(position).getWrapper();
                        // A shortcut needs a Bluetooth address. A null address, the literal text
                        // "null" in any case, or an empty string shows the cannot_make_shortcut
                        // toast instead.
                        if (resourceToPin.getAddress() != null && !"null".equalsIgnoreCase(resourceToPin.getAddress()) && !"".equals(resourceToPin.getAddress())) {
                            OblenexUtil.showShortcutDialog(context, items.get(position).getWrapper());
                        } else
                            Toast.makeText(context, context.getString(R.string.cannot_make_shortcut_no_bluetooth), Toast.LENGTH_LONG).show();
                    }
                }
            }));


            // Every tap on the reservation button starts the re-lock screen. Unlike the other
            // launches, this one does not disable the button.
            reservationAction.setOnClickListener(view -> openReLockResource(resource, view));


            // A tap on the wrapper starts an open. The row's status and icon views are passed
            // along so the connection callbacks can update this exact row.
            resourceWrapper.setOnClickListener(view -> handleResourceTap(resourceItemLayout, resource, position, openingStatus, resourceNameSignalStrength, resourceNameOpeningStatus, view));

            TextView resourceName = vi.findViewById(R.id.resource_name);
            resourceName.setText(resource.getDisplayName());


            // A resource counts as in range when its RSSI is at least -100 and not 0. For example,
            // -100 is in range, while -101 and 0 are out of range. Soft tokens and bookable
            // resources each have their own in-range and out-of-range icons.
            if (resource.getRssi() >= -100 && resource.getRssi() != 0)
                if (resource.isSoftToken())
                    resourceNameOpeningStatus.setImageResource(R.drawable.mobile_id_resource_in_range);
                else {
                    if (resource.getResourceType() == 1) {
                        resourceNameOpeningStatus.setImageResource(R.drawable.booked_resource_icon);
                    } else
                        resourceNameOpeningStatus.setImageResource(R.drawable.resource_in_range);
                }
            else {
                if (resource.isSoftToken())
                    resourceNameOpeningStatus.setImageResource(R.drawable.mobile_id_resource_out_of_range);
                else if (resource.getResourceType() == 1) {
                        resourceNameOpeningStatus.setImageResource(R.drawable.booked_resource_icon_grey);
                   }
                else
                        resourceNameOpeningStatus.setImageResource(R.drawable.resource_out_of_range);

            }
            // Signal bars by RSSI: 0 gives no signal, -55 gives full, -70 gives middle, -90 gives
            // low, and -101 or lower gives no signal. Checking 0 first keeps it out of the
            // full-strength branch, because 0 is above -60.
            if (resource.getRssi() == 0) {
                resourceNameSignalStrength.setImageResource(R.drawable.ble_no_signal);
            } else if (resource.getRssi() >= -60) {
                resourceNameSignalStrength.setImageResource(R.drawable.ble_full);
            } else if (resource.getRssi() >= -80) {
                resourceNameSignalStrength.setImageResource(R.drawable.ble_middle);
            } else if (resource.getRssi() >= -100) {
                resourceNameSignalStrength.setImageResource(R.drawable.ble_low);
            } else {
                resourceNameSignalStrength.setImageResource(R.drawable.ble_no_signal);
            }

            // The info area opens the resource details. The listener captures the resource of this
            // bind.
            resourceInfoLayout.setOnClickListener(v -> openResourceInfo(resourceInfoLayout, resource, resourceItemLayout, v));

        }
        return vi;
    }

    /**
     * Disables the info layout, not the row body, and then starts the screen for choosing what to
     * install. The request's resource id is Base64-encoded under INSTALLATION_REQUEST_DETAILS.
     * NEW_TASK lets startActivity work when the context is not an Activity. The info area takes no
     * taps until the delayed re-enable runs 4000 ms later.
     */
    private void openSelectResourceToInstall(RelativeLayout installationRequestInfoLayout, InstallationRequest installationRequest, RelativeLayout installationRequestItemLayout, View view) {
        installationRequestInfoLayout.setClickable(false);
        Intent openInstallationCheckActivity = new Intent(context, SelectResourceToInstallActivity.class);
        openInstallationCheckActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openInstallationCheckActivity.putExtra("INSTALLATION_REQUEST_DETAILS", OblenexUtil.encodeToBase64( installationRequest.getResourceId()));
        context.startActivity(openInstallationCheckActivity);
        OblenexUtil.animateHighlight(installationRequestItemLayout, null);
        int highlightDuration = 4000;
        // Posted on the adapter's handler. If the row is rebound before the 4000 ms are up, the
        // re-enable still runs on the old, discarded layout.
        handler.postDelayed(() -> restoreClickableInstallSelect(installationRequestInfoLayout), highlightDuration);
    }

    /**
     * Receives the info layout that was disabled earlier and makes it clickable again.
     */
    private static void restoreClickableInstallSelect(RelativeLayout installationRequestItemLayout){
        installationRequestItemLayout.setClickable(true);
    }

    /**
     * Used by the info area of completed installation rows. It sends the same extra under the same
     * key as the PENDING-row info tap, but its target is the details activity.
     */
    private void openInstallationRequestDetails(RelativeLayout installationRequestInfoLayout, InstallationRequest installationRequest, RelativeLayout installationRequestItemLayout, View view) {
        installationRequestInfoLayout.setClickable(false);
        Intent openInstallationCheckActivity = new Intent(context, InstallationRequestDetailsActivity.class);
        openInstallationCheckActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openInstallationCheckActivity.putExtra("INSTALLATION_REQUEST_DETAILS", OblenexUtil.encodeToBase64(installationRequest.getResourceId()));
        context.startActivity(openInstallationCheckActivity);
        OblenexUtil.animateHighlight(installationRequestItemLayout, null);
        int highlightDuration = 4000;
        // Four seconds after launch, the info layout of the completed row becomes clickable again.
        handler.postDelayed(() -> restoreClickableInstallDetails(installationRequestInfoLayout), highlightDuration);
    }

    /**
     * Re-enables the layout that openInstallationRequestDetails disabled.
     */
    private static void restoreClickableInstallDetails(RelativeLayout installationRequestItemLayout){
        installationRequestItemLayout.setClickable(true);
    }

    /**
     * Starts the BLE update for a pending update request. Besides the pending state and the Base64
     * resource id, it passes the MAC address as plain text under MAC_ADDRESS.
     */
    private void openPerformBleUpdate(RelativeLayout pendingUpdateInfoLayout, ResourceUpdateManager.ResourceInfo resourceInfo, RelativeLayout pendingUpdateItemLayout, View view) {
        pendingUpdateInfoLayout.setClickable(false);
        Intent openInstallationCheckActivity = new Intent(context, PerformBLEUpdateActivity.class);
        openInstallationCheckActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The state ("PENDING") and the Base64 of getResourceId() under "RESOURCE_ID" are read by the
        // target activity by these exact keys.
        openInstallationCheckActivity.putExtra("UPDATE_STATUS", "PENDING");
        openInstallationCheckActivity.putExtra("RESOURCE_ID", OblenexUtil.encodeToBase64(resourceInfo.getResourceId()));
        openInstallationCheckActivity.putExtra("MAC_ADDRESS", resourceInfo.getMacAddress());
        context.startActivity(openInstallationCheckActivity);
        OblenexUtil.animateHighlight(pendingUpdateItemLayout, null);
        int highlightDuration = 4000;
        handler.postDelayed(() -> restoreClickablePendingUpdate(pendingUpdateInfoLayout), highlightDuration);
    }

    /**
     * Re-enables the pending update row's info layout after the 4000 ms delay.
     */
    private static void restoreClickablePendingUpdate(RelativeLayout pendingUpdateItemLayout) {
        pendingUpdateItemLayout.setClickable(true);
    }

    /**
     * Opens the update request details with only the Base64 resource id. No state and no MAC
     * address are sent.
     */
    private void openPendingUpdateDetails(RelativeLayout pendingUpdateInfoLayout, ResourceUpdateManager.ResourceInfo resourceInfo, RelativeLayout pendingUpdateItemLayout, View view) {
        pendingUpdateInfoLayout.setClickable(false);
        Intent openInstallationCheckActivity = new Intent(context, UpdateRequestDetailsActivity.class);
        openInstallationCheckActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openInstallationCheckActivity.putExtra("RESOURCE_ID", OblenexUtil.encodeToBase64(resourceInfo.getResourceId()));
        context.startActivity(openInstallationCheckActivity);
        OblenexUtil.animateHighlight(pendingUpdateItemLayout, null);
        int highlightDuration = 4000;
        handler.postDelayed(() -> restoreClickableUpdateDetails(pendingUpdateInfoLayout), highlightDuration);
    }

    /**
     * Re-enables the info layout of a pending update after its details screen was opened.
     */
    private static void restoreClickableUpdateDetails(RelativeLayout pendingUpdateItemLayout){
        pendingUpdateItemLayout.setClickable(true);
    }

    /**
     * Starts the test screen for an updated resource. The flags are set to CLEAR_TOP alone,
     * without NEW_TASK. The extras are STATUS "TESTING", MAC_ADDRESS, and the Base64 resource id
     * under RESOURCE_ID.
     */
    private void openTestUpdatedResource(RelativeLayout updatedResourceInfoLayout, ResourceUpdateManager.ResourceInfo resourceInfo, RelativeLayout updatedResourceItemLayout, View view) {
        updatedResourceInfoLayout.setClickable(false);
        Intent openUpdateCheckActivity = new Intent(context, TestUpdatedResourceActivity.class);
        openUpdateCheckActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openUpdateCheckActivity.putExtra("STATUS", "TESTING");
        openUpdateCheckActivity.putExtra("MAC_ADDRESS", resourceInfo.getMacAddress());
        openUpdateCheckActivity.putExtra("RESOURCE_ID", OblenexUtil.encodeToBase64(resourceInfo.getResourceId()));
        context.startActivity(openUpdateCheckActivity);
        OblenexUtil.animateHighlight(updatedResourceItemLayout, null);
        int highlightDuration = 4000;
        handler.postDelayed(() -> restoreClickableTestedUpdate(updatedResourceInfoLayout), highlightDuration);
    }

    /**
     * Makes the completed update row's info layout clickable again after the 4000 ms delay.
     */
    private static void restoreClickableTestedUpdate(RelativeLayout updatedResourceItemLayout){
        updatedResourceItemLayout.setClickable(true);
    }

    /**
     * Opens the same details activity as openPendingUpdateDetails with the same single extra, here
     * from the completed-update row.
     */
    private void openUpdatedResourceDetails(RelativeLayout updatedResourceInfoLayout, ResourceUpdateManager.ResourceInfo resourceInfo, RelativeLayout updatedResourceItemLayout, View view) {
        updatedResourceInfoLayout.setClickable(false);
        Intent openInstallationCheckActivity = new Intent(context, UpdateRequestDetailsActivity.class);
        openInstallationCheckActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openInstallationCheckActivity.putExtra("RESOURCE_ID", OblenexUtil.encodeToBase64(resourceInfo.getResourceId()));
        context.startActivity(openInstallationCheckActivity);
        OblenexUtil.animateHighlight(updatedResourceItemLayout, null);
        int highlightDuration = 4000;
        handler.postDelayed(() -> restoreClickableUpdatedDetails(updatedResourceInfoLayout), highlightDuration);
    }

    /**
     * Re-enables the info layout of a completed update row.
     */
    private static void restoreClickableUpdatedDetails(RelativeLayout updatedResourceItemLayout){
        updatedResourceItemLayout.setClickable(true);
    }

    /**
     * Handles the info area of a PENDING installation row. The target and extra match
     * openInstallationRequestDetails.
     */
    private void openInstallationRequestInfo(RelativeLayout installationRequestInfoLayout, InstallationRequest installationRequestDetails, RelativeLayout installationRequestItemLayout, View view) {
        installationRequestInfoLayout.setClickable(false);
        Intent openInstallationCheckActivity = new Intent(context, InstallationRequestDetailsActivity.class);
        openInstallationCheckActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openInstallationCheckActivity.putExtra("INSTALLATION_REQUEST_DETAILS", OblenexUtil.encodeToBase64(installationRequestDetails.getResourceId()));
        context.startActivity(openInstallationCheckActivity);
        OblenexUtil.animateHighlight(installationRequestItemLayout, null);
        int highlightDuration = 4000;
        handler.postDelayed(() -> restoreClickableInstallRequestInfo(installationRequestInfoLayout), highlightDuration);
    }

    /**
     * Re-enables the PENDING row's info layout after its details screen was opened.
     */
    private static void restoreClickableInstallRequestInfo(RelativeLayout installationRequestItemLayout){
        installationRequestItemLayout.setClickable(true);
    }

    /**
     * Starts installation of a scanned device. The device is identified only by its address under
     * RESOURCE_MAC_ADDRESS, with INSTALLATION_STATUS "PENDING". Here the row body itself is
     * disabled, because this layout has no separate info area.
     */
    private void openPerformBleInstallation(RelativeLayout uninstalledResourceItemLayout, ScanResult2 resourceToInstall, View view) {
        uninstalledResourceItemLayout.setClickable(false);
        Intent performBleInstallationIntent = new Intent(context, PerformBLEInstallationActivity.class);
        performBleInstallationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        performBleInstallationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        performBleInstallationIntent.putExtra("INSTALLATION_STATUS", "PENDING");
        performBleInstallationIntent.putExtra("RESOURCE_MAC_ADDRESS", resourceToInstall.getAddress());
        context.startActivity(performBleInstallationIntent);
        OblenexUtil.animateHighlight(uninstalledResourceItemLayout, null);
        int highlightDuration = 4000;
        handler.postDelayed(() -> restoreClickablePerformInstall(uninstalledResourceItemLayout), highlightDuration);

    }

    /**
     * Re-enables the uninstalled device row 4000 ms after the installation screen was started.
     */
    private static void restoreClickablePerformInstall(RelativeLayout uninstalledResourceItemLayout){
        uninstalledResourceItemLayout.setClickable(true);
    }

    /**
     * Starts the same installation activity as a scanned-device tap, but with status INCOMPLETE
     * and a Base64 resource id in place of the MAC address.
     */
    private void openIncompleteInstallation(RelativeLayout incompleteInstallationInfoLayout, InstallationRequest installationRequest, RelativeLayout incompleteInstallationItemLayout, View view) {
        incompleteInstallationInfoLayout.setClickable(false);
        Intent openInstallationCheckActivity = new Intent(context, PerformBLEInstallationActivity.class);
        openInstallationCheckActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openInstallationCheckActivity.putExtra("INSTALLATION_STATUS", "INCOMPLETE");
        openInstallationCheckActivity.putExtra("RESOURCE_ID", OblenexUtil.encodeToBase64(installationRequest.getResourceId()));
        context.startActivity(openInstallationCheckActivity);
        OblenexUtil.animateHighlight(incompleteInstallationItemLayout, null);
        int highlightDuration = 4000;
        handler.postDelayed(() -> restoreClickableIncomplete(incompleteInstallationInfoLayout), highlightDuration);

    }

    /**
     * Re-enables the ACCEPTED row's info layout after the delay.
     */
    private static void restoreClickableIncomplete(RelativeLayout incompleteInstallationItemLayout){
        incompleteInstallationItemLayout.setClickable(true);
    }

    /**
     * Handles the info area of an ACCEPTED row. It opens the installation request details with the
     * Base64 resource id, just like the PENDING and completed info taps.
     */
    private void openInstallationRequestInfoAccepted(RelativeLayout incompleteInstallationInfoLayout, InstallationRequest installationRequest, RelativeLayout incompleteInstallationItemLayout, View view) {
        incompleteInstallationInfoLayout.setClickable(false);
        Intent openInstallationCheckActivity = new Intent(context, InstallationRequestDetailsActivity.class);
        openInstallationCheckActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openInstallationCheckActivity.putExtra("INSTALLATION_REQUEST_DETAILS", OblenexUtil.encodeToBase64( installationRequest.getResourceId()));
        context.startActivity(openInstallationCheckActivity);
        OblenexUtil.animateHighlight(incompleteInstallationItemLayout, null);
        int highlightDuration = 4000;
        handler.postDelayed(() -> restoreClickableIncompleteInfo(incompleteInstallationInfoLayout), highlightDuration);
    }

    /**
     * Makes the ACCEPTED row's info layout clickable again.
     */
    private static void restoreClickableIncompleteInfo(RelativeLayout incompleteInstallationItemLayout){
        incompleteInstallationItemLayout.setClickable(true);
    }

    /**
     * Starts the test screen for an installed resource with CLEAR_TOP only. The MAC address goes
     * under RESOURCE_MAC_ADDRESS here, while the updated-resource test uses MAC_ADDRESS. Each
     * receiving activity has to read the key its own intent uses.
     */
    private void openTestInstalledResource(RelativeLayout installedResourceInfoLayout, InstallationRequest installationRequest, RelativeLayout installedResourceItemLayout, View view) {
        installedResourceInfoLayout.setClickable(false);
        Intent openInstallationCheckActivity = new Intent(context, TestInstalledResourceActivity.class);
        openInstallationCheckActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openInstallationCheckActivity.putExtra("STATUS", "TESTING");
        openInstallationCheckActivity.putExtra("RESOURCE_MAC_ADDRESS", installationRequest.getMacAddress());
        openInstallationCheckActivity.putExtra("RESOURCE_ID", OblenexUtil.encodeToBase64(installationRequest.getResourceId()));
        context.startActivity(openInstallationCheckActivity);
        OblenexUtil.animateHighlight(installedResourceItemLayout, null);
        int highlightDuration = 4000;
        handler.postDelayed(() -> restoreClickableTestedInstalled(installedResourceInfoLayout), highlightDuration);
    }

    /**
     * Re-enables the completed installation row's info layout after the test screen was started.
     */
    private static void restoreClickableTestedInstalled(RelativeLayout installedResourceItemLayout){
        installedResourceItemLayout.setClickable(true);
    }

    /**
     * Encodes the raw id bytes with AppUtil.bytesToBase64, where the request-based launches encode
     * getResourceId with the util class. Because the resource row is a ConstraintLayout, it is
     * passed as the second argument of animateHighlight.
     */
    private void openResourceInfo(RelativeLayout resourceInfoLayout, ScanResult2 resource, ConstraintLayout resourceItemLayout, View v) {
        resourceInfoLayout.setClickable(false);
        Intent openResourceInfoActivity = new Intent(context, ResourceInfoActivity.class);
        openResourceInfoActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The resource id is passed Base64-encoded under "RESOURCE_ID".
        openResourceInfoActivity.putExtra("RESOURCE_ID", AppUtil.bytesToBase64(resource.getIdBytes()));
        context.startActivity(openResourceInfoActivity);


        OblenexUtil.animateHighlight(null, resourceItemLayout);
        // This local main-thread handler hides the adapter's handler field for the rest of the
        // method, so the re-enable is posted to the main looper.
        Handler handler = AppUtil.getMainHandler();

        int highlightDuration = 4000;
        handler.postDelayed(() -> restoreClickableResourceInfo(resourceInfoLayout), highlightDuration); //wait for some seconds and make the info button clickable again

    }

    /**
     * Makes the resource info button clickable again 4000 ms after the details screen was opened.
     */
    private static void restoreClickableResourceInfo(RelativeLayout resourceItemLayout){
        resourceItemLayout.setClickable(true);
    }

    private static void touchResource(ScanResult2 resource, View view) {
        resource.getResourceType();
    }

    /**
     * Opens the re-lock screen with the resource's Base64 id bytes and its display name.
     * SINGLE_TOP keeps a new instance from being started when one is already on top of the task.
     */
    private void openReLockResource(ScanResult2 resource, View view) {
        Intent relockActivity = new Intent(context, ReLockResourceActivity.class);
        relockActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        relockActivity.putExtra("RESOURCE_ID", AppUtil.bytesToBase64(resource.getIdBytes()));
        relockActivity.putExtra("RESOURCE_NAME", resource.getDisplayName());
        context.startActivity(relockActivity);
    }

    /**
     * Checks run in a fixed order, and each failure stops the open with its own feedback: location
     * service, then Bluetooth, then range, then an open already in progress, then access. Bookable
     * resources still get the highlight animation before they return.
     */
    private void handleResourceTap(ConstraintLayout resourceItemLayout, ScanResult2 resource, int position, TextView openingStatus, ImageView signalStrength, ImageView resourceOpenedOrNot, View view) {
        OblenexUtil.animateHighlight(null, resourceItemLayout);
        // This 2000 ms delay is used only to hide the not-in-range message. The connection results
        // use their own 4000 ms delays.
        int highlightDuration = 2000;

        if (resource.getResourceType() == 1) {
            return;
        }

        // When location is off, only the location dialog is shown. When Bluetooth is off, the
        // device vibrates and the Bluetooth dialog is shown.
        if (OblenexUtil.isLocationEnabled(context)) {
            if (AppUtil.isBluetoothEnabled()) {
                // The shared field is set before the in-range and in-progress checks. A tap that
                // is then refused because another open is running overwrites the selected resource
                // of that running open.
                selectedResource = items.get(position).getWrapper();
                AppUtil.logInfo(ResourceListAdapter.class.getSimpleName(), "TAPPED: " + selectedResource.getDisplayName());

                // An RSSI of 0 counts as out of range, matching the icon logic in getView. This
                // path never sets communicationOngoing, so it needs no restore step and only hides
                // the message.
                if (selectedResource != null && selectedResource.getRssi() == 0) {
                    OblenexUtil.vibrate(context, OblenexUtil.accessDeniedPattern);
                    openingStatus.setVisibility(View.VISIBLE);
                    openingStatus.setText(R.string.resource_not_in_range);
                    handler.postDelayed(() -> hideView(openingStatus), highlightDuration);
                    AppUtil.logInfo(ResourceListAdapter.class.getSimpleName(), "Cancelled: Resource is not in range!");
                    return;
                }

                // Only one open can run at a time across all rows and adapters. Any tap made
                // before the running open's delayed restore step is refused with a toast and a
                // vibration.
                if (!communicationOngoing) {
                    LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.list_layout_controller);
                    OblenexUtil.vibrate(context, OblenexUtil.operationStartPattern);
                    resourceItemLayout.setLayoutAnimation(controller);

                    // Access depends on isCurrent of the resource captured at bind time, not on
                    // the freshly read selectedResource.
                    boolean access_granted = resource.isCurrent();
                    if (access_granted) {

                        if (selectedResource != null) {
                            // The flag is set before the call, so a tap arriving while the
                            // connection runs is refused.
                            communicationOngoing = true;

                            try {
                                // Each callback updates this row's icon and status text, restarts
                                // the background scan when a HomeActivity is current, and posts a
                                // restore step 4000 ms later. Only that restore step clears
                                // communicationOngoing and selectedResource.
                                HomeActivity.apiClient.connectToResource(selectedResource, new OblenexApi.BleResourceCallback() {

                                    @Override
                                    public void onResourceNotFound(ScanResult2 resource1) {
                                        // Marks the row as out of range, both in its signal bars
                                        // and in its icon. It then hides the text after 4000 ms
                                        // and clears the shared state.
                                        AppUtil.logInfo(ResourceListAdapter.class.getSimpleName(), "Resource not found!");
                                        openingStatus.setText(R.string.resource_not_found);
                                        OblenexUtil.vibrate(context, OblenexUtil.resourceNotFoundPattern);
                                        signalStrength.setImageResource(R.drawable.ble_no_signal);
                                        if (resource1.isSoftToken()) {
                                            resourceOpenedOrNot.setImageResource(R.drawable.mobile_id_resource_out_of_range);
                                        } else
                                            resourceOpenedOrNot.setImageResource(R.drawable.resource_out_of_range);
                                        HomeActivity currentActivity = HomeActivity.currentActivity;
                                        if (currentActivity != null) {
                                            currentActivity.startBackgroundScan();
                                        }
                                        handler.postDelayed(() -> hideTextView(openingStatus), 4000);
                                    }

                                    @Override
                                    public void onResourcesFound(List<ScanResult2> resources, OblenexApi.ResourceCallback callback) {
                                        // Always continues with the first candidate. An empty list
                                        // would throw IndexOutOfBoundsException from
                                        // resources.get(0).
                                        Toast.makeText(context, context.getString(R.string.found_resources_autoselecting_one), Toast.LENGTH_SHORT).show();
                                        AppUtil.logInfo(ResourceListAdapter.class.getSimpleName(), "Found multiple resources, selecting first from the list: " + resources.get(0));
                                        callback.onResult(resources.get(0));
                                    }

                                    @Override
                                    public void onAccessGranted(ScanResult2 resource) {
                                        // Shows the granted icon for either kind of resource, then
                                        // picks the text and vibration pattern below.
                                        AppUtil.logInfo(ResourceListAdapter.class.getSimpleName(), "Access granted! [" + resource.getAddress() + "]");
                                        if (resource.isSoftToken()) {
                                            resourceOpenedOrNot.setImageResource(R.drawable.mobile_id_access_granted);
                                        } else {
                                            resourceOpenedOrNot.setImageResource(R.drawable.resource_access_granted);
                                        }

                                        // For soft tokens, granted access still reports
                                        // an expired mobile ID when isCurrent() is false.
                                        if (resource.isSoftToken()) {
                                            if (resource.isCurrent()) {
                                                OblenexUtil.vibrate(context, OblenexUtil.accessGrantedPattern);
                                                openingStatus.setText(R.string.identified);
                                            } else {
                                                OblenexUtil.vibrate(context, OblenexUtil.accessDeniedPattern);
                                                openingStatus.setText(R.string.your_mobile_id_has_expired);
                                            }
                                        } else {
                                            OblenexUtil.vibrate(context, OblenexUtil.accessGrantedPattern);
                                            openingStatus.setText(R.string.access_granted);
                                        }
                                        HomeActivity currentActivity = HomeActivity.currentActivity;
                                        if (currentActivity != null) {
                                            currentActivity.startBackgroundScan();
                                        }
                                        // For 4000 ms after access is granted, the result stays
                                        // visible and new taps are refused. After that, the
                                        // in-range icon comes back and the status text is hidden.
                                        handler.postDelayed(() -> restoreAfterGranted(resource, resourceOpenedOrNot, openingStatus), 4000);
                                    }

                                    @Override
                                    public void onAccessDenied(ScanResult2 resource, int reason) {
                                        // The reason code is logged in decimal, while the checks
                                        // below compare it against hex constants.
                                        AppUtil.logInfo(ResourceListAdapter.class.getSimpleName(), "Access denied " + resource.getDisplayName() + "  reason code: " + reason);
                                        if (resource.isSoftToken()) {
                                            resourceOpenedOrNot.setImageResource(R.drawable.mobile_id_access_denied);
                                        } else {
                                            resourceOpenedOrNot.setImageResource(R.drawable.resource_access_denied);
                                        }

                                        OblenexUtil.vibrate(context, OblenexUtil.accessDeniedPattern);
                                        if (resource.isSoftToken()) {
                                            openingStatus.setText(R.string.unidentified);
                                        } else {
                                            // Reason codes map to their own text only for
                                            // resources that are not soft tokens. Soft tokens
                                            // always show "unidentified".
                                            if (reason == 0x0000010F) {
                                                // 0x0000010F and 0x00000110 pick the two schedule
                                                // texts, and any other code shows the plain
                                                // access_denied text.
                                                openingStatus.setText(R.string.access_denied_by_schedule);
                                            } else if (reason == 0x00000110) {
                                                openingStatus.setText(R.string.access_denied_by_exception_schedule);
                                            } else {
                                                openingStatus.setText(R.string.access_denied);
                                            }
                                        }
                                        HomeActivity currentActivity = HomeActivity.currentActivity;
                                        if (currentActivity != null) {
                                            currentActivity.startBackgroundScan();
                                        }
                                        // Like a granted result, a denial puts back the in-range
                                        // icon after 4000 ms.
                                        handler.postDelayed(() -> restoreAfterDenied(resource, resourceOpenedOrNot, openingStatus), 4000);
                                    }

                                    @Override
                                    public void onAccessError(ScanResult2 resource, int failureReason) {
                                        // The status first gets the text MainLogic gives for the
                                        // code. The switch below may replace it.
                                        AppUtil.logInfo(ResourceListAdapter.class.getSimpleName(), "Error occured, code:  " + failureReason);
                                        if (resource.isSoftToken()) {
                                            resourceOpenedOrNot.setImageResource(R.drawable.mobile_id_access_denied);
                                        } else {
                                            resourceOpenedOrNot.setImageResource(R.drawable.resource_access_denied);
                                        }

                                        String errorMessage;
                                        errorMessage = MainLogic.getErrorMessage(failureReason);

                                        openingStatus.setText(errorMessage);
                                        OblenexUtil.vibrate(context, OblenexUtil.errorPattern);

                                        // Code -12 replaces the message with resource_not_found
                                        // and clears the signal bars. Code 0x00000111 keeps the
                                        // message and also shows the app-update dialog. Every
                                        // other code keeps only the message.
                                        switch (failureReason) {
                                            case -12:
                                                openingStatus.setText(R.string.resource_not_found);
                                                signalStrength.setImageResource(R.drawable.ble_no_signal);
                                                break;
                                            case 0x00000111:
                                                OblenexUtil.showAppUpdateRequiredDialog(context);
                                                break;
                                        }

                                        HomeActivity currentActivity = HomeActivity.currentActivity;
                                        if (currentActivity != null) {
                                            currentActivity.startBackgroundScan();
                                        }
                                        // After an error, the row returns to the out-of-range icon
                                        // instead of the in-range one.
                                        handler.postDelayed(() -> restoreAfterError(resource, resourceOpenedOrNot, openingStatus), 4000);
                                    }

                                    // Clears the shared state first, so the next tap can start a
                                    // new open, and then restores the in-range icon.
                                    private void restoreAfterGranted(ScanResult2 resource, ImageView resourceOpenedOrNot, TextView openingStatus) {
                                        communicationOngoing = false;
                                        selectedResource = null;
                                        if (resource.isSoftToken()) {
                                            resourceOpenedOrNot.setImageResource(R.drawable.mobile_id_resource_in_range);
                                        } else
                                            resourceOpenedOrNot.setImageResource(R.drawable.resource_in_range);
                                        openingStatus.setVisibility(View.GONE);
                                    }

                                    // Works the same as restoreAfterGranted. Both a denial and a
                                    // grant leave the resource shown as in range.
                                    private void restoreAfterDenied(ScanResult2 resource, ImageView resourceOpenedOrNot, TextView openingStatus) {
                                        communicationOngoing = false;
                                        selectedResource = null;
                                        if (resource.isSoftToken()) {
                                            resourceOpenedOrNot.setImageResource(R.drawable.mobile_id_resource_in_range);
                                        } else
                                            resourceOpenedOrNot.setImageResource(R.drawable.resource_in_range);
                                        openingStatus.setVisibility(View.GONE);
                                    }

                                    // After an error, the row ends in the out-of-range icon, which
                                    // only a later getView bind with a non-zero RSSI can change.
                                    private void restoreAfterError(ScanResult2 resource, ImageView resourceOpenedOrNot, TextView openingStatus) {
                                        communicationOngoing = false;
                                        selectedResource = null;
                                        if (resource.isSoftToken()) {
                                            resourceOpenedOrNot.setImageResource(R.drawable.mobile_id_resource_out_of_range);
                                        } else
                                            resourceOpenedOrNot.setImageResource(R.drawable.resource_out_of_range);
                                        openingStatus.setVisibility(View.GONE);
                                    }

                                    // Used only after a not-found result. It leaves the
                                    // out-of-range icons that onResourceNotFound already set.
                                    private void hideTextView(TextView openingStatus) {
                                        communicationOngoing = false;
                                        selectedResource = null;
                                        openingStatus.setVisibility(View.GONE);
                                    }
                                });
                            } catch (CodedException ex) {
                                // A failure thrown by connectToResource clears the shared state
                                // immediately. No "opening" text is shown and no restore step is
                                // posted.
                                AppUtil.logError(ResourceListAdapter.class.getSimpleName(), ex.getMessage(), ex);
                                communicationOngoing = false;
                                selectedResource = null;
                                return;
                            }

                            // Shown once connectToResource returns without throwing. A later
                            // callback replaces this text and hides it after its delay.
                            openingStatus.setVisibility(View.VISIBLE);
                            openingStatus.setText(R.string.opening);
                        } else {
                            // Reached only if selectedResource is null after it was assigned from
                            // the item at this position.
                            Toast.makeText(context, context.getString(R.string.mac_address_is_not_valid), Toast.LENGTH_SHORT).show();
                            AppUtil.logInfo(ResourceListAdapter.class.getSimpleName(), "Cancelled: Mac address is not valid");
                        }
                    } else {
                        // Resources that are not current are refused here, before any connection
                        // starts and without touching communicationOngoing.
                        Toast.makeText(context, context.getString(R.string.you_do_not_have_access_right), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.opening_does_not_start_while_one_is_ongoing), Toast.LENGTH_SHORT).show();
                    OblenexUtil.vibrate(context, OblenexUtil.accessDeniedPattern);
                    AppUtil.logInfo(ResourceListAdapter.class.getSimpleName(), "Cancelled: Another communication ongoing");
                }
            } else {
                OblenexUtil.vibrate(context, OblenexUtil.accessDeniedPattern);
                // The result dialog is chosen by this string key, and the location check below
                // uses a different key.
                OblenexUtil.showResultDialog(context, "RESULT_BLUETOOTH_DISABLED");
            }
        } else {
            OblenexUtil.showResultDialog(context, "RESULT_LOCATION_SERVICE_DISABLED");
        }
    }

    /**
     * Only hides the view. No shared state needs clearing on the not-in-range path that uses it.
     */
    private static void hideView(TextView openingStatus) {
        openingStatus.setVisibility(View.GONE);
    }

    /**
     * millis is the total duration to count down, and the display updates once per second (the
     * 1000 ms interval). A millis value of 0 or less makes the timer finish almost at once, but
     * getView starts it only when the remaining time is above zero.
     */
    public void startCountdown(long millis, TextView pendingReservationTimeLeft) {
        // CountDownTimer delivers its ticks on the looper of the thread that starts it, here the
        // UI thread running getView. The timer is kept as a tag on this TextView so getView can
        // cancel it when the row's position is bound again.
        CountDownTimer countdown = new CountDownTimer(millis, 1000) {
            public void onTick(long millisUntilFinished) {
                // The label is read from the application context on every tick, not from the
                // adapter's context.
                String localeTimer = AppUtil.getContext().getString(R.string.time_left);
                // For example, 3,725,400 ms gives 3725 seconds, which is 1 hour, (3725 − 3600) /
                // 60 = 2 minutes and 3725 − 3600 − 120 = 5 seconds. That is shown as "01:02:05".
                // Hours are not capped at 24, so 30 hours shows as "30:00:00".
                int seconds = (int) (millisUntilFinished / 1000);
                int hours = seconds / (60 * 60);
                int minutes = (seconds - hours * 60 * 60) / 60;
                int secondsLeft = seconds - hours * 60 * 60 - minutes * 60;

                String timerDisplayHours = String.format("%02d", hours);
                String timerDisplayMinutes = String.format("%02d", minutes);
                String timerDisplaySeconds = String.format("%02d", secondsLeft);
                pendingReservationTimeLeft.setText(localeTimer + " " + timerDisplayHours + ":" + timerDisplayMinutes + ":" + timerDisplaySeconds + "");

            }

            // When the time is up, the booking_ends text replaces the time display. No other view
            // in the row changes until the next bind.
            public void onFinish() {
                String bookingEnded = AppUtil.getContext().getString(R.string.booking_ends);
                pendingReservationTimeLeft.setText(bookingEnded);
            }
        }.start();
        // The view id reserved_resource_time_left doubles as the tag key. getView reads the timer
        // back with the same key to record it in countdowns.
        pendingReservationTimeLeft.setTag(R.id.reserved_resource_time_left, countdown);
    }
}
