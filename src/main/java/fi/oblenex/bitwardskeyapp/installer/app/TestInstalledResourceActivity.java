/*
 * Lets an installer test a just-installed resource over BLE and then finalize its installation
 * request. onResume reads the intent extras and looks up the InstallationRequest in
 * InstallationRequestActivity's static map. It fills the labels, sets the access button and NFC
 * hint from the matching DeviceInfo, and registers a background scan callback, which onPause
 * unregisters. Scan callbacks keep `resource` and the signal and status images current for one MAC
 * address; tapping the button sends an access request, and granted, denied and error results also
 * restart HomeActivity's background scan and reset the view after four seconds. Finalizing goes
 * through a confirmation dialog, builds a Connection from the request and, once finished, returns
 * to InstallationRequestActivity.
 */
package fi.oblenex.bitwardskeyapp.installer.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.oblenex.CodedException;
import app.oblenex.Connection;
import app.oblenex.DeviceInfo;
import app.oblenex.InstallationRequest;
import app.oblenex.OblenexApi;
import app.oblenex.ScanResult2;

import app.ble.util.AppUtil;
import app.items.ResourceListAdapter;
import app.logic.MainLogic;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

import java.util.List;
import java.util.Map;

public class TestInstalledResourceActivity extends NFCServicePreferredActivity {

    /**
     * Latest scan result for the tracked MAC address, set only in onResourceFound; it stays null
     * until the first match, and while it is null the access button only shows a toast.
     */
    ScanResult2 resource;
    ImageView signalImage, statusImage;
    TextView statusText, resourceNameText, requestNameText, requestIdText, nfcText;
    /**
     * Set in onResume only when STATUS is TESTING; scan callbacks compare each result's address
     * against it, so results for other devices never touch the views.
     */
    String resourceMacAddress;
    Button accessButton;
    InstallationRequest installationRequest;
    /**
     * Holds the Connection created by finalizeInstallation while its finish call runs.
     */
    Connection installationTask;

    /**
     * Static, so it is shared by every instance of this activity; onResume sets it before
     * startScanning, whose registration checks it, and onPause clears it.
     */
    static boolean resumed  = false;

    /**
     * The same listener instance is passed to both register and unregister, so stopScanning
     * removes exactly what startScanning added.
     */
    private OblenexApi.BackgroundScanCallback scanListener = new OblenexApi.BackgroundScanCallback() {
        @Override
        public void onResourceLost(ScanResult2 sr2) {
            // Only the tracked device matters; losing it switches to the no-signal icon and the
            // out-of-range image, using the mobile ID variant for soft tokens.
            if(sr2.getAddress().equals(resourceMacAddress)){
                signalImage.setImageResource(R.drawable.ble_no_signal);
                if(sr2.isSoftToken()) {
                    statusImage.setImageResource(R.drawable.mobile_id_resource_out_of_range);
                }else {
                    statusImage.setImageResource(R.drawable.resource_out_of_range);
                }
            }
        }
        @Override
        public void onResourceFound(ScanResult2 sr2) {
            if(sr2.getAddress().equals(resourceMacAddress)){
                resource = sr2;
                // The in-range status uses the same -100 floor as the weakest signal bar. For
                // example RSSI -75 gives in range with ble_middle, while -105 gives out of range
                // with ble_no_signal.
                if(sr2.getRssi() >= -100) {
                    if (sr2.isSoftToken()) {
                        statusImage.setImageResource(R.drawable.mobile_id_resource_in_range);
                    } else {
                        statusImage.setImageResource(R.drawable.resource_in_range);
                    }
                }else {
                    if(sr2.isSoftToken()){
                        statusImage.setImageResource(R.drawable.mobile_id_resource_out_of_range);
                    }else {
                        statusImage.setImageResource(R.drawable.resource_out_of_range);
                    }
                }
                // Bars are picked top down: -60 or more is full, -61 to -80 middle, -81 to -100
                // low, anything weaker no signal; -60 gives full, -61 gives middle.
                if (sr2.getRssi() >= -60) {

                    signalImage.setImageResource(R.drawable.ble_full);
                }
                else if (sr2.getRssi() >= -80) {
                    signalImage.setImageResource(R.drawable.ble_middle);
                }
                else if (sr2.getRssi() >= -100) {
                    signalImage.setImageResource(R.drawable.ble_low);
                }
                else {
                    signalImage.setImageResource(R.drawable.ble_no_signal);
                }
            }
        }


        // Background scan error codes are ignored; the images simply keep their last state.
        @Override
        public void onError(int i) {}
    };


