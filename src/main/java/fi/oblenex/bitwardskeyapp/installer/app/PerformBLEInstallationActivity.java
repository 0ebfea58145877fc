/*
 * Runs the installation of one BLE resource from an installation request and shows its progress
 * step by step. onResume chooses the request: SelectResourceToInstallActivity.selectedRequest when
 * INSTALLATION_STATUS is "PENDING", otherwise the entry in InstallationRequestActivity's shared
 * map keyed by the RESOURCE_ID extra. It then registers a background scan listener that keeps the
 * latest scan result whose address equals the MAC extra and shows its signal strength. An install
 * tap cancels any current Connection and builds a new one from the request and that scan result;
 * its progress, success and error listeners update the views. The static resumed and
 * installationOngoing flags gate scanning and repeated installs, and onPause unregisters the
 * listener.
 */
package fi.oblenex.bitwardskeyapp.installer.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.oblenex.CodedException;
import app.oblenex.OblenexApi;
import app.oblenex.InstallationRequest;
import app.oblenex.Connection;
import app.oblenex.ScanResult2;

import app.ble.util.AppUtil;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Progress rows, buttons and scan state all live on this activity and are updated from the
 * Connection and scan callbacks set up below.
 */
public class PerformBLEInstallationActivity extends NFCServicePreferredActivity {

    TextView keyUpdateProgress;
    TextView setTimeProgress;
    TextView configProgress;
    TextView resourceConfigProgress;
    TextView overallStatus;
    ImageView keyUpdateStatusImage;
    ImageView setTimeStatusImage;
    ImageView configStatusImage;
    ImageView resourceConfigStatusImage;
    ImageView signalStrengthImage;
    TextView requestNameText;
    TextView requestIdText;
    TextView resourceNameText;
    /**
     * Static, so it is shared by every instance. It is set in onResume and cleared in onPause, and
     * startBleScan registers only while it is true.
     */
    static boolean resumed;
    /**
     * Static flag, true from startInstallation until success, error or a failed build. While true,
     * a new install tap only shows a toast. It also decides whether the "ongoing" text and the
     * error message are shown.
     */
    static boolean installationOngoing;
    /**
     * Latest scan result matching resourceMacAddress. An install needs it to be non-null and
     * passes it to the Connection builder.
     */
    ScanResult2 scannedResource;
    /**
     * Set on success or on failure code 49. When non-null, the test button opens the test screen
     * and the back button returns to the request list.
     */
    ScanResult2 installedResource;
    InstallationRequest installationRequest;
    /**
     * Set only on the PENDING path of onResume. When it is null, no scan result's address equals
     * it, so scannedResource stays unset.
     */
    String resourceMacAddress;
    /**
     * Connection built by the last successful build call. reportError passes it when reporting a
     * failure.
     */
    Connection installTask;
    Button installButton;
    Button testButton;

