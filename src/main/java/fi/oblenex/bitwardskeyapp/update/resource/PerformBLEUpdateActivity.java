/*
 * Runs a multi-part BLE update of one resource and shows its progress, one table row per part.
 * onResume reads the resource id and MAC address from the intent, looks up the resource's parts in
 * UpdateRequestActivity's static map, builds the table and registers a background scan callback.
 * That callback records the matching device and its signal strength, and the update button starts
 * a ReservationRequest for the part at currentPartIndex against that device. Progress callbacks
 * update the row and status line. On success the index advances and either the next part starts
 * after a delay or the finished state is shown and the resource list is reloaded into static
 * fields.
 */
package fi.oblenex.bitwardskeyapp.update.resource;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.oblenex.CodedException;
import app.oblenex.OblenexApi;
import app.oblenex.ResourceUpdateManager;
import app.oblenex.ReservationRequest;
import app.oblenex.ScanResult2;

import app.ble.util.AppUtil;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.items.NestedItem;

import status.UpdateStatus;

/**
 * Attempts a BLE update on a specified resource.
 */
public class PerformBLEUpdateActivity extends NFCServicePreferredActivity {
    /**
     * Static, so it outlives this instance; onClickUpdateResource refuses to start while it is
     * true, and only the error path, a build failure, a missing API client, the last finished part
     * and onClickFinish clear it.
     */
    static boolean updateInProgress = false;
    static boolean activityResumed;
    String resourceId;
    /**
     * Index into resourceParts of the part being updated, and into the per-part view arrays;
     * static, so onCreate resets it for each new screen.
     */
    public static short currentPartIndex = 0;
    /**
     * Appended to every status line; onResume and finalizeConfiguration rebuild it as " <n> <of>
     * <total>" with a leading space.
     */
    String progressSuffix = "1 of 2";
    String macAddress;
    TextView statusText;
    ImageView signalStrengthImage;
    TextView resourceNameText;
    TextView requestIdText;
    TextView doorIdText;
    Button updateButton;
    Button backButton;
    /**
     * The last built request; sendErrorReport attaches it to error reports.
     */
    ReservationRequest updateTask;
    /**
     * Latest scan result whose address matches macAddress; startUpdate hands it to the builder,
     * and without it onClickUpdateResource does not start.
     */
    ScanResult2 connectedDevice;
    /**
     * Set only by a successful part; the back and finish handlers use it to choose between
     * returning to the request list and a plain back.
     */
    ScanResult2 updatedDevice;

    /**
     * One status text and one icon per part, created once in onResume and addressed by
     * currentPartIndex.
     */
    TextView[] partStatusViews;
    ImageView[] partIconViews;
    /**
     * Parts for this resource from UpdateRequestActivity.updateRequestsByResource; null when the
     * intent's id has no entry.
     */
    List<ResourceUpdateManager.ResourceInfo> resourceParts;

