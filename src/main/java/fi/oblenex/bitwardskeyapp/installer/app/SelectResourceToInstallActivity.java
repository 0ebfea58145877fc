/*
 * Lists nearby Bluetooth devices that can be installed for the installation request chosen on the
 * previous screen, and opens the NFC installation or the request details from there. onResume
 * looks up the request from the intent extra and calls resetAndScan, which clears the static
 * lists, registers scanCallback and starts refreshList polling. Each scan result is appended to
 * scanResults and resourceItems once per address, filtered by isSelectedResource while the filter
 * switch is on. That filter depends on resourceList, which fetchResourceList fills asynchronously
 * about two seconds after onCreate or a scan-button press. The static isResumed flag, set in
 * onResume and cleared in onPause, gates both scanning and the refresh polling.
 */
package fi.oblenex.bitwardskeyapp.installer.app;

import android.bluetooth.le.ScanRecord;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.oblenex.CodedException;
import app.oblenex.InstallationRequest;
import app.oblenex.DeviceInfo;
import app.oblenex.OblenexApi;
import app.oblenex.ScanResult2;

import com.wang.avi.AVLoadingIndicatorView;

import app.ble.util.AppUtil;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.items.ListItem;
import app.items.ResourceListAdapter;
import app.items.FlaggedItem;

public class SelectResourceToInstallActivity extends NFCServicePreferredActivity {

    // views
    TextView requestNameView;
    TextView requestIdView;
    TextView emptyHeaderView;
    TextView emptyBodyView;
    Switch scanFilterSwitch;
    AVLoadingIndicatorView scanProgressWheel;
    Button restartScanButton;
    ListView resourceListView;

    ResourceListAdapter resourceAdapter;

    // data structures
    public static List<DeviceInfo> resourceList;
    /**
     * Results already listed, kept only to reject a second result with the same address; replaced
     * with a new empty list by every resetAndScan.
     */
    public static List<ScanResult2> scanResults;
    /**
     * Rows handed to ResourceListAdapter; grows alongside scanResults, since both get an entry in
     * the same step of onResourceFound.
     */
    public static List<ListItem> resourceItems;

    // selected installation request
    public static InstallationRequest selectedRequest;

    // cancel resource scanning when activity not resumed
    static boolean isResumed;

    /** Used to scroll back to an approximated position when view rebuilt on first scan. */
    private static int listTopOffset;