    private OblenexApi.BackgroundScanCallback bleListener = new OblenexApi.BackgroundScanCallback() {

        // Scan errors are ignored here; a failure to register is handled in startBleScan instead.
        @Override
        public void onError(int error) {

        }

        @Override
        public void onResourceLost(ScanResult2 result) {
            // A lost matching resource goes back to the zero-strength image until it is found
            // again.
            if (result.getAddress().equals(resourceMacAddress)) {
                signalStrengthImage.setImageResource(R.drawable.horizontal_signal_strength_zero);
            }
        }


        @Override
        public void onResourceFound(ScanResult2 result) {

            // Only the resource being installed counts; results from other addresses are ignored.
            if (result.getAddress().equals(resourceMacAddress)) {
                scannedResource = result;
                // Update the image according to signal strength
                if (result.getRssi() >= -40) {
                    signalStrengthImage.setImageResource(R.drawable.horizontal_signal_strength_thirteen);
                } else if (result.getRssi() >= -45) {
                    signalStrengthImage.setImageResource(R.drawable.horizontal_signal_strength_twelve);
                } else if (result.getRssi() >= -50) {
                    signalStrengthImage.setImageResource(R.drawable.horizontal_signal_strength_eleven);
                } else if (result.getRssi() >= -55) {
                    signalStrengthImage.setImageResource(R.drawable.horizontal_signal_strength_ten);
                } else if (result.getRssi() >= -60) {
                    signalStrengthImage.setImageResource(R.drawable.horizontal_signal_strength_nine);
                } else if (result.getRssi() >= -65) {
                    signalStrengthImage.setImageResource(R.drawable.horizontal_signal_strength_eight);
                } else if (result.getRssi() >= -70) {
                    signalStrengthImage.setImageResource(R.drawable.horizontal_signal_strength_seven);
                } else if (result.getRssi() >= -75) {
                    signalStrengthImage.setImageResource(R.drawable.horizontal_signal_strength_six);
                } else if (result.getRssi() >= -80) {
                    signalStrengthImage.setImageResource(R.drawable.horizontal_signal_strength_five);
                } else if (result.getRssi() >= -85) {
                    signalStrengthImage.setImageResource(R.drawable.horizontal_signal_strength_four);
                } else if (result.getRssi() >= -90) {
                    signalStrengthImage.setImageResource(R.drawable.horizontal_signal_strength_three);
                } else if (result.getRssi() >= -95) {
                    signalStrengthImage.setImageResource(R.drawable.horizontal_signal_strength_two);
                } else if (result.getRssi() >= -100) {
                    signalStrengthImage.setImageResource(R.drawable.horizontal_signal_strength_one);
                } else {
                    signalStrengthImage.setImageResource(R.drawable.horizontal_signal_strength_zero);
                }
            }

        }
    };


