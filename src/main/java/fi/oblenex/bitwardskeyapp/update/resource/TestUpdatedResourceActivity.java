/*
 * Lets the user test one resource after its configuration update and then finalize that update.
 * onResume reads the intent, takes the matching ResourceInfo from UpdateRequestActivity's static
 * map, fills the header texts and registers scanCallback; onPause unregisters it. The callback
 * follows only scan results whose address equals macAddress, keeps the newest in lastResource and
 * turns its RSSI into range and signal icons. The test button hands lastResource to
 * accessResource, which connects and shows granted, denied or error state while
 * ResourceListAdapter.communicationOngoing is held true until a delayed reset. Finalizing runs
 * through a confirmation dialog into finalizeUpdate, which finishes a ReservationRequest, flags
 * the list for reload and returns to UpdateRequestActivity.
 */
package fi.oblenex.bitwardskeyapp.update.resource;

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
import app.oblenex.OblenexApi;
import app.oblenex.ReservationRequest;
import app.oblenex.ResourceUpdateManager;
import app.oblenex.ScanResult2;
import app.items.ResourceListAdapter;
import locations.UpdateLocations;
import app.logic.MainLogic;

import app.ble.util.AppUtil;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

import java.util.List;

/**
 * Lets the user test a resource after its configuration update.
 *
 * It scans for the updated resource and shows its signal strength and range, and the test
 * button tries to access it.
 *
 * Finalizing the update asks for confirmation first and then returns to the update request list.
 */
public class TestUpdatedResourceActivity extends NFCServicePreferredActivity {