    /**
     * Registered in startScan and unregistered in stopScan, so the same instance must be used for
     * both calls.
     */
    private OblenexApi.BackgroundScanCallback scanCallback = new OblenexApi.BackgroundScanCallback() {
        @Override
        public void onResourceLost(ScanResult2 scanResult) {
            // The loop does not break, so if several non-detail rows share the address, the last
            // one's index is used.
            int resourcePosition = -1;
            if (resourceItems != null) {
                for (int i = 0; i < resourceItems.size(); i++) {
                    if (!resourceItems.get(i).isDetail()
                            && scanResult.getAddress().equals(resourceItems.get(i).getWrapper().getAddress())) {
                        resourcePosition = i;
                    }
                }
            }
            // Rows are left alone while the adapter reports ongoing communication, and nothing
            // happens for an address that was never listed.
            if (resourcePosition == -1 || ResourceListAdapter.communicationOngoing) {
                return;
            }
            View view = HomeActivity.getChildViewAt(resourcePosition, resourceListView);
            if (view == null) { // No views, we can't update anyway
                return;
            }
            ImageView imageView = view.findViewById(R.id.uninstalled_resource_signal_strength_image);
            // A lost device keeps its row; only its signal icon drops to the zero image, and the
            // numeric RSSI text keeps its last value.
            imageView.setImageResource(R.drawable.horizontal_signal_strength_zero);
        }

        @Override
        public void onResourceFound(ScanResult2 scanResult) {
            // Every found result posts another delayed restore of the scan button, so the wheel
            // disappears about two seconds after the latest result arrives.
            setScanning(false);
            // Addresses are compared case-insensitively. With the filter on, a result that fails
            // isSelectedResource is not stored, so it is checked again each time it is reported,
            // which lets it appear once resourceList arrives.
            if (!hasDeviceNamed(SelectResourceToInstallActivity.this, scanResults, scanResult.getAddress())) {
                if (scanFilterSwitch.isChecked()) {
                    if (isSelectedResource(scanResult)) {
                        scanResults.add(scanResult);
                        resourceItems.add(new FlaggedItem(scanResult));
                    }
                } else {
                    scanResults.add(scanResult);
                    resourceItems.add(new FlaggedItem(scanResult));
                }
            }
            // Searches again after the possible append, so a result added just now already has its
            // row index here.
            int resourcePosition = -1;
            if (resourceItems != null) {
                for (int i = 0; i < resourceItems.size(); i++) {
                    if (!resourceItems.get(i).isDetail()
                            && scanResult.getAddress().equals(resourceItems.get(i).getWrapper().getAddress())) {
                        resourcePosition = i;
                    }
                }
            }
            if (resourcePosition == -1 || ResourceListAdapter.communicationOngoing) {
                return;
            }
            // A null view means the row is not currently available, so the update is dropped; the
            // icon is refreshed on a later report.
            View view = HomeActivity.getChildViewAt(resourcePosition, resourceListView);
            if (view == null) { // No views, we can't update anyway
                return;
            }
            TextView signalStrengthView = view.findViewById(R.id.uninstalled_resource_signal_strength);
            signalStrengthView.setText(String.valueOf(scanResult.getRssi()));
            ImageView imageView = view.findViewById(R.id.uninstalled_resource_signal_strength_image);
            // Get image for current signal strength:
            if (scanResult.getRssi() >= -40) {
                imageView.setImageResource(R.drawable.horizontal_signal_strength_thirteen);
            }
            else if (scanResult.getRssi() >= -45) {
                imageView.setImageResource(R.drawable.horizontal_signal_strength_twelve);
            }
            else if (scanResult.getRssi() >= -50) {
                imageView.setImageResource(R.drawable.horizontal_signal_strength_eleven);
            }
            else if (scanResult.getRssi() >= -55) {
                imageView.setImageResource(R.drawable.horizontal_signal_strength_ten);
            }
            else if (scanResult.getRssi() >= -60) {
                imageView.setImageResource(R.drawable.horizontal_signal_strength_nine);
            }
            else if (scanResult.getRssi() >= -65) {
                imageView.setImageResource(R.drawable.horizontal_signal_strength_eight);
            }
            else if (scanResult.getRssi() >= -70) {
                imageView.setImageResource(R.drawable.horizontal_signal_strength_seven);
            }
            else if (scanResult.getRssi() >= -75) {
                imageView.setImageResource(R.drawable.horizontal_signal_strength_six);
            }
            else if (scanResult.getRssi() >= -80) {
                imageView.setImageResource(R.drawable.horizontal_signal_strength_five);
            }
            else if (scanResult.getRssi() >= -85) {
                imageView.setImageResource(R.drawable.horizontal_signal_strength_four);
            }
            else if (scanResult.getRssi() >= -90) {
                imageView.setImageResource(R.drawable.horizontal_signal_strength_three);
            }
            else if (scanResult.getRssi() >= -95) {
                imageView.setImageResource(R.drawable.horizontal_signal_strength_two);
            }
            else if (scanResult.getRssi() >= -100) {
                imageView.setImageResource(R.drawable.horizontal_signal_strength_one);
            }
            else {
                imageView.setImageResource(R.drawable.horizontal_signal_strength_zero);
            }
        }

        @Override
        public void onError(int errorCode) {
            // A scan error only hides the progress wheel after the usual delay; no message is
            // shown here.
            setScanning(false);
        }
    };

    /**
     * Matches only devices that advertise neither of the two manufacturer ids below and whose
     * trimmed name exactly equals the name of the DeviceInfo of the selected request's model.
     * Returns false until both selectedRequest and resourceList are set, so with the
     * filter on nothing is listed before fetchResourceList succeeds.
     */
    private boolean isSelectedResource(ScanResult2 scanResult) {
        ScanRecord scanRecord = scanResult.getScanRecord();
        String manufacturerData = null;
        // Either manufacturer id present in the scan record is enough to reject the device before
        // any name check.
        if (getManufacturerData(scanRecord, 5378) != null) {
            manufacturerData = "ManufacturerId=0x1502";
        }
        else if (getManufacturerData(scanRecord, 556284) != null) {
            manufacturerData = "ManufacturerId=0x87CF3";
        }
        // Devices advertising known manufacturer data are not matched by name:
        if (manufacturerData != null) {
            return false;
        }
        // Do manual name coded comparison:
        if (scanResult.getName() == null) { // No available name
            return false;
        }
        String scannedResourceName = scanResult.getName().trim();
        boolean foundSuitableResource = false;
        if (selectedRequest == null || resourceList == null) { // No available list of names or selected InstallationRequest
            return false;
        }
        for (DeviceInfo resourceType : resourceList) {
            // Check if the resource is for the required type and that the result has a name that matches to the name of the resource:
            if (selectedRequest.getModelNumber().equals(resourceType.getName()) && scannedResourceName.equals(resourceType.getName())) {
                foundSuitableResource = true;
                break;
            }
        }
        return foundSuitableResource;
    }