    /**
     * Maps a Connection progress step to its row: 2 key update, 3 set time, 5 config, 6 resource
     * config. Step 7 and any other step have no row and only change overallStatus. The view
     * changes run 500 ms later through AppUtil's main handler.
     */
    private void updateProgress(int step, final int status) {

        final ImageView imageView;
        final TextView textView;
        // Steps not listed in the switch keep this pending label as their stage name. For example,
        // step 4 with status 2 sets overallStatus to the pending label followed by the completed
        // label.
        String stage = getString(R.string.pending);
        final String stateString;

        switch (step) {
            case 2:
                imageView = keyUpdateStatusImage;
                textView = keyUpdateProgress;
                stage = getString(R.string.key_update);
                break;

            case 3:
                imageView = setTimeStatusImage;
                textView = setTimeProgress;
                stage = getString(R.string.set_time);
                break;

            case 5:
                imageView = configStatusImage;
                textView = configProgress;
                stage = getString(R.string.ble_config);
                break;

            case 6:
                imageView = resourceConfigStatusImage;
                textView = resourceConfigProgress;
                stage = getString(R.string.resource_config);
                break;

            case 7:
                imageView = null;
                textView = null;
                stage = getString(R.string.server_communication);
                break;

            default:
                imageView = null;
                textView = null;
                break;
        }
        // The stage is copied into a final local because the anonymous Runnable below can only
        // capture effectively final variables, and stage is reassigned.
        stateString = stage;

        AppUtil.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Row steps: status 1 only logs, 2 shows the green check and "delivered", and 3
                // shows the yellow info icon and "failed". Any other status resets the row to the
                // grey pending state.
                if (imageView != null && textView != null) {
                    Animation zoomOut;
                    switch (status) {
                        case 1: // started
                            AppUtil.logInfo("Progress Status", "Started ");
                            break;
                        case 2: // delivered
                            imageView.setImageResource(R.drawable.check_square_green);
                            textView.setText(R.string.delivered);
                            overallStatus.setText(stateString + " " + getString(R.string.delivered));
                            break;
                        case 3: // failed
                            imageView.setImageResource(R.drawable.info_yellow);
                            textView.setText(R.string.failed);
                            overallStatus.setText(stateString + " " + getString(R.string.failed));
                            break;
                        default:
                            imageView.setImageResource(R.drawable.check_square_grey);
                            textView.setText(R.string.pending);
                            overallStatus.setText(stateString + " " + getString(R.string.pending));
                            break;

                    }
                    // The zoom-out animation plays on every row update, status 1 included.
                    zoomOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
                    imageView.startAnimation(zoomOut);

                } else {
                    switch (status) {
                        case 1: // started
                            // The flag is read when the delayed Runnable runs, not when the
                            // progress arrived. If the installation has ended within those 500 ms,
                            // the "ongoing" text is not written over the result.
                            if (installationOngoing) {
                                overallStatus.setText(stateString + " " + getString(R.string.ongoing));
                            }
                            break;
                        case 2: // completed
                            overallStatus.setText(stateString + " " + getString(R.string.completed));
                            break;
                        // A failed step without a row leaves overallStatus alone; the error
                        // listener in startInstallation writes the message.
                        case 3: // failed
                            break;
                        default:
                            overallStatus.setText(stateString + " " + getString(R.string.pending));
                            break;
                    }
                }
            }
        }, 500);
    }

    /**
     * Sends the message together with installTask through OblenexUtil; it is called from the error
     * listener after a failure.
     */
    private void reportError(String msg) {
        AppUtil.logInfo("PerformBLEInstallationActivity", "Sending error report...");
        OblenexUtil.reportInstallationError(installTask, msg);
    }

    /**
     * Expects scannedResource and installationRequest to be set, which onClickInstallResource
     * checks for the resource before calling.
     */
    private void startInstallation() {
        //cancel previous installation task if any
        try {
            // Any current installation task is cancelled before a new one is built. If cancel
            // throws, the error is only logged and installation continues.
            Connection connection = Connection.getCurrent();
            if (connection != null) {
                connection.cancel();
            }
        } catch (CodedException e) {
            AppUtil.logInfo("PerformBLEInstallationActivity", String.valueOf(e));
            e.printStackTrace();
        }
        // The button is greyed and disabled, and the flag set, before the build starts, so a
        // second tap during the build is turned away.
        installButton.setEnabled(false);
        installButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.LIGHTEN);
        installationOngoing = true;
        Connection.Builder builder = new Connection.Builder(installationRequest);
        builder.setResource(scannedResource);
        builder.setProgressListener(new Connection.RangeListener() {
            @Override
            public void onProgress(Connection connection, int progressStep, int status) {

                AppUtil.logInfo("PerformBLEInstallationActivity", " Progress Mode: " + progressStep + " Status: " + status);

                // Each progress callback goes through the static forwarder to updateProgress,
                // which delays the view change.
                forwardProgress(PerformBLEInstallationActivity.this, progressStep, status);

            }
        });
        builder.setSuccessListener(new Connection.CompletionListener() {
            @Override
            public void onComplete(Connection task) {
                // This local hides the field of the same name. It holds the resource reported by
                // the finished task, which becomes installedResource.
                ScanResult2 scannedResource = task.getResource();

                // After success the install button stays disabled and only the test button is
                // enabled.
                installButton.setEnabled(false);
                installButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.LIGHTEN);
                testButton.setEnabled(true);
                testButton.getBackground().clearColorFilter();
                installationOngoing = false;
                overallStatus.setText(R.string.installation_successful);
                installedResource = scannedResource;
                AppUtil.logInfo("PerformBLEInstallationActivity", "installation successful..." + scannedResource.getAddress());

                // After success the request list is fetched again and the shared map in
                // InstallationRequestActivity is replaced.
                forwardRefresh(PerformBLEInstallationActivity.this);


            }
        });
        builder.setErrorListener(new Connection.ChangeListener() {
            @Override
            public void onError(Connection task, int failureCode) {

                ScanResult2 scannedResource = task.getResource();

                // after failure code 49 the installed resource can still be tested
                if (failureCode == 49) {
                    installedResource = scannedResource;

                    testButton.setEnabled(true);
                    testButton.getBackground().clearColorFilter();


                } else {
                    installButton.setEnabled(true);
                    installButton.getBackground().clearColorFilter();
                }
                String errorMessage = OblenexUtil.getErrorMessage(failureCode);
                // The message is shown only while the flag is still true; the flag is cleared at
                // the end of this listener.
                if (installationOngoing) {
                    overallStatus.setText(errorMessage);
                }

                AppUtil.logInfo("PerformBLEInstallationActivity", " Failure reason code : " + failureCode + "\n Failure reason message: " + errorMessage);

                // Code 273 additionally opens the app-update-required dialog.
                if (failureCode == 273) {
                    OblenexUtil.showAppUpdateRequiredDialog(PerformBLEInstallationActivity.this);
                }
                // Every failure is reported with its code and message text.
                forwardError(PerformBLEInstallationActivity.this, "Installation failed: reason=" + failureCode + " (" + errorMessage + ")");


                installationOngoing = false;
            }
        });


        // With no API client nothing is built: the flag is cleared and the install button is
        // re-enabled.
        if (HomeActivity.apiClient != null) {
            try {
                AppUtil.logInfo("PerformBLEInstallationActivity", "Perform installation task");
                installTask = builder.build(HomeActivity.apiClient);
                installTask.start();
            } catch (CodedException e) {
                installationOngoing = false;
                overallStatus.setText(String.valueOf(e.getMessage()));
                AppUtil.logInfo("PerformBLEInstallationActivity", String.valueOf(e));
                e.printStackTrace();
            }
        } else {
            installationOngoing = false;
            installButton.setEnabled(true);
            installButton.getBackground().clearColorFilter();
        }
    }

    /**
     * Called from onPause. Errors while unregistering are only logged.
     */
    private void unregisterBleListener() {
        try {
            OblenexApi apiClient = HomeActivity.apiClient;
            if (apiClient != null) {
                apiClient.unregisterBackgroundScanCallback(bleListener);
            }
        } catch (CodedException e) {
            AppUtil.logInfo("PerformBLEInstallationActivity", "error: " + e.getMessage());
            AppUtil.logError("PerformBLEInstallationActivity", e.getMessage(), e);
        }
    }

    /**
     * Requests the installation list with true as the first argument and rebuilds the shared
     * lookup map on success.
     */
    private void fetchInstallationRequests() {
        try {
            OblenexApi apiClient = HomeActivity.apiClient;
            if (apiClient != null) {
                apiClient.getInstallationList(true, new OblenexApi.InstallationListCallback() {
                    @Override
                    public void onSuccess(List<InstallationRequest> requests) {


                        // Use the encoded installation request id as the map key
                        Map<String, InstallationRequest> requestsByName = new HashMap<>();
                        for (InstallationRequest request : requests) {
                            // Keys are the Base64 of the resource id, which is the form onResume
                            // looks up through the RESOURCE_ID extra. If two requests share an id,
                            // the last one wins.
                            String encodedName = OblenexUtil.encodeToBase64(request.getResourceId());
                            requestsByName.put(encodedName, request);
                        }

                        // Unmodifiable map for use by other activities
                        InstallationRequestActivity.installationRequestsByName = Collections.unmodifiableMap(requestsByName);

                    }

                    @Override
                    public void onError(int code) {
                        // Code 29 also shows the expired-login toast; every error code is logged
                        // with its message.
                        if (code == 29) {
                            Toast.makeText(PerformBLEInstallationActivity.this, getString(R.string.auth_token_expired_login_again), Toast.LENGTH_SHORT).show();
                        }
                        AppUtil.logInfo("PerformBLEInstallationActivity", OblenexUtil.getErrorMessage(code));
                    }
                });
            }
        } catch (CodedException e) {
            AppUtil.logError("PerformBLEInstallationActivity", e.getMessage(), e);
        }

    }

    private boolean isActivityResumed() {
        return resumed;
    }

    /**
     * Registers the scan listener only when an API client exists and the activity is resumed. A
     * CodedException here is shown as Bluetooth not being enabled.
     */
    public void startBleScan() {
        try {
            if (HomeActivity.apiClient != null && isActivityResumed()) {
                HomeActivity.apiClient.registerBackgroundScanCallback(bleListener, 0);
            }
        } catch (CodedException e) {
            overallStatus.setText(R.string.bluetooth_is_not_enabled);
            AppUtil.logError("PerformBLEInstallationActivity", e.getMessage(), e);
        }
    }

    /********************
     ****  CALLBACKS *****
     ********************/

    public void onClickAccessResourceToTest(View view) {

        // Testing needs a resource from a successful install or from failure code 49.
        if (installedResource == null) {
            Toast.makeText(this, R.string.installation_not_completed_yet, Toast.LENGTH_SHORT).show();
        } else {
            Intent resourceIntent = new Intent(this, TestInstalledResourceActivity.class);
            resourceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            resourceIntent.putExtra("STATUS", "TESTING");
            resourceIntent.putExtra("RESOURCE_MAC_ADDRESS", installedResource.getAddress());
            // The test screen gets the resource's id bytes encoded as Base64.
            resourceIntent.putExtra("RESOURCE_ID", OblenexUtil.encodeToBase64(installedResource.getIdBytes()));
            startActivity(resourceIntent);
        }

    }

    /**
     * After an install or code-49 failure, this activity finishes and the request list is brought
     * up with CLEAR_TOP. Otherwise normal back handling applies.
     */
    public void onClickBackButton(View view) {
        if (installedResource != null) {
            finish();
            Intent intent = new Intent(PerformBLEInstallationActivity.this, InstallationRequestActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            onBackPressed();
        }
    }

    /**
     * Every row is reset to grey pending before a new attempt, so marks from an earlier run do not
     * remain.
     */
    public void onClickInstallResource(View view) {

        if (!installationOngoing) {

            //Set default
            keyUpdateProgress.setText(R.string.pending);
            setTimeProgress.setText(R.string.pending);
            configProgress.setText(R.string.pending);
            resourceConfigProgress.setText(R.string.pending);
            keyUpdateStatusImage.setImageResource(R.drawable.check_square_grey);
            setTimeStatusImage.setImageResource(R.drawable.check_square_grey);
            configStatusImage.setImageResource(R.drawable.check_square_grey);
            resourceConfigStatusImage.setImageResource(R.drawable.check_square_grey);


            // Without a scan result the message tells Bluetooth being off apart from the resource
            // simply not having been found.
            if (scannedResource != null) {
                overallStatus.setText(R.string.installation_started);
                startInstallation();
            } else {
                if (!AppUtil.isBluetoothEnabled()) {
                    Toast.makeText(AppUtil.getContext(), AppUtil.getContext().getString(R.string.bluetooth_is_not_enabled), Toast.LENGTH_SHORT).show();
                    overallStatus.setText(R.string.bluetooth_is_not_enabled);
                } else {
                    overallStatus.setText(R.string.bluetooth_scan_failed);
                }

            }
        } else {
            Toast.makeText(AppUtil.getContext(), AppUtil.getContext().getString(R.string.opening_does_not_start_while_one_is_ongoing), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the details screen for the current request, keyed by the Base64 resource id, and
     * highlights the summary block.
     */
    public void onClickPerformInstallationResourceInfo(View view) {

        if (installationRequest != null) {
            final RelativeLayout resourceInfoLayout = findViewById(R.id.perform_ble_installation_resource_info_layout);

            // the installation summary block
            RelativeLayout content = findViewById(R.id.perform_ble_installation_summary);
            // The info layout is made unclickable and is re-enabled by the Runnable below after
            // 4000 ms.
            resourceInfoLayout.setClickable(false);
            Intent detailsIntent = new Intent(this, InstallationRequestDetailsActivity.class);
            detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            detailsIntent.putExtra("INSTALLATION_REQUEST_DETAILS", OblenexUtil.encodeToBase64(installationRequest.getResourceId()));
            startActivity(detailsIntent);
            OblenexUtil.animateHighlight(content, null);
            AppUtil.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resourceInfoLayout.setClickable(true);
                }
            }, 4000);

        }
    }


    /**
     * Binds the views and sets the initial button state: install enabled, test greyed and disabled
     * until an install succeeds or fails with code 49.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perform_ble_installation);

        keyUpdateProgress = findViewById(R.id.ble_key_update_progress);
        setTimeProgress = findViewById(R.id.ble_set_time_progress);
        configProgress = findViewById(R.id.ble_config_progress);
        resourceConfigProgress = findViewById(R.id.ble_resource_config_progress);
        overallStatus = findViewById(R.id.ble_installation_progress_overall_status);
        keyUpdateStatusImage = findViewById(R.id.ble_key_update_status_image);
        setTimeStatusImage = findViewById(R.id.ble_set_time_status_image);
        configStatusImage = findViewById(R.id.ble_config_status_image);
        resourceConfigStatusImage = findViewById(R.id.ble_resource_config_status_image);
        signalStrengthImage = findViewById(R.id.perform_ble_installation_resource_signal_strength);
        requestNameText = findViewById(R.id.perform_ble_installation_request_name);
        requestIdText = findViewById(R.id.perform_ble_installation_request_id);
        resourceNameText = findViewById(R.id.perform_ble_installation_resource_name);
        installButton = findViewById(R.id.ble_install_resource_button);
        testButton = findViewById(R.id.ble_test_installed_resource_button);

        installButton.setEnabled(true);
        installButton.getBackground().clearColorFilter();

        testButton.setEnabled(false);
        testButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.LIGHTEN);

        // The scan result starts empty, so an install waits for a new matching scan.
        if (scannedResource != null) {
            scannedResource = null;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is cleared before unregistering, so a startBleScan call after this point does
        // not register again.
        resumed = false;
        unregisterBleListener();

    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        Intent intent = getIntent();
        // The intent must carry INSTALLATION_STATUS. Only the PENDING path sets
        // resourceMacAddress, which the scan listener matches against.
        if (intent.getStringExtra("INSTALLATION_STATUS").equals("PENDING")) {
            resourceMacAddress = intent.getStringExtra("RESOURCE_MAC_ADDRESS");
            installationRequest = SelectResourceToInstallActivity.selectedRequest;
        } else {
            String encodedResourceName = intent.getStringExtra("RESOURCE_ID");
            // Looks up the request by the Base64 resource id under which fetchInstallationRequests
            // stored it.
            installationRequest = InstallationRequestActivity.installationRequestsByName.get(encodedResourceName);
        }
        // An ACCEPTED request changes the button label to "complete installation"; any other
        // status, or no request, shows the install-over-BLE label.
        if (installationRequest != null && installationRequest.getStatus().equals("ACCEPTED")) {
            installButton.setText(getString(R.string.complete_installation));
        } else {
            installButton.setText(getString(R.string.install_over_ble));
        }
        if (installationRequest != null) {
            requestNameText.setText(installationRequest.getName());
            String requestIdStr = installationRequest.getRequestId() + " " + installationRequest.getDoorId();
            requestIdText.setText(requestIdStr);
            resourceNameText.setText(installationRequest.getModelNumber());
        }

        // Scanning starts last, after resumed is set and the request and MAC address are known.
        startBleScan();
    }

    /**
     * Static forwarders that the anonymous Connection listeners call on the given activity
     * instance.
     */
    static void forwardProgress(PerformBLEInstallationActivity activity, int progressStep, int status) {
        activity.updateProgress(progressStep, status);
    }

    static void forwardError(PerformBLEInstallationActivity activity, String msg) {
        activity.reportError(msg);
    }

    static void forwardRefresh(PerformBLEInstallationActivity activity) {
        activity.fetchInstallationRequests();
    }

}