    /**
     * Holds the request built in finalizeUpdate; nothing else reads it here.
     */
    ReservationRequest updateTask;
    /**
     * Stays null unless the intent's STATUS is TESTING and the request map is already loaded.
     * While it is null, the header texts are left alone, finalizeUpdate does nothing and the info
     * button does nothing. It is not cleared on resume, so a later resume without TESTING keeps
     * the earlier value.
     */
    ResourceUpdateManager.ResourceInfo updatedResource;
    /**
     * Every scan and connect callback compares result addresses against this value. If the intent
     * had no MAC_ADDRESS it is null, and equals(null) is false, so no result ever matches.
     */
    String macAddress;
    TextView openingStatusText;
    TextView resourceNameText;
    TextView updateRequestNameText;
    TextView updateRequestIdText;
    ImageView signalStrengthImage;
    ImageView statusImage;
    /**
     * Set only by onResourceFound and never cleared. After onResourceLost the test button still
     * uses the last result seen.
     */
    ScanResult2 lastResource;
    Button testButton;
    /**
     * Static, so it is shared by all instances of this screen. onResume sets it before calling
     * startScanning, which registers only while it is true; onPause resets it.
     */
    static boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_updated_resource);
        // Views are bound once here. Every other method assumes these fields are set, so none of
        // them may run before onCreate.
        signalStrengthImage = findViewById(R.id.test_updated_resource_signal_strength);
        statusImage = findViewById(R.id.test_updated_resource_status_image);
        resourceNameText = findViewById(R.id.test_updated_resource_name);
        openingStatusText = findViewById(R.id.test_resource_opening_status);
        updateRequestNameText = findViewById(R.id.test_update_request_name);
        updateRequestIdText = findViewById(R.id.test_update_request_id);
        testButton = findViewById(R.id.test_updated_resource_button);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // This pairs with the registration made in onResume, so scan results update the views only
        // while the screen is in the foreground.
        unregisterScanListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        //Receive this task information
        Intent intent = getIntent();
        // getIntent returns the intent that started the activity, so the same extras are read
        // again on every resume.
        String status = intent.getStringExtra("STATUS");

        if(status != null) {
            // Only TESTING loads a resource. Any other status, or a missing one, leaves
            // updatedResource as it was.
            if (status.equals("TESTING")) {
                macAddress = intent.getStringExtra("MAC_ADDRESS");
                String resourceId = intent.getStringExtra("RESOURCE_ID");

                if (UpdateRequestActivity.updateRequestsByResource != null) {
                    // The map is keyed by the Base64 of ResourceInfo.getResourceId(), so RESOURCE_ID
                    // must use that form and be present, or get(resourceId) returns null and the
                    // chained get throws. The first entry stands for the resource, as on the
                    // update and details screens (after an update the part index is past the end).
                    updatedResource = UpdateRequestActivity.updateRequestsByResource.get(resourceId).get(0);
                }
            }
        }

        // A null door id leaves whatever text the layout already shows.
        if(updatedResource != null){
            if(updatedResource.getDoorId() != null){
                resourceNameText.setText(updatedResource.getDoorId());
            }
        }

        if(updatedResource != null) {
            // The request-name field shows getDoorPositionDescription().
            updateRequestNameText.setText(updatedResource.getDoorPositionDescription());
            // Ticket id and manufacturer are joined by one space, e.g. ticket 3 and manufacturer
            // ab12 give "3 ab12".
            String id = updatedResource.getTicketId() + " " + updatedResource.getManufacturer();
            updateRequestIdText.setText(id);
        }

        // This must come after resumed is set to true, because startScanning checks
        // isScreenResumed.
        startScanning();
    }

    private boolean isScreenResumed() {
        return resumed;
    }

    public void onClickBackButton(View v) {
        onBackPressed();
    }

    private void hideOpeningStatus() {
        openingStatusText.setVisibility(View.GONE);
    }

    /**
     * The same instance is passed to register and unregister, so it must stay one field and not be
     * rebuilt.
     */
    private OblenexApi.BackgroundScanCallback scanCallback = new OblenexApi.BackgroundScanCallback() {
        @Override
        public void onResourceLost(ScanResult2 result) {
            if (result.getAddress().equals(macAddress)) {
                // Any loss of the tracked resource resets both indicators to no signal and
                // out of range.
                signalStrengthImage.setImageResource(R.drawable.ble_no_signal);

                // Soft tokens use the mobile ID icon set; other resources use the plain resource
                // icons. The same split appears in every handler below.
                if (result.isSoftToken()) {
                    statusImage.setImageResource(R.drawable.mobile_id_resource_out_of_range);
                } else {
                    statusImage.setImageResource(R.drawable.resource_out_of_range);
                }
            }
        }

        @Override
        public void onResourceFound(ScanResult2 result) {
            if (result.getAddress().equals(macAddress)) {
                lastResource = result;

                // The range cut-off is -100: an RSSI of -95 shows as in range, while -101 shows as
                // out of range.
                if (result.getRssi() >= -100) {
                    if (result.isSoftToken()) {
                        statusImage.setImageResource(R.drawable.mobile_id_resource_in_range);
                    } else {
                        statusImage.setImageResource(R.drawable.resource_in_range);
                    }
                } else {
                    if (result.isSoftToken()) {
                        statusImage.setImageResource(R.drawable.mobile_id_resource_out_of_range);
                    } else {
                        statusImage.setImageResource(R.drawable.resource_out_of_range);
                    }
                }

                // Signal buckets, highest first: -55 gives full, -70 middle, -90 low and -105 no
                // signal. An RSSI of 0 counts as full here, while accessResource treats 0 as not
                // in range.
                if (result.getRssi() >= -60) {
                    signalStrengthImage.setImageResource(R.drawable.ble_full);
                } else if (result.getRssi() >= -80) {
                    signalStrengthImage.setImageResource(R.drawable.ble_middle);
                } else if (result.getRssi() >= -100) {
                    signalStrengthImage.setImageResource(R.drawable.ble_low);
                } else {
                    signalStrengthImage.setImageResource(R.drawable.ble_no_signal);
                }
            }
        }

        @Override
        public void onError(int error) {

        }
    };

    /**
     * Skipped when no API client exists. A CodedException is logged at info and error level and
     * then swallowed, so onPause always completes.
     */
    private void unregisterScanListener() {
        try {
            if (HomeActivity.apiClient != null) {
                HomeActivity.apiClient.unregisterBackgroundScanCallback(scanCallback);
            }
        } catch (CodedException e) {
            AppUtil.logInfo("TestUpdatedResourceActivity", "error: " + e.getMessage());
            AppUtil.logError("TestUpdatedResourceActivity", e.getMessage(), e);
        }
    }

    /**
     * Does nothing if no resource was loaded or no API client exists. An exception from build or
     * start is only logged, and the user stays on this screen.
     */
    public void finalizeUpdate(){

        if(updatedResource != null) {
            // The builder is created from updatedResource before the client check, but build is
            // only called when a client exists.
            ReservationRequest.ReservationRequestBuilder requestBuilder = new ReservationRequest.ReservationRequestBuilder(updatedResource);

            if (HomeActivity.apiClient != null) {
                try {
                    AppUtil.logInfo("TestUpdatedResourceActivity", "Finalize resource configuration update task");
                    updateTask = requestBuilder.build(HomeActivity.apiClient);
                    // All follow-up work happens in onFinished. If it is never called, the screen
                    // stays open with the flags unchanged.
                    updateTask.finish(new ReservationRequest.OnFinishedCallback() {
                        @Override
                        public void onFinished(ReservationRequest request) {
                            // Both flags are set before navigating, so the list screen sees them
                            // when it resumes.
                            UpdateLocations.updateFinalized = true;
                            // the update request list reloads on its next resume
                            UpdateRequestActivity.needsReload = true;

                            // Finishing first keeps this screen out of the back stack.
                            // FLAG_ACTIVITY_CLEAR_TOP also closes anything stacked above an
                            // existing UpdateRequestActivity, so the list comes to the front and
                            // its onResume runs with needsReload true.
                            finish();
                            Intent intent = new Intent(TestUpdatedResourceActivity.this, UpdateRequestActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                            AppUtil.logInfo("TestUpdatedResourceActivity", "Resource configuration update ends.");
                        }
                    });
                } catch (RuntimeException e) {
                    AppUtil.logInfo("TestUpdatedResourceActivity", String.valueOf(e));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This registers nothing while the screen is paused or no API client exists. The second
     * argument is passed exactly as shown.
     */
    public void startScanning(){
        try {
            if (HomeActivity.apiClient != null && isScreenResumed()) {
                HomeActivity.apiClient.registerBackgroundScanCallback(scanCallback, 0);
            }
        } catch (CodedException e) {
            AppUtil.logError("TestUpdatedResourceActivity", e.getMessage(), e);
        }
    }

    /**
     * Only onClickAccessResourceToTest calls this, and it has already checked lastResource for
     * null. The else branch below therefore only runs if another caller passes null.
     */
    private void accessResource(ScanResult2 resource) {
        if (resource != null) {
            AppUtil.logInfo("TestUpdatedResourceActivity", "TAPPED: " + resource.getDisplayName());

            // An RSSI of exactly 0 cancels the attempt before connecting. The message hides after
            // 2000 ms, and communicationOngoing is never set on this path.
            if (resource.getRssi() == 0) {
                openingStatusText.setVisibility(View.VISIBLE);
                openingStatusText.setText(R.string.resource_not_in_range);
                AppUtil.getMainHandler().postDelayed(() -> hideOpeningStatus(), 2000);
                AppUtil.logInfo("TestUpdatedResourceActivity", "Cancelled: Resource is not in range!");
                return;
            }

            // Set before connecting. While it is true, UpdateRequestActivity.refreshList shows the
            // empty message. It is cleared by the delayed resets of the not-found, granted, denied
            // and error handlers, and by the catch block below.
            ResourceListAdapter.communicationOngoing = true;

            openingStatusText.setVisibility(View.VISIBLE);
            openingStatusText.setText(R.string.opening);

            try {
                // The outcome arrives through the handlers below. Each of them updates the status
                // text and icons, then posts a reset after 4000 ms.
                HomeActivity.apiClient.connectToResource(resource, new OblenexApi.BleResourceCallback() {
                    @Override
                    public void onResourceNotFound(ScanResult2 result2) {
                        // Not found: the signal icon drops to no signal and the status icon to out
                        // of range. clearOpeningStatus later hides only the text, so these icons
                        // stay until the next scan result.
                        Toast.makeText(TestUpdatedResourceActivity.this, getString(R.string.resource_not_found), Toast.LENGTH_SHORT).show();
                        AppUtil.logInfo("TestUpdatedResourceActivity", "Resource not found!");

                        openingStatusText.setText(R.string.resource_not_found);

                        signalStrengthImage.setImageResource(R.drawable.ble_no_signal);
                        if (result2.isSoftToken()) {
                            statusImage.setImageResource(R.drawable.mobile_id_resource_out_of_range);
                        } else {
                            statusImage.setImageResource(R.drawable.resource_out_of_range);
                        }

                        AppUtil.getMainHandler().postDelayed(() -> clearOpeningStatus(), 4000);
                    }

                    @Override
                    public void onResourcesFound(List<ScanResult2> list, OblenexApi.ResourceCallback resourceCallback) {
                        Toast.makeText(TestUpdatedResourceActivity.this, getString(R.string.found_resources_autoselecting_one), Toast.LENGTH_SHORT).show();
                        // When several resources answer, the first is passed back through
                        // resourceCallback.onResult: of [R1, R2], R1 is used.
                        AppUtil.logInfo("TestUpdatedResourceActivity", "Found multiple resources, selecting first from the list: " + list.get(0));
                        resourceCallback.onResult(list.get(0));
                    }

                    @Override
                    public void onAccessGranted(ScanResult2 result2) {
                        AppUtil.logInfo("TestUpdatedResourceActivity", "Access granted! [" + result2.getAddress() + "]");
                        if (result2.isSoftToken()) {
                            statusImage.setImageResource(R.drawable.mobile_id_access_granted);

                            // On a soft token, the granted text depends on isCurrent():
                            // identified or expired mobile ID.
                            if (result2.isCurrent()) {
                                openingStatusText.setText(R.string.identified);
                            } else {
                                openingStatusText.setText(R.string.your_mobile_id_has_expired);
                            }
                        } else {
                            statusImage.setImageResource(R.drawable.resource_access_granted);
                            openingStatusText.setText(R.string.access_granted);
                        }

                        // The granted, denied and error handlers each restart the background scan
                        // on HomeActivity.currentActivity when it is set.
                        if (HomeActivity.currentActivity != null) {
                            HomeActivity.currentActivity.startBackgroundScan();
                        }

                        // After 4000 ms the icon returns to in range, the text is hidden and
                        // communicationOngoing is cleared.
                        AppUtil.getMainHandler().postDelayed(() -> restoreInRangeAfterGranted(result2), 4000);
                    }

                    @Override
                    public void onAccessDenied(ScanResult2 result2, int reasonCode) {
                        AppUtil.logInfo("TestUpdatedResourceActivity", "Access denied: " + result2.getAddress() + ", RSSI: " + result2.getRssi() + " Friendly name: " + result2.isSoftToken());
                        AppUtil.logInfo("TestUpdatedResourceActivity", "Access denied " + result2.getDisplayName() + "  reason code: " + reasonCode);

                        if (result2.isSoftToken()) {
                            statusImage.setImageResource(R.drawable.mobile_id_access_denied);
                            openingStatusText.setText(R.string.unidentified);
                        } else {
                            statusImage.setImageResource(R.drawable.resource_access_denied);
                            openingStatusText.setText(R.string.access_denied);
                        }

                        if (HomeActivity.currentActivity != null) {
                            HomeActivity.currentActivity.startBackgroundScan();
                        }

                        // A denial still restores the in-range icon, because the resource
                        // answered.
                        AppUtil.getMainHandler().postDelayed(() -> restoreInRangeAfterDenied(result2), 4000);
                    }

                    @Override
                    public void onAccessError(ScanResult2 result2, int reasonCode) {
                        AppUtil.logInfo("TestUpdatedResourceActivity", "Error occured, code:  " + reasonCode);

                        if (result2.isSoftToken()) {
                            statusImage.setImageResource(R.drawable.mobile_id_access_denied);
                        } else {
                            statusImage.setImageResource(R.drawable.resource_access_denied);
                        }

                        // The generic message from MainLogic is shown first, and the switch may
                        // then override it. Code -12 replaces the text and sets the no-signal
                        // icon, code 273 opens the update dialog on top of that message, and any
                        // other code keeps only the generic text.
                        openingStatusText.setText(MainLogic.getErrorMessage(reasonCode));

                        switch (reasonCode) {
                            case -12:
                                openingStatusText.setText(R.string.resource_not_found);
                                signalStrengthImage.setImageResource(R.drawable.ble_no_signal);
                                break;
                            case 273:
                                OblenexUtil.showAppUpdateRequiredDialog(TestUpdatedResourceActivity.this);
                                break;
                        }

                        if (HomeActivity.currentActivity != null) {
                            HomeActivity.currentActivity.startBackgroundScan();
                        }

                        // An access error always ends with the out-of-range icon after 4000 ms.
                        AppUtil.getMainHandler().postDelayed(() -> restoreOutOfRange(result2), 4000);
                    }

                    // Clears the flag and hides the text but leaves the icons untouched.
                    private void clearOpeningStatus() {
                        ResourceListAdapter.communicationOngoing = false;
                        openingStatusText.setVisibility(View.GONE);
                    }

                    // Its body is identical to restoreInRangeAfterGranted; the two are kept as
                    // separate methods.
                    private void restoreInRangeAfterDenied(ScanResult2 result2) {
                        ResourceListAdapter.communicationOngoing = false;
                        if (result2.isSoftToken()) {
                            statusImage.setImageResource(R.drawable.mobile_id_resource_in_range);
                        } else {
                            statusImage.setImageResource(R.drawable.resource_in_range);
                        }
                        openingStatusText.setVisibility(View.GONE);
                    }

                    private void restoreInRangeAfterGranted(ScanResult2 result2) {
                        ResourceListAdapter.communicationOngoing = false;
                        if (result2.isSoftToken()) {
                            statusImage.setImageResource(R.drawable.mobile_id_resource_in_range);
                        } else {
                            statusImage.setImageResource(R.drawable.resource_in_range);
                        }
                        openingStatusText.setVisibility(View.GONE);
                    }

                    private void restoreOutOfRange(ScanResult2 result2) {
                        ResourceListAdapter.communicationOngoing = false;
                        if (result2.isSoftToken()) {
                            statusImage.setImageResource(R.drawable.mobile_id_resource_out_of_range);
                        } else {
                            statusImage.setImageResource(R.drawable.resource_out_of_range);
                        }
                        openingStatusText.setVisibility(View.GONE);
                    }
                });
            } catch (CodedException e) {
                AppUtil.logError("TestUpdatedResourceActivity", e.getMessage(), e);
                ResourceListAdapter.communicationOngoing = false;
                hideOpeningStatus();
            }
        } else {
            Toast.makeText(this, getString(R.string.mac_address_is_not_valid), Toast.LENGTH_SHORT).show();
            AppUtil.logInfo("TestUpdatedResourceActivity", "Cancelled: Mac address is not valid");
        }
    }

    /**
     * lastResource stays null until the first matching scan result arrives, so tapping earlier
     * only shows the toast.
     */
    public void onClickAccessResourceToTest(View view){
        if(lastResource != null) {
            accessResource(lastResource);
        }else{
            Toast.makeText(this, R.string.test_token_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickFinalizeUpdateAlert(View view){

        // The negative button has an empty listener; the dialog closes on any button click, so
        // cancel just dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(R.string.do_you_want_to_end_update);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finalizeUpdate();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // Dialog buttons are only available once the dialog is shown, so the recoloring has to
        // follow show().
        Button yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        yesButton.setTextColor(ContextCompat.getColor(this, R.color.alert_dialog_button_color));

        Button noButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        noButton.setTextColor(ContextCompat.getColor(this, R.color.alert_dialog_button_color));

    }

    public void onClickUpdatedResourceInfo(View view){

        if(updatedResource != null) {
            final RelativeLayout infoLayout = findViewById(R.id.test_updated_resource_info_layout);
            RelativeLayout summaryLayout = findViewById(R.id.test_updated_resource_summary);

            // Clicks on the info layout are blocked for 4000 ms so repeated taps cannot open
            // several details screens.
            infoLayout.setClickable(false);

            Intent intent = new Intent(this, UpdateRequestDetailsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // RESOURCE_ID uses the same Base64 form that keys
            // UpdateRequestActivity.updateRequestsByResource.
            intent.putExtra("RESOURCE_ID", OblenexUtil.encodeToBase64(updatedResource.getResourceId()));
            startActivity(intent);

            OblenexUtil.animateHighlight(summaryLayout, null);

            AppUtil.getMainHandler().postDelayed(new Runnable() {
                public void run() {
                    infoLayout.setClickable(true);
                }
            }, 4000);
        }
    }

}