    /**
     * Static so the delayed runnables can call it; the result arrives later through the callback,
     * and on error the previous resourceList, possibly null, stays in place.
     */
    public static void fetchResourceList() {
        try {
            // Throws CodedException if HomeActivity.apiClient refuses the request; that is logged
            // and swallowed, leaving resourceList unchanged.
            HomeActivity.apiClient.getResourceTypeList(true, new OblenexApi.ResourceTypeListCallback() {
                @Override
                public void onSuccess(List<DeviceInfo> resources) {
                    resourceList = new ArrayList<DeviceInfo>();
                    resourceList = resources;
                }

                @Override
                public void onError(int errorCode) {
                    AppUtil.logInfo("SelectResourceToInstallActivity", "error: " + OblenexUtil.getErrorMessage(errorCode));
                }
            });
        } catch (CodedException e) {
            AppUtil.logInfo("SelectResourceToInstallActivity",
                    "error: " + e.getMessage());
            AppUtil.logError("SelectResourceToInstallActivity",
                    e.getMessage(), e);
        }
    }

    /**
     * A missing scan record counts as no manufacturer data, so such a device falls through to the
     * name comparison.
     */
    private byte[] getManufacturerData(ScanRecord scanRecord, int manufacturerId) {
        if (scanRecord == null) {
            return null;
        }
        return scanRecord.getManufacturerSpecificData(manufacturerId);
    }

    /**
     * @param deviceName The address of the device to look for
     * @return True if list already contains a device with the given address.
     */
    private boolean containsDevice(List<ScanResult2> list, String deviceName) {
        // The parameter holds an address, not a name; the loop keeps going after a match but the
        // result is the same.
        boolean hasDevice = false;
        for (ScanResult2 scanResult : list) {
            if (scanResult.getAddress().equalsIgnoreCase(deviceName)) {
                hasDevice = true;
            }
        }
        return hasDevice;
    }