    /**
     * Shows one progress event on the current part's row and on the overall status line; part only
     * selects the label, while status selects icon and text.
     */
    private void showPartProgress(int part, int status) {
        ImageView partIconView = partIconViews[currentPartIndex];
        TextView partStatusText = partStatusViews[currentPartIndex];
        String currentPartText = getString(R.string.pending);
        // part: 3 = clock sync, 5 = BLE configuration, 6 = resource configuration, 7 = server communication
        switch (part) {
            // Cases 5, 6 and 3 pick the same current-index views as the defaults above, so they
            // differ only in label; case 7 keeps the defaults, and unknown part values keep the
            // label "pending".
            case 5:
                partIconView = partIconViews[currentPartIndex];
                partStatusText = partStatusViews[currentPartIndex];
                currentPartText = getString(R.string.ble_config);
                break;
            case 6:
                partIconView = partIconViews[currentPartIndex];
                partStatusText = partStatusViews[currentPartIndex];
                currentPartText = getString(R.string.resource_config);
                break;
            case 3:
                partIconView = partIconViews[currentPartIndex];
                partStatusText = partStatusViews[currentPartIndex];
                currentPartText = getString(R.string.set_time);
                break;
            case 7:
                currentPartText = getString(R.string.server_communication);
                break;
        }
        final TextView finalStatus = partStatusText;
        final ImageView iconView = partIconView;
        // Locals are copied into finals so the runnable, posted on the main handler and run 500 ms
        // later, can capture them; progressSuffix and statusText are fields and are read when it
        // runs, not when it is posted.
        final String finalLabel = currentPartText;
        // status: 1 = started, 2 = completed, 3 = failed
        AppUtil.getMainHandler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // With both views present, status 1 only logs, while 2, 3 and anything
                        // else set icon, row text and status line.
                        if(iconView != null && finalStatus != null) {
                            switch (status) {
                                case 1:
                                    AppUtil.logInfo("Progress Status","Started ");
                                    break;
                                case 3:
                                    iconView.setImageResource(R.drawable.info_yellow);
                                    finalStatus.setText(getString(R.string.failed));
                                    // Failure marks the row with the yellow info icon.
                                    statusText.setText(finalLabel + " " + getString(R.string.failed) + progressSuffix);
                                    break;
                                case 2:
                                    iconView.setImageResource(R.drawable.check_square_green);
                                    finalStatus.setText(getString(R.string.delivered));
                                    // For example part 5, status 2, suffix " 1 of 2" gives
                                    // "<ble_config> <delivered> 1 of 2" and a green check.
                                    statusText.setText(finalLabel + " " + getString(R.string.delivered) + progressSuffix);
                                    break;
                                default:
                                    iconView.setImageResource(R.drawable.check_square_grey);
                                    finalStatus.setText(getString(R.string.pending));
                                    statusText.setText(finalLabel + " " + getString(R.string.pending) + progressSuffix);
                            }
                            // The zoom animation plays for every status in this branch, including
                            // 1.
                            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
                            iconView.startAnimation(animation);
                        } else {
                            // Without row views only the status line changes: "ongoing" for a
                            // start shown only while an update runs, nothing for a failure, since
                            // the error listener sets that text.
                            switch (status) {
                                case 1:
                                    if (updateInProgress) {
                                        statusText.setText(finalLabel + " " + getString(R.string.ongoing) + progressSuffix);
                                    }
                                    break;
                                case 3:
                                    break;
                                case 2:
                                    statusText.setText(finalLabel + " " + getString(R.string.completed) + progressSuffix);
                                    break;
                                default:
                                    statusText.setText(finalLabel + " " + getString(R.string.pending) + progressSuffix);
                            }
                        }
                    }
                },
                500
        );

    }

    /**
     * Listens to background BLE scans while the activity is resumed; only results whose address
     * equals macAddress change anything.
     */
    private OblenexApi.BackgroundScanCallback scanCallback = new OblenexApi.BackgroundScanCallback() {
        @Override
        public void onResourceLost(ScanResult2 scanResult) {
            // A matching result lost here always shows zero bars and does not set
            // connectedDevice.
            if(scanResult.getAddress().equals(macAddress)) {
                signalStrengthImage.setImageResource( R.drawable.horizontal_signal_strength_zero);
            }
        }

        @Override
        public void onResourceFound(ScanResult2 scanResult) {
            // A match also becomes the device the next update connects to.
            if(scanResult.getAddress().equals(macAddress)) {

                connectedDevice = scanResult;
                int rssi = scanResult.getRssi();
                // RSSI is shown in 5 dBm bands from -40 down to -100; for example -62 fails >= -60
                // but passes >= -65 and shows eight bars.
                if(rssi >= -40) {
                    signalStrengthImage.setImageResource( R.drawable.horizontal_signal_strength_thirteen);
                } else if (rssi >= -45) {
                    signalStrengthImage.setImageResource( R.drawable.horizontal_signal_strength_twelve);
                } else if (rssi >= -50) {
                    signalStrengthImage.setImageResource( R.drawable.horizontal_signal_strength_eleven);
                } else if (rssi >= -55) {
                    signalStrengthImage.setImageResource( R.drawable.horizontal_signal_strength_ten);
                } else if (rssi >= -60) {
                    signalStrengthImage.setImageResource( R.drawable.horizontal_signal_strength_nine);
                } else if (rssi >= -65) {
                    signalStrengthImage.setImageResource( R.drawable.horizontal_signal_strength_eight);
                } else if (rssi >= -70) {
                    signalStrengthImage.setImageResource( R.drawable.horizontal_signal_strength_seven);
                } else if (rssi >= -75) {
                    signalStrengthImage.setImageResource( R.drawable.horizontal_signal_strength_six);
                } else if (rssi >= -80) {
                    signalStrengthImage.setImageResource( R.drawable.horizontal_signal_strength_five);
                } else if (rssi >= -85) {
                    signalStrengthImage.setImageResource( R.drawable.horizontal_signal_strength_four);
                } else if (rssi >= -90) {
                    signalStrengthImage.setImageResource( R.drawable.horizontal_signal_strength_three);
                } else if (rssi >= -95) {
                    signalStrengthImage.setImageResource( R.drawable.horizontal_signal_strength_two);
                } else if (rssi >= -100) {
                    signalStrengthImage.setImageResource( R.drawable.horizontal_signal_strength_one);
                }
                else {
                    // Anything below -100, such as -101, shows zero bars while connectedDevice
                    // still holds this result.
                    signalStrengthImage.setImageResource( R.drawable.horizontal_signal_strength_zero);
                }
            }
        }

        // Scan errors are ignored; connectedDevice keeps its last value.
        @Override
        public void onError(int i) {
        }
    };
    /**
     * Called when the activity is starting. You should perform all of your normal
     * static set up here, such as creating views, binding data to lists, etc.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // call the overridden method
        super.onCreate(savedInstanceState);


        // Views are only bound here; the part table is built in onResume, once the intent's
        // resource is known.
        setContentView(R.layout.activity_perform_ble_update);

        statusText = findViewById(R.id.ble_update_progress_overall_status);
        // currentPartIndex is static, so a new screen would otherwise continue from the previous
        // screen's last part.
        currentPartIndex = 0;
        signalStrengthImage = findViewById(R.id.perform_ble_update_resource_signal_strength);
        resourceNameText = findViewById(R.id.perform_ble_update_resource_name);
        requestIdText = findViewById(R.id.perform_ble_update_request_id);
        doorIdText = findViewById(R.id.perform_ble_update_door_id);
        updateButton = findViewById(R.id.ble_update_resource_button);
        backButton = findViewById(R.id.ble_update_back_button);

        // Start state: update enabled, back disabled and greyed until every part has finished.
        updateButton.setEnabled(true);
        updateButton.getBackground().setColorFilter(null);
        backButton.setEnabled(false);
        backButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.LIGHTEN);

        if(connectedDevice != null) {
            connectedDevice = null;
        }
    }

    @Override
    public void onPause() {
        // call the general code
        super.onPause();
        // isActivityResumed reads this flag, and startScan uses it to decide whether to register.
        activityResumed = false;

        // Stops scan updates while paused; onResume registers again through startScan.
        unregisterDeviceListener();
    }
    /**
     * Resume the activity with the appropriate processing.
     */
    @Override
    public void onResume() {
        // call the general code
        super.onResume();

        // note that the activity was resumed
        activityResumed = true;

        // get the resume intent
        Intent resumeIntent = getIntent();

        // get the update status
        String updateStatus = resumeIntent.getStringExtra("UPDATE_STATUS");

        // get the resource id
        resourceId = resumeIntent.getStringExtra("RESOURCE_ID");
        // Scan results are compared with this address to find the device to update.
        macAddress = resumeIntent.getStringExtra("MAC_ADDRESS");
        // The map is keyed by the Base64 of the resource id, so RESOURCE_ID must already be
        // encoded, as onClickPerformUpdateResourceInfo sends it.
        resourceParts = UpdateRequestActivity.updateRequestsByResource.get(resourceId);
        updateButton.setText(getString(R.string.update_over_ble));

        if(resourceParts != null && resourceParts.size() > 0) {
            // The null check builds the table once per instance, so later resumes do not add
            // duplicate rows.
            if (partStatusViews == null) {
                // For example currentPartIndex 0 and three parts give " 1 <of> 3".
                progressSuffix = " " + (currentPartIndex + 1) + " " + getString(R.string.of) + " " + resourceParts.size();
                // The header always describes the first part.
                resourceNameText.setText(resourceParts.get(0).getDoorPositionDescription());
                requestIdText.setText(resourceParts.get(0).getManufacturer());
                doorIdText.setText(resourceParts.get(0).getDoorId());

                TableLayout tl = findViewById(R.id.ble_update_request_table);
                int numParts = resourceParts.size();
                partStatusViews = new TextView[numParts];
                partIconViews = new ImageView[numParts];

                for (int index = 0; index < numParts; index++) {
                    TableRow tr = new TableRow(this);
                    tr.setLayoutParams(new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT));

                    TextView labelTV = new TextView(this);
                    labelTV.setText(getString(R.string.part) + " " + (index + 1));
                    labelTV.setPadding(4, 30, 4, 30);
                    labelTV.setGravity(Gravity.START);
                    tr.addView(labelTV);

                    TextView statusTV = new TextView(this);
                    statusTV.setText(R.string.pending);
                    statusTV.setPadding(4, 30, 4, 30);
                    statusTV.setGravity(Gravity.CENTER);
                    partStatusViews[index] = statusTV;
                    tr.addView(statusTV);

                    ImageView iconV = new ImageView(this);
                    iconV.setImageResource(R.drawable.check_square_grey);
                    iconV.setPadding(4, 30, 4, 30);
                    partIconViews[index] = iconV;
                    tr.addView(iconV);

                    // With a single part the row is hidden and only the overall status line
                    // reports progress.
                    if(numParts == 1) {
                        tr.setVisibility(View.GONE);
                    }
                    tl.addView(tr, new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.MATCH_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));
                }

            }
        }
        // Scanning starts on every resume, whether or not parts were found.
        startScan();
    }

    /**
     * Opens the details screen for this resource, sending the Base64 of the first part's resource
     * id, and does nothing when no parts were found.
     */
    public void onClickPerformUpdateResourceInfo(View view) {
        // make sure we have resource parts
        if (resourceParts == null) {
            return;
        }

        // get the resource information layout
        final RelativeLayout resourceInfoLayout = findViewById(R.id.perform_ble_update_resource_info_layout);

        // get the update summary layout
        final RelativeLayout updateSummaryLayout = findViewById(R.id.perform_ble_update_summary);

        // The info layout stays unclickable for 4000 ms so repeated taps do not open several
        // details screens.
        resourceInfoLayout.setClickable(false);

        // get the intent to view the update request details
        Intent intent = new Intent(this, UpdateRequestDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // set the resource id to the intent
        String b64 = OblenexUtil.encodeToBase64(resourceParts.get(0).getResourceId());
        intent.putExtra("RESOURCE_ID", b64);

        // start the update request details activity
        startActivity(intent);

        // set the highlight animation for the resource information
        OblenexUtil.animateHighlight(updateSummaryLayout, null);

        // give a minimum response time for stray finger presses
        AppUtil.getMainHandler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Re-enables the info layout after the 4000 ms delay.
                        resourceInfoLayout.setClickable(true);
                    }
                },
                4000
        );
    }

    /**
     * Starts the current part if no update is running and a matching device has been seen;
     * otherwise shows why not.
     */
    public void onClickUpdateResource(View view) {
        if(updateInProgress == false){
            // The current row goes back to pending first, so a retry after a failure does not keep
            // the failed marks.
            partStatusViews[currentPartIndex].setText(R.string.pending);
            partIconViews[currentPartIndex].setImageResource(R.drawable.check_square_grey);
            if (connectedDevice != null) {
                statusText.setText(getString(R.string.update_started) + progressSuffix);
                callStartUpdate(this);
            } else {
                // Check if BLE is enabled
                if(!AppUtil.isBluetoothEnabled()) {
                    Toast.makeText(AppUtil.getContext(), getString(R.string.bluetooth_is_not_enabled), Toast.LENGTH_SHORT).show();
                    statusText.setText(getString(R.string.bluetooth_is_not_enabled));
                } else {
                    // Bluetooth is on but no result with this address has arrived yet.
                    statusText.setText(getString(R.string.bluetooth_scan_failed));
                }
            }
        } else {
            Toast.makeText(AppUtil.getContext(), getString(R.string.opening_does_not_start_while_one_is_ongoing), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds and starts a ReservationRequest for resourceParts[currentPartIndex] on
     * connectedDevice, with listeners that drive progress, success and error handling.
     */
    private void startUpdate() {
        try {
            // Any current request is cancelled before the new one is built. A CodedException there
            // is only logged, and the update goes on.
            ReservationRequest currentRequest = ReservationRequest.getCurrent();
            if(currentRequest != null) {
                currentRequest.cancel();
            }
        } catch (CodedException e) {
            AppUtil.logInfo("PerformBLEUpdateActivity", String.valueOf(e));
            e.printStackTrace();
        }

        // The button stays disabled until the error listener, a missing API client or the end of
        // all parts changes it.
        updateButton.setEnabled(false);
        updateButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.LIGHTEN);
        updateInProgress = true;

        // Each part is its own request; finalizeConfiguration advances the index and calls back
        // here for the next one.
        ReservationRequest.ReservationRequestBuilder builder = new ReservationRequest.ReservationRequestBuilder(resourceParts.get(currentPartIndex));

        builder.setResource(connectedDevice);

        /* registering update progress listener callback*/
        builder.setProgressListener(new ReservationRequest.OnProgressCallback() {
            @Override
            public void onProgress(ReservationRequest reservationRequest, int progressMode, int status) {
                AppUtil.logInfo("PerformBLEUpdateActivity", " Progress Mode: " + progressMode + " Status: " + status);
                // Forwards the mode and status to showPartProgress, which maps them to labels and
                // icons.
                callShowPartProgress(PerformBLEUpdateActivity.this, progressMode, status);
            }
        });

        /* registering update success listener callback*/
        builder.setSuccessListener(new ReservationRequest.OnStartedCallback() {
            @Override
            public void onSucceeded(ReservationRequest reservationRequest) {
                // The success line carries the current part's suffix, such as " 1 of 2".
                String successText = getString(R.string.update_successful) + progressSuffix;
                statusText.setText(successText);
                // Recording the device lets the back and finish handlers return to the request
                // list.
                updatedDevice = reservationRequest.getResource();
                AppUtil.logInfo("PerformBLEUpdateActivity", "update successful..." + updatedDevice.getAddress());
                // The part stays TESTING: the test screen finalizes it after testing the lock.
                finalizeConfiguration();
            }
        });

        /* registering update error listener callback */
        builder.setErrorListener(new ReservationRequest.OnErrorCallback() {
            @Override
            public void onError(ReservationRequest reservationRequest, int reason) {
                // On any error the button is enabled again so the user can retry the same part;
                // currentPartIndex does not change.
                updateButton.setEnabled(true);
                updateButton.getBackground().setColorFilter(null);
                String message = OblenexUtil.getErrorMessage(reason);
                // The reason text is only shown while the flag is still set, which is the case
                // until the last line of this listener.
                if (updateInProgress) {
                    statusText.setText(message);
                }
                AppUtil.logInfo("PerformBLEUpdateActivity", " Failure reason code : " + reason + "\n Failure reason message: " + message);

                // Reason 273 also opens the app-update dialog.
                if(reason == 273) {
                    OblenexUtil.showAppUpdateRequiredDialog(PerformBLEUpdateActivity.this);
                }

                // Every failure is reported with its reason code and message, together with
                // updateTask.
                callSendErrorReport(PerformBLEUpdateActivity.this, "Update failed: reason=" + reason + " (" + message + ")");

                // Whether started or not, update has failed at this point.
                updateInProgress = false;
            }
        });

        if (HomeActivity.apiClient != null) {
            // Create ReservationRequest task
            try {
                AppUtil.logInfo("PerformBLEUpdateActivity", "Perform Update task");
                // updateTask is assigned before start, so the error listener's report refers to
                // this request.
                updateTask = builder.build(HomeActivity.apiClient);
                updateTask.start();
            } catch (CodedException e) {
                // A build or start failure shows the exception message in the status line.
                updateInProgress = false;
                statusText.setText(String.valueOf(e.getMessage()));
                AppUtil.logInfo("PerformBLEUpdateActivity", String.valueOf(e));
                e.printStackTrace();
            }
        } else {
            // Without an API client nothing is built, and the button and flag are restored.
            updateInProgress = false;
            updateButton.setEnabled(true);
            updateButton.getBackground().setColorFilter(null);
        }
    }

    /**
     * Reports through OblenexUtil using the last built request.
     */
    private void sendErrorReport(String msg) {
        AppUtil.logInfo("PerformBLEUpdateActivity", "Sending error report...");
        OblenexUtil.reportUpdateError(updateTask, msg);
    }
    /**
     * A CodedException while unregistering is only logged, so onPause still completes.
     */
    private void unregisterDeviceListener() {
        try {
            if (HomeActivity.apiClient != null) {
                HomeActivity.apiClient.unregisterBackgroundScanCallback(scanCallback);
            }
        }catch (CodedException e) {
            AppUtil.logInfo("PerformBLEUpdateActivity", "error: " + e.getMessage());
            AppUtil.logError("PerformBLEUpdateActivity", e.getMessage(), e);
        }
    }

    /**
     * Advances to the next part after a successful one: it builds a request for the current part
     * and passes it at once to an anonymous OnFinishedCallback, so onFinished runs here,
     * synchronously, not on a later event.
     */
    public void finalizeConfiguration()
    {
        if(resourceParts != null) {
            // The builder uses the part at currentPartIndex before it is incremented, that is the
            // part just updated.
            ReservationRequest.ReservationRequestBuilder builder = new ReservationRequest.ReservationRequestBuilder(resourceParts.get(currentPartIndex));

            if (HomeActivity.apiClient != null) {
                try {
                    AppUtil.logInfo("PerformBLEUpdateActivity", "Resource configuration part applied, left for testing");
                    new ReservationRequest.OnFinishedCallback() {
                                @Override
                                public void onFinished(ReservationRequest reservationRequest) {
                                    AppUtil.logInfo("PerformBLEUpdateActivity", "Current part done.");
                                    // A part counts as done once the lock has taken it. The
                                    // index moves forward here and nowhere else,
                                    // apart from the reset in onCreate.
                                    currentPartIndex++;
                                    // For example two parts: from index 0 it becomes 1 with suffix
                                    // " 2 of 2" and the next part is scheduled; from index 1 it
                                    // becomes 2, and since 2 >= 2 the finished branch runs and
                                    // shows the fully-updated text, which does not use the suffix.
                                    progressSuffix = " " + (currentPartIndex + 1 )+ " " + getString(R.string.of) + " " + resourceParts.size();
                                    if (currentPartIndex >= resourceParts.size()) {
                                        updateInProgress = false;
                                        AppUtil.logInfo("PerformBLEUpdateActivity", "Finished all updates!");
                                        statusText.setText(getString(R.string.resource_fully_updated));
                                        // Static status flag set once every part of this resource
                                        // is done.
                                        UpdateStatus.resourcesUpdated = true;
                                        updateButton.setEnabled(false);
                                        updateButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.LIGHTEN);

                                        backButton.setEnabled(true);
                                        backButton.getBackground().setColorFilter(null);

                                        // The request list is reloaded so the static lists reflect
                                        // the finished resource.
                                        callRefreshResourceList(PerformBLEUpdateActivity.this);
                                    } else {
                                        // The next part starts after 3000 ms with the same
                                        // connectedDevice; updateInProgress is still true from the
                                        // previous part.
                                        AppUtil.logInfo("PerformBLEUpdateActivity", "Starting next update part.");
                                        statusText.setText(getString(R.string.preparing_next_part));
                                        AppUtil.getMainHandler().postDelayed(
                                                () -> { startNextPart(); },
                                                3000
                                        );
                                    }
                                }

                                private void startNextPart() {
                                    // Goes through callStartUpdate, which cancels any current
                                    // request before building the next.
                                    callStartUpdate(PerformBLEUpdateActivity.this);
                                }
                            }.onFinished(builder.build(HomeActivity.apiClient));
                } catch (RuntimeException e) {
                    AppUtil.logInfo("PerformBLEUpdateActivity", String.valueOf(e));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Registers the scan callback with argument 0, only while the activity is resumed and an API
     * client exists; a CodedException is shown as Bluetooth not enabled.
     */
    public void startScan() {
        try {
            if (HomeActivity.apiClient != null) {
                if (isActivityResumed()) {
                    HomeActivity.apiClient.registerBackgroundScanCallback(scanCallback, 0);
                }
            }
        } catch (CodedException cex) {
            statusText.setText(getString(R.string.bluetooth_is_not_enabled));
            AppUtil.logError("PerformBLEUpdateActivity", cex.getMessage(), cex);
        }
    }

    public void onClickBackButton(View view) {
        // After a successful part, this screen closes and the request list is shown;
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing list activity to the top and removes the
        // activities above it.
        if(updatedDevice != null) {
            finish();
            Intent updateRequestsViewActivityIntent = new Intent(this, UpdateRequestActivity.class);
            updateRequestsViewActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // start the activity
            startActivity(updateRequestsViewActivityIntent);
        } else {
            // With no successful part, it behaves like the system back key.
            onBackPressed();
        }
    }

    public void onClickFinish(View view) {
        // Clearing the static flag here lets the next screen start an update even if this one
        // stopped mid-part.
        updateInProgress = false;
        if(updatedDevice != null) {
            finish();
            Intent updateRequestsViewActivityIntent = new Intent(this, UpdateRequestActivity.class);
            updateRequestsViewActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // start the activity
            startActivity(updateRequestsViewActivityIntent);
        } else {
            onBackPressed();
        }

    }

    private boolean isActivityResumed() {
        return activityResumed;
    }

    /**
     * Rebuilds UpdateRequestActivity's static lists from a fresh result; any code other than 1
     * leaves them untouched.
     */
    private static void groupResourceUpdates(ResourceUpdateManager.ResultCode rc, List<ResourceUpdateManager.ResourceInfo> updateResourceInfos) {
        // check if the retrieving information succeeded
        if (rc.getCode() == 1) {
            // pendingItems is reset, so only this result's pending and testing resources appear.
            UpdateRequestActivity.pendingItems = new ArrayList<>();
            UpdateRequestActivity.updateRequests = new ArrayList<>();
            // set the current resource update infos
            UpdateRequestActivity.updateRequests = Collections.unmodifiableList(updateResourceInfos);

            // group resource update information by resource ID
            Map<String,List<ResourceUpdateManager.ResourceInfo>> updateRequestsByResource = new HashMap<>();

            // cycle through the update resource information
            for (ResourceUpdateManager.ResourceInfo updateResourceInfo: updateResourceInfos) {
                // Entries are grouped by the Base64 of getResourceId(). onClickPerformUpdateResourceInfo
                // sends the same encoding as RESOURCE_ID.
                String resourceIdEncoded = OblenexUtil.encodeToBase64(updateResourceInfo.getResourceId());
                // check if we have this resource id in our map
                if (updateRequestsByResource.containsKey(resourceIdEncoded)) {
                    // add this information
                    updateRequestsByResource.get(resourceIdEncoded).add(updateResourceInfo);

                }
                // otherwise create it
                else {
                    // Check to see what this resource is being set to do
                    String mode = updateResourceInfo.getStatus();
                    // Only the first entry per resource decides its pending item; for example A
                    // with PENDING, A with another status and B with TESTING give A:[2 entries],
                    // B:[1 entry] and pendingItems [A PENDING, B TESTING].
                    if(mode.equals("PENDING") || mode.equals("TESTING")) {
                        // add to the pending items
                        UpdateRequestActivity.pendingItems.add(new NestedItem(updateResourceInfo, mode));
                    }
                    // update the map
                    List<ResourceUpdateManager.ResourceInfo> updateResources = new ArrayList<>();
                    // Lists keep the input order, which is the part order onResume and startUpdate
                    // walk through with currentPartIndex.
                    updateResources.add(updateResourceInfo);
                    updateRequestsByResource.put(resourceIdEncoded, updateResources);
                }
            }

            // set the unmodifiable array list of update requests by resource id
            UpdateRequestActivity.updateRequestsByResource = Collections.unmodifiableMap(updateRequestsByResource);
        }
    }

    private void refreshResourceList() {
        // Reloads only when a repository and a selected location exist; otherwise the static lists
        // stay as they were.
        if (UpdateRequestActivity.updateRepository != null && UpdateRequestActivity.selectedLocation != null) {
            // The result is passed to groupResourceUpdates, which replaces the static collections.
            UpdateRequestActivity.selectedLocation.requestInfos(true, (resultCode, resourceInfos) -> {
                groupResourceUpdates(resultCode, resourceInfos);
            });
        }
    }

    // static helpers used by the update callbacks
    static void callShowPartProgress(PerformBLEUpdateActivity activity, int part, int status) {
        // These static helpers only forward to the given instance's private methods.
        activity.showPartProgress(part, status);
    }

    static void callSendErrorReport(PerformBLEUpdateActivity activity, String msg) {
        activity.sendErrorReport(msg);
    }

    static void callStartUpdate(PerformBLEUpdateActivity activity) {
        activity.startUpdate();
    }

    static void callRefreshResourceList(PerformBLEUpdateActivity activity) {
        activity.refreshResourceList();
    }

}
