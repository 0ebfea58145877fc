/*
 * Turns a list of ListItem objects into rows for an access history list. Items flagged isDetail
 * become section headers built from their title; every other item is read as an access log sample
 * whose status and error reason pick an icon, a time label and a status text. getErrorMessage
 * turns application error codes into localized messages, and every row is reported as disabled so
 * none can be selected.
 */
package fi.oblenex.bitwardskeyapp;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.oblenex.ScanResult2;

import app.items.ListItem;

import fi.securitas.securitasapp.R;

import java.util.List;

/**
 * ResourceListAdapter shows section headers and resource access results.
 */

public class ResourceListAdapter extends BaseAdapter {

    /**
     * Static, so each new adapter overwrites the inflater shared by all instances with one from
     * its own context.
     */
    private static LayoutInflater inflater = null;
    Context context;
    /**
     * The caller's list is kept by reference, so later changes to it show up on the next getView
     * call.
     */
    private List<ListItem> resources;

    ResourceListAdapter(Context context, List<ListItem> resingle) {
        this.context = context;
        this.resources = resingle;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return resources.size();
    }

    @Override
    public Object getItem(int position) {
        return resources.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Detail items are section headers. Every other item is an access result row built from
        // its access log.
        if (resources.get(position).isDetail()) {
            View view = inflater.inflate(R.layout.layout_section_header, parent, false);
            //for Section row you will get only title

            TextView title = view.findViewById(R.id.section_title);
            // The title must contain at least one comma, because nameSplit[1] is read. Only the
            // part before the first comma is uppercased, and anything after a second comma is
            // dropped: "north wing,Door 3,extra" gives "NORTH WING,Door 3".
            String[] nameSplit = resources.get(position).getTitle().split(",");
            String titleCapitalize = nameSplit[0].toUpperCase();
            String titleUpdate = titleCapitalize + "," + nameSplit[1];
            title.setText(titleUpdate);

            TextView distance = view.findViewById(R.id.distance);
            distance.setText("");

            return view;
        }
        // A new row is inflated on every call; convertView is not reused, so no earlier row state
        // carries over.
        convertView = inflater.inflate(R.layout.resource_info_list, parent, false);
        TextView time = convertView.findViewById(R.id.resource_access_time);
        TextView tAccessStatus = convertView.findViewById(R.id.resource_access_status);
        ImageView status = convertView.findViewById(R.id.resource_access_status_image);

        if (resources.size() > 0) {
            ScanResult2.Sample accessLog = resources.get(position).getProfile();
            // The sample's timestamp is formatted with the shared OblenexUtil.timeFormat and
            // uppercased in every branch below.
            String timeNow = OblenexUtil.timeFormat.format(resources.get(position).getProfile().getTimestamp());

            // The access status selects the outcome: 1 is granted, 2 is denied, 3 is an
            // application error with a code in getErrorReason, and anything else is a generic
            // error.
            switch (accessLog.getAccessStatus()) {

                case 1:
                    status.setImageResource(R.drawable.resource_access_granted);
                    time.setText(timeNow.toUpperCase());
                    tAccessStatus.setText(R.string.access_granted);
                    break;
                case 2:
                    status.setImageResource(R.drawable.resource_access_denied);
                    time.setText(timeNow.toUpperCase());

                    // Within a denial, error reason 271 selects the schedule text, 272 the
                    // exception-schedule text, and any other reason the plain denial text.
                    if (accessLog.getErrorReason() == 271) {
                        tAccessStatus.setText(R.string.access_denied_by_schedule);
                    } else if (accessLog.getErrorReason() == 272) {
                        tAccessStatus.setText(R.string.access_denied_by_exception_schedule);
                    } else {
                        tAccessStatus.setText(R.string.access_denied);
                    }
                    break;
                case 3:
                    // Application Error codes
                    int errorStatus = accessLog.getErrorReason();
                    String resourceError = context.getString(R.string.access_error);
                    String errorMessage = getErrorMessage(context, errorStatus);

                    // The detail message is drawn at 0.7 of the normal text size in a fixed colour
                    // across its whole length, and placed on a second line under the generic
                    // access error text.
                    SpannableString errorString =  new SpannableString(errorMessage);
                    int errorStringLength = errorMessage.length();
                    errorString.setSpan(new RelativeSizeSpan(0.7f), 0, errorStringLength, 0);
                    errorString.setSpan(new ForegroundColorSpan(Color.parseColor("#88909C")), 0, errorStringLength, 0);

                    status.setImageResource(R.drawable.resource_access_denied);
                    time.setText(timeNow.toUpperCase());
                    tAccessStatus.setText(TextUtils.concat(resourceError, "\n", errorString));
                    break;
                // Statuses other than 1, 2 or 3, including 0, show the denied icon with only the
                // generic error text and no code detail.
                default:
                    status.setImageResource(R.drawable.resource_access_denied);
                    time.setText(timeNow.toUpperCase());
                    tAccessStatus.setText(R.string.access_error);
                    break;
            }
        }
        return convertView;
    }

    /**
     * Maps a negative application error code to a localized message. -4 and -15 share the
     * malfunction text; any code without a case, including zero or positive values, gets the
     * unknown error text. For example, -12 yields the resource_not_in_range string.
     */
    private String getErrorMessage(Context context, int value) {
        String errorMessage = "";
        String eMsg =  String.valueOf(value);
        switch (value) {
            case -1:
                errorMessage = context.getString(R.string.application_does_not_have_bluetooth_permission);
                break;
            case -2:
                errorMessage = context.getString(R.string.bluetooth_is_not_enabled);
                break;
            case -4:
            case -15:
                errorMessage = context.getString(R.string.resource_is_malfunctioning);
                break;
            case -3:
                errorMessage = context.getString(R.string.bluetooth_scan_failed);
                break;
            case -5:
                errorMessage = context.getString(R.string.bluetooth_connection_failed);
                break;
            case -6:
                errorMessage = context.getString(R.string.another_resource_connection_was_active);
                break;
            case -7:
                errorMessage = context.getString(R.string.another_bluetooth_connection_was_active);
                break;
            case -8:
                errorMessage = context.getString(R.string.bluetooth_device_is_not_resource);
                break;
            case -9:
                errorMessage = context.getString(R.string.application_does_not_have_nfc_permission);
                break;
            case -10:
                errorMessage = context.getString(R.string.bluetooth_was_disabled);
                break;
            case -11:
                errorMessage = context.getString(R.string.bad_mac_address);
                break;
            case -12:
                errorMessage = context.getString(R.string.resource_not_in_range);
                break;
            case -13:
                errorMessage = context.getString(R.string.resource_disconnected_connection);
                break;
            case -14:
                errorMessage = context.getString(R.string.resource_connection_timeout);
                break;
            default:
                errorMessage = context.getString(R.string.unknown_error);
                break;
        }
        return errorMessage;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

}