    /**
     * Empties list and starts scanning from zero: Used by infrequent actions such as the filter
     * switch.
     */
    private void resetAndScan() {
        // The adapter is detached before the lists are replaced so the view does not keep showing
        // the old list; the new rows appear when refreshList runs 500 ms later.
        resourceListView.setAdapter(null);
        resourceItems = new ArrayList<ListItem>();
        scanResults = new ArrayList<ScanResult2>();
        // Scanning only starts if isResumed is already true, which onResume makes sure of by
        // setting it before calling this method.
        startScan();
        AppUtil.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        }, 500);
    }

    /**
     * Shows the scanning wheel instead of the scan button while scanning; when scanning stops,
     * the scan button is shown again after a delay.
     */
    private void setScanning(boolean scanning) {
        // Starting shows the wheel at once, while stopping is delayed by 2000 ms, so brief gaps
        // between results do not make the button flicker.
        if (scanning) {
            restartScanButton.setVisibility(View.GONE);
            scanProgressWheel.setVisibility(View.VISIBLE);
            return;
        }
        AppUtil.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restartScanButton.setVisibility(View.VISIBLE);
                scanProgressWheel.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * Stops scanning.
     */
    private void stopScan() {
        try {
            // Without an API client there is no registered callback to remove, so this does
            // nothing.
            if (HomeActivity.apiClient != null) {
                HomeActivity.apiClient.unregisterBackgroundScanCallback(scanCallback);
            }
        } catch (CodedException e) {
            AppUtil.logInfo("SelectResourceToInstallActivity",
                    "error: " + e.getMessage());
            AppUtil.logError("SelectResourceToInstallActivity",
                    e.getMessage(), e);
        }
    }

    /**
     * Starts scanning.
     */
    public void startScan() {
        try {
            if (HomeActivity.apiClient != null) {
                // Only scan while the activity is resumed:
                if (isActivityResumed()) {
                    HomeActivity.apiClient.registerBackgroundScanCallback(scanCallback, 0);
                }
            }
        } catch (CodedException e) {
            // The failure message depends on whether Bluetooth is off at the moment of the
            // exception; either way the exception is logged and scanning stays off.
            if (!AppUtil.isBluetoothEnabled()) {
                Toast.makeText(AppUtil.getContext(),
                        AppUtil.getContext().getString(R.string.
                                bluetooth_is_not_enabled), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(AppUtil.getContext(),
                        AppUtil.getContext().getString(R.string.
                                bluetooth_scan_failed), Toast.LENGTH_SHORT).show();
            }
            AppUtil.logError("SelectResourceToInstallActivity",
                    e.getMessage(), e);
        }
    }

    private boolean isActivityResumed() {
        return isResumed;
    }

    public void refreshList() {
        // Rebuilds the adapter only when there are rows and no adapter communication is going on.
        // Otherwise it shows the empty texts and polls again every 500 ms while resumed, so
        // polling stops once rows exist or the activity pauses.
        if (resourceItems != null && resourceItems.size() != 0 && !ResourceListAdapter.communicationOngoing) {
            // When showing resources the header and body text should be hidden:
            emptyHeaderView.setVisibility(View.GONE);
            emptyBodyView.setVisibility(View.GONE);
            // Save ListState:
            Parcelable state = resourceListView.onSaveInstanceState();
            resourceAdapter = new ResourceListAdapter(this, resourceItems);
            // Record values for first row of list
            int firstPosition = resourceListView.getFirstVisiblePosition();
            View firstView = resourceListView.getChildAt(0);
            // 5000 is only a value that can never pass the <= 0 test when no row exists. Example:
            // first row top 3 with list padding 8 gives -5, so at position 0 the offset is
            // recorded.
            int paddingTop = firstView == null ? 5000 : firstView.getTop() - resourceListView.getPaddingTop();
            if (firstPosition == 0 && paddingTop <= 0) {
                firstView = HomeActivity.getChildViewAt(0, resourceListView);
                if (firstView != null) {
                    // listTopOffset is static and reset to 0 in onResume, so it only carries
                    // between rebuilds within one resumed period.
                    listTopOffset = firstView.getTop();
                }
            }
            // Apply adapter
            resourceListView.setAdapter(resourceAdapter);
            // Apply last scroll position and restore list state:
            resourceListView.setSelectionFromTop(firstPosition, listTopOffset);
            resourceListView.onRestoreInstanceState(state);
        }
        else {
            resourceListView.setAdapter(null);
            emptyHeaderView.setVisibility(View.VISIBLE);
            emptyBodyView.setVisibility(View.VISIBLE);
            if (isActivityResumed()) {
                AppUtil.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                }, 500);
            }
        }
    }

    public void onClickMoveToNFCInstallationView(View view) {
        if (selectedRequest != null) {
            Intent intent = new Intent(this, PerformNFCInstallationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("INSTALLATION_STATUS", "PENDING");
            // The resource id bytes are passed as Base64 under RESOURCE_ID.
            intent.putExtra("RESOURCE_ID", OblenexUtil.encodeToBase64(selectedRequest.getResourceId()));
            startActivity(intent);
        }
    }

    /**
     * Refuses with a toast when Bluetooth is off; otherwise clears and rescans at once, then
     * fetches the resource types again two seconds later so the filter uses a fresh list.
     */
    public void onClickScanButton(View view) {
        if (!AppUtil.isBluetoothEnabled()) {
            Toast.makeText(AppUtil.getContext(),
                    AppUtil.getContext().getString(R.string.
                            bluetooth_is_not_enabled), Toast.LENGTH_SHORT).show();
            return;
        }
        setScanning(true);
        resetAndScan();
        AppUtil.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SelectResourceToInstallActivity.fetchResourceList();
            }
        }, 2000);
    }

    /**
     * Called when the user presses the Installation Request label(s).
     * Opens the corresponding InstallationRequestDetailsActivity.
     * @param view - The view the function was called from
     */
    public void onClickSelectResourceInfo(View view) {
        RelativeLayout buttonLayout = findViewById(R.id.select_resource_info_layout);
        RelativeLayout highlightLayout = findViewById(R.id.select_resource_to_install_summary);
        // The info row stays unclickable for 4000 ms, so quick repeated taps do not open the
        // details screen more than once.
        buttonLayout.setClickable(false);
        if (selectedRequest != null) {
            Intent intent = new Intent(this, InstallationRequestDetailsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The details screen receives the selected request's resource id bytes as Base64 under
            // this key.
            intent.putExtra("INSTALLATION_REQUEST_DETAILS", OblenexUtil.encodeToBase64(selectedRequest.getResourceId()));
            startActivity(intent);
        }
        // Highlight touched button:
        OblenexUtil.animateHighlight(highlightLayout, null);
        // Re-enable clicking after a delay:
        AppUtil.getMainHandler().postDelayed(() -> enableClickable(buttonLayout), 4000);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_resource_to_install);
        requestNameView = findViewById(R.id.select_resource_to_install_request_name);
        requestIdView = findViewById(R.id.select_resource_to_install_request_id);
        resourceListView = findViewById(R.id.select_resource_list_view);
        emptyHeaderView = findViewById(R.id.empty_select_resource_list_header);
        emptyBodyView = findViewById(R.id.empty_select_resource_list_body);
        scanFilterSwitch = findViewById(R.id.scan_filter_switch);
        restartScanButton = findViewById(R.id.restart_scan_button);
        scanProgressWheel = findViewById(R.id.scan_progress_wheel);

        // The listener is attached before setChecked, so if setChecked changes the switch's state
        // the listener calls resetAndScan.
        setupFilterSwitch();

        scanFilterSwitch.setChecked(true);
        // The resource types are fetched two seconds after creation; until that succeeds, the
        // filtered list stays empty.
        AppUtil.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SelectResourceToInstallActivity.fetchResourceList();
            }
        }, 2000);
    }

    private void setupFilterSwitch() {
        scanFilterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Any toggle of the filter empties the list and restarts scanning, so rows found
                // under the other setting are discarded.
                onFilterChanged(SelectResourceToInstallActivity.this);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the flag also stops the refreshList polling and keeps startScan from
        // registering a callback.
        isResumed = false;

        stopScan();
    }

    @Override
    public void onResume() {
        super.onResume();

        isResumed = true;

        listTopOffset = 0;

        // Get installation request by id:
        Intent intent = getIntent();
        // The extra is used as a key into InstallationRequestActivity's request map. A missing key
        // sets selectedRequest to null, while a null map keeps the previous static value.
        String requestId = intent.getStringExtra("INSTALLATION_REQUEST_DETAILS");
        Map<String, InstallationRequest> requests = InstallationRequestActivity.installationRequestsByName;
        if (requests != null) {
            selectedRequest = requests.get(requestId);
            if (selectedRequest != null) {
                requestNameView.setText(selectedRequest.getName());
                // The ID label shows the request id and the door id separated by a space.
                String requestNumberAndResourceId = selectedRequest.getRequestId() + " " + selectedRequest.getDoorId();
                requestIdView.setText(requestNumberAndResourceId);
            }
        }

        // Every resume discards previous results and scans anew, after the request lookup so the
        // filter sees the current request.
        resetAndScan();
    }

    /**
     * Static helpers that forward to the instance's private methods; the scan callback uses
     * hasDeviceNamed for duplicate checks.
     */
    static void onFilterChanged(SelectResourceToInstallActivity instance) {
        instance.resetAndScan();
    }

    static boolean checkSelectedResource(SelectResourceToInstallActivity instance, ScanResult2 scanResult) {
        return instance.isSelectedResource(scanResult);

    }

    static boolean hasDeviceNamed(SelectResourceToInstallActivity instance, List<ScanResult2> list, String deviceName) {
        return instance.containsDevice(list, deviceName);
    }

    static void setScanningState(SelectResourceToInstallActivity instance, boolean isScanning) {
        instance.setScanning(isScanning);
    }

    private static void enableClickable(RelativeLayout buttonLayout) {
        // Called from the delayed runnable in onClickSelectResourceInfo to undo the temporary
        // click lock.
        buttonLayout.setClickable(true);
    }

    public void onClickBackButton(View view) {
        onBackPressed();
    }
}