    // Resume background scanning
    public void startScanning() {

        try {
            // Registers only when the shared API client exists and the activity is in the
            // foreground; the second argument 0 is passed through unchanged.
            if (HomeActivity.apiClient != null  && isActivityResumed() ) {
                HomeActivity.apiClient.registerBackgroundScanCallback(scanListener,0);
            }
        } catch (CodedException e) {

            AppUtil.logError("TestInstalledResourceActivity", e.getMessage(), e);
        }
    }

    // Stop background scanning
    private void stopScanning(){
        try {
            if (HomeActivity.apiClient != null) {
                HomeActivity.apiClient.unregisterBackgroundScanCallback(scanListener);
            }
        } catch (CodedException e) {
            AppUtil.logInfo("TestInstalledResourceActivity", "error: " + e.getMessage());
            AppUtil.logError("TestInstalledResourceActivity", e.getMessage(), e);
        }
    }

    private boolean isActivityResumed() {
        return resumed;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_installed_resource);

        // Views are looked up once here; onResume and every callback write to these fields.
        signalImage = findViewById(R.id.test_installed_resource_signal_strength);
        statusImage = findViewById(R.id.test_installation_resource_status_image);
        resourceNameText = findViewById(R.id.test_installation_resource_name);
        statusText = findViewById(R.id.test_resource_opening_status);
        requestNameText = findViewById(R.id.test_installation_request_name);
        requestIdText = findViewById(R.id.test_installation_request_id);
        nfcText = findViewById(R.id.nfc_test_installed_resource_text);
        accessButton = findViewById(R.id.test_installed_resource_button);
    }

    @Override
    public void onResume() {

        super.onResume();
        resumed = true;
        Intent i = getIntent();
        // Only the TESTING status loads the MAC address and the request; any other status leaves
        // both fields as a previous resume set them.
        String status = i.getStringExtra("STATUS");
        if (status.equals("TESTING")) {
            resourceMacAddress = i.getStringExtra("RESOURCE_MAC_ADDRESS");
            String spin = i.getStringExtra("RESOURCE_ID");

            //we should have installation request object with that resource spin, to get installation request name
            Map<String, InstallationRequest> requests = InstallationRequestActivity.installationRequestsByName;
            if (requests != null) {

                // The map is keyed by the RESOURCE_ID extra; a missing key sets
                // installationRequest to null, which skips all label and visibility setup below.
                installationRequest = requests.get(spin);
            }
        }

        if (installationRequest != null && installationRequest.getModelNumber() != null) {
            resourceNameText.setText(installationRequest.getModelNumber());
        }

        if (installationRequest != null) {
            requestNameText.setText(installationRequest.getName());
            // The second label reads as request id, a space, then door id.
            String requestName = installationRequest.getRequestId() + " " + installationRequest.getDoorId();
            requestIdText.setText(requestName);

            List<DeviceInfo> resourceList = SelectResourceToInstallActivity.resourceList;
            if(resourceList != null && resourceList.size() > 0) {
                // Every DeviceInfo whose name equals the request's model number sets the button
                // and NFC visibility, so with several matches the last one wins and with none both
                // keep their layout defaults.
                for (DeviceInfo device : SelectResourceToInstallActivity.resourceList) {
                    if (device.getName().equals(installationRequest.getModelNumber())) {
                        if (device.hasBle()) {
                            accessButton.setVisibility(View.VISIBLE);
                        } else {
                            accessButton.setVisibility(View.GONE);
                        }

                        if (device.hasNfc()) {
                            nfcText.setVisibility(View.VISIBLE);
                        } else {
                            nfcText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        // Called after resumed is set, so the foreground check in startScanning passes.
        startScanning();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before unregistering so a concurrent startScanning call cannot register again
        // during pause.
        resumed = false;
        stopScanning();
    }

    private void accessResource(ScanResult2 sr2) {
        if (sr2 != null  ) {

            AppUtil.logInfo("TestInstalledResourceActivity", "TAPPED: " + sr2.getDisplayName());
            /**
             * Here we check for RSSI, if it is zero - we do not execute sending access request command.
             */
            if (sr2.getRssi() != 0) {
                // Static flag shared with the resource list; it is cleared again in the granted,
                // denied, not-found and error callbacks and when connectToResource throws.
                ResourceListAdapter.communicationOngoing = true;
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.opening);

                try {
                    // Each callback below reports one outcome of the access request and updates
                    // the status image and text for that outcome.
                    HomeActivity.apiClient.connectToResource(sr2,  new OblenexApi.BleResourceCallback() {
                        @Override
                        public void onAccessGranted(ScanResult2 sr2) {
                            AppUtil.logInfo("TestInstalledResourceActivity", "Access granted! [" + sr2.getAddress() + "]");
                            ResourceListAdapter.communicationOngoing = false;
                            if(sr2.isSoftToken()) {
                                statusImage.setImageResource(R.drawable.mobile_id_access_granted);
                                // For a soft token the grant message depends on isCurrent:
                                // identified when current, expired otherwise.
                                if(sr2.isCurrent()){
                                    statusText.setText(R.string.identified);
                                }else {
                                    statusText.setText(R.string.your_mobile_id_has_expired);
                                }
                            }else {
                                statusImage.setImageResource(R.drawable.resource_access_granted);
                                statusText.setText(R.string.access_granted);
                            }
                            /**
                             * After resource access is finished we start scanning in background.
                             */
                            HomeActivity home = HomeActivity.currentActivity;
                            if(home != null)
                                home.startBackgroundScan();


                            // After 4000 ms the image returns to in range and the status text is
                            // hidden, using the scan result passed to this callback.
                            AppUtil.getMainHandler().postDelayed(() -> restoreInRangeAfterGranted(sr2),4000);

                        }

                        @Override
                        public void onAccessDenied(ScanResult2 sr2, int accessDeniedReason) {
                            AppUtil.logInfo("TestInstalledResourceActivity", "Access denied: " +  sr2.getAddress() + ", RSSI: " + sr2.getRssi() + " Friendly name: " +sr2.isSoftToken());
                            AppUtil.logInfo("TestInstalledResourceActivity", "Access denied " + sr2.getDisplayName() + "  reason code: " + accessDeniedReason );
                            ResourceListAdapter.communicationOngoing = false;
                            if(sr2.isSoftToken()) {
                                statusImage.setImageResource(R.drawable.mobile_id_access_denied);
                                statusText.setText(R.string.unidentified);
                            }else {
                                statusImage.setImageResource(R.drawable.resource_access_denied);
                                statusText.setText(R.string.access_denied);
                            }

                            /**
                             * After resource access is finished we start scanning in background.
                             */
                            HomeActivity home = HomeActivity.currentActivity;
                            if(home != null)
                                home.startBackgroundScan();

                            // Same four second reset as after a grant, back to the in-range image.
                            AppUtil.getMainHandler().postDelayed(() -> restoreInRangeAfterDenied(sr2),4000);
                        }

                        @Override
                        public void onResourceNotFound(ScanResult2 sr2) {
                            Toast.makeText(TestInstalledResourceActivity.this, getString(R.string.resource_not_found), Toast.LENGTH_SHORT).show();
                            AppUtil.logInfo("TestInstalledResourceActivity","Resource not found!");
                            ResourceListAdapter.communicationOngoing = false;
                            statusText.setText(R.string.resource_not_found);
                            signalImage.setImageResource(R.drawable.ble_no_signal);
                            if(sr2.isSoftToken()) {
                                statusImage.setImageResource(R.drawable.mobile_id_resource_out_of_range);
                            }else {
                                statusImage.setImageResource(R.drawable.resource_out_of_range);
                            }

                            // Only the text is hidden after the delay; the no-signal and
                            // out-of-range images stay until a later scan update changes them.
                            AppUtil.getMainHandler().postDelayed(() -> hideOpeningStatus(),4000);
                        }

                        @Override
                        public void onResourcesFound(List<ScanResult2> list, OblenexApi.ResourceCallback resourceCallback) {
                            Toast.makeText(TestInstalledResourceActivity.this, getString(R.string.found_resources_autoselecting_one), Toast.LENGTH_SHORT).show();
                            AppUtil.logInfo("TestInstalledResourceActivity","Found multiple resources, selecting first from the list: " + list.get(0));
                            // With several candidates the first in the list is always chosen and
                            // handed back through the supplied callback.
                            resourceCallback.onResult(list.get(0));
                        }

                        @Override
                        public void onAccessError(ScanResult2 sr2,int errorCode) {
                            AppUtil.logInfo("TestInstalledResourceActivity","Error occured, code:  " + errorCode);
                            ResourceListAdapter.communicationOngoing = false;

                            if(sr2.isSoftToken()) {
                                statusImage.setImageResource(R.drawable.mobile_id_access_denied);
                            }else {
                                statusImage.setImageResource(R.drawable.resource_access_denied);
                            }

                            // The generic message for the code is shown first so the switch only
                            // has to override special codes: 273 also opens the app-update dialog,
                            // and -12 replaces the message with resource-not-found and shows no
                            // signal.
                            statusText.setText(MainLogic.getErrorMessage(errorCode));
                            // Some error codes need extra handling
                            switch (errorCode) {
                                case 273:
                                    OblenexUtil.showAppUpdateRequiredDialog(TestInstalledResourceActivity.this);
                                    break;
                                case -12:
                                    statusText.setText(R.string.resource_not_found);
                                    signalImage.setImageResource(R.drawable.ble_no_signal);
                                    break;
                            }


                            /*
                             * After an error we start background scan and wait for the
                             * next use case.
                            */
                            HomeActivity home = HomeActivity.currentActivity;
                            if(home != null)
                                home.startBackgroundScan();

                            // Whatever the error code, the image falls back to out of range after
                            // four seconds.
                            AppUtil.getMainHandler().postDelayed(() -> restoreOutOfRangeAfterError(sr2),4000);

                        }
                    });
                } catch (CodedException e) {
                    AppUtil.logError("TestInstalledResourceActivity", e.getMessage(), e);
                    ResourceListAdapter.communicationOngoing = false;
                    // A thrown exception means no callback will arrive here, so the flag is
                    // cleared and the opening text hidden at once.
                    hideStatus();
            }
            }else{
                // RSSI zero branch: the not-in-range message is shown for two seconds instead of
                // sending a request.
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.resource_not_in_range);
                AppUtil.getMainHandler().postDelayed(() -> hideStatus(),2000);
                AppUtil.logInfo("TestInstalledResourceActivity","Cancelled: "+"Resource is not in range!");
            }
        } else {
            Toast.makeText(TestInstalledResourceActivity.this, getString(R.string.mac_address_is_not_valid), Toast.LENGTH_SHORT).show();
            AppUtil.logInfo("TestInstalledResourceActivity","Cancelled: "+"Mac address is not valid");
        }
    }


    /**
     * Runs four seconds after a grant; the text is hidden and the image restored to in range for
     * the token type.
     */
    private void restoreInRangeAfterGranted(ScanResult2 sr2) {
        if(sr2.isSoftToken()) {
            statusImage.setImageResource(R.drawable.mobile_id_resource_in_range);
        }else {
            statusImage.setImageResource(R.drawable.resource_in_range);
        }
        statusText.setVisibility(View.GONE);
    }

    private void restoreInRangeAfterDenied(ScanResult2 sr2) {
        if(sr2.isSoftToken()) {
            statusImage.setImageResource(R.drawable.mobile_id_resource_in_range);
        }else {
            statusImage.setImageResource(R.drawable.resource_in_range);
        }
        statusText.setVisibility(View.GONE);
    }

    /**
     * Runs four seconds after an access error; unlike the grant and deny resets it restores the
     * out-of-range image.
     */
    private void restoreOutOfRangeAfterError(ScanResult2 sr2) {
        if(sr2.isSoftToken()) {
            statusImage.setImageResource(R.drawable.mobile_id_resource_out_of_range);
        }else {
            statusImage.setImageResource(R.drawable.resource_out_of_range);
        }
        statusText.setVisibility(View.GONE);
    }

    private void hideOpeningStatus() {
        statusText.setVisibility(View.GONE);
    }

    private void hideStatus() {
        statusText.setVisibility(View.GONE);
    }

    public void onClickAccessResourceToTest(View view) {
        // resource is filled only by a matching background scan, so tapping before the device has
        // been seen gives the not-available toast.
        if(resource != null) {
            accessResource(resource);
        }else {
            Toast.makeText(TestInstalledResourceActivity.this, R.string.test_token_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickBackButton(View view) {
        onBackPressed();
    }

    // Finalize installation
    public void finalizeInstallation() {
        // Without a loaded request or an API client, confirming does nothing and the user stays on
        // this screen.
        if (installationRequest != null) {
            Connection.Builder ruBuilder = new Connection.Builder(installationRequest);
            if (HomeActivity.apiClient != null) {

                try {
                    AppUtil.logInfo("TestInstalledResourceActivity", "Finalize installation task");
                    // If build or finish throws, the error is only logged and the user stays on
                    // this screen.
                    installationTask = ruBuilder.build(HomeActivity.apiClient);
                    installationTask.finish(new Connection.FinalizeCallback() {
                        @Override
                        public void onFinalized(final Connection data) {
                            // On success this activity finishes and InstallationRequestActivity is
                            // started with CLEAR_TOP, so an existing instance in the back stack is
                            // brought forward and the activities above it are removed.
                            ResourceListAdapter.communicationOngoing = false;
                            finish();
                            Intent intent = new Intent(TestInstalledResourceActivity.this, InstallationRequestActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            AppUtil.logInfo("TestInstalledResourceActivity",  "Installation end.");
                        }
                    });
                } catch (RuntimeException e) {
                    // Only RuntimeException is caught here; the exception is logged and its stack
                    // trace printed.
                    AppUtil.logInfo("TestInstalledResourceActivity", String.valueOf(e));
                    e.printStackTrace();
                }

            }
        }
    }

    public void onClickFinalizeInstallationAlert(View view) {
        AlertDialog.Builder builder = new  AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(R.string.do_you_want_to_end_installation);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Confirm runs the finalization; the cancel listener is empty, so the dialog just
                // closes.
                finalizeInstallation();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The buttons are recolored only after show(), because AlertDialog creates its buttons
        // when the dialog is shown and getButton has nothing to return before that.
        Button posBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        posBtn.setTextColor(ContextCompat.getColor(this, R.color.alert_dialog_button_color));
        Button neutBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        neutBtn.setTextColor(ContextCompat.getColor(this, R.color.alert_dialog_button_color));
    }

    public void onClickPerformInstallationResourceInfo(View view) {
            if (installationRequest != null) {
                RelativeLayout tapAction = findViewById(R.id.test_installation_resource_info_layout);
                RelativeLayout highlight = findViewById(R.id.test_installed_resource_summary);
                // The tap area is disabled for four seconds so repeated taps cannot start the
                // details screen several times.
                tapAction.setClickable(false);
                Intent i = new Intent(this, InstallationRequestDetailsActivity.class);
                // NEW_TASK is set on the intent before the details activity is started.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The details screen receives the request's resource id Base64-encoded, under the
                // INSTALLATION_REQUEST_DETAILS key.
                String request = OblenexUtil.encodeToBase64(installationRequest.getResourceId());
                i.putExtra("INSTALLATION_REQUEST_DETAILS", request);
                startActivity(i);
                OblenexUtil.animateHighlight(highlight, null);
                AppUtil.getMainHandler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                tapAction.setClickable(true);
                            }
                        }, 4000);

            }

    }

}
