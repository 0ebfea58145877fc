/*
 * Runs an NFC installation of a resource for an installation request and shows per-step progress
 * rows plus an overall status line. onResume takes the request from InstallationRequestActivity's
 * static map. The install button resets the screen and calls startInstallation, which cancels any
 * current Connection, then builds and starts a new one with progress, success and error listeners.
 * The listeners reach the UI through the static forward helpers, and progress updates are delayed
 * by 500 ms. The static installationInProgress flag blocks a second start and decides whether late
 * updates may still write the overall status.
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
import app.oblenex.InstallationRequest;
import app.oblenex.Connection;
import app.oblenex.ScanResult2;
import app.oblenex.OblenexApi;

import app.ble.util.AppUtil;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PerformNFCInstallationActivity extends NFCServicePreferredActivity {

    /**
     * Each of the four step rows pairs one of these TextViews with the matching ImageView on the
     * next line; showInstallationProgress chooses a pair by mode number.
     */
    TextView keyUpdateText, setTimeText, bleConfigText, resourceConfigText, overallStatusText;
    ImageView keyUpdateImage, setTimeImage, bleConfigImage, resourceConfigImage;
    TextView requestNameText, requestIdText;
    /**
     * Holds the last Connection built by startInstallation and is passed to the error report;
     * being static, it is shared by every instance of this activity.
     */
    static Connection installTask;
    /**
     * Set by onComplete or by error reason 0x31. Once it is non-null, the test screen can be
     * opened and the back button returns to InstallationRequestActivity.
     */
    ScanResult2 installedResource;
    /**
     * Static, so shared across instances. onCreate clears it, startInstallation sets it before
     * building, and completion, error, a build failure or a missing apiClient clear it again.
     */
    static boolean installationInProgress;
    Button installButton, testButton;
    /**
     * Assigned only in onResume when the status is PENDING; otherwise it keeps its earlier value,
     * which is null on a fresh instance.
     */
    InstallationRequest installationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts with install enabled and test disabled and greyed, since no resource has been
        // installed on this instance yet.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perform_nfc_installation);

        keyUpdateText = findViewById(R.id.nfc_key_update_progress);
        setTimeText = findViewById(R.id.nfc_set_time_progress);
        bleConfigText = findViewById(R.id.nfc_ble_config_progress);
        resourceConfigText = findViewById(R.id.nfc_resource_config_progress);

        overallStatusText = findViewById(R.id.nfc_installation_progress_overall_status);

        keyUpdateImage = findViewById(R.id.nfc_key_update_status_image);
        setTimeImage = findViewById(R.id.nfc_set_time_status_image);
        bleConfigImage = findViewById(R.id.nfc_ble_config_status_image);
        resourceConfigImage = findViewById(R.id.nfc_resource_config_status_image);

        requestNameText = findViewById(R.id.perform_nfc_installation_request_name);
        requestIdText = findViewById(R.id.perform_nfc_installation_request_id);

        installButton = findViewById(R.id.nfc_install_resource_button);
        testButton = findViewById(R.id.nfc_test_installed_resource_button);
        installButton.setEnabled(true);
        installButton.getBackground().setColorFilter(null);
        testButton.setEnabled(false);
        testButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.LIGHTEN);
        // Clears any in-progress state left behind by an earlier instance, because the flag is
        // static.
        installationInProgress = false;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a PENDING request is looked up again from the current map each
        // time the screen comes back.
        Intent intent = getIntent();
        String installationStatus = intent.getStringExtra("INSTALLATION_STATUS");
        // Any status other than PENDING leaves installationRequest unchanged.
        if (installationStatus.equals("PENDING")) {
            // Get 'our' view of the installation request
            // based on the resource id
            String resourceId = intent.getStringExtra("RESOURCE_ID");
            // The map is keyed by OblenexUtil.encodeToBase64(...) in fetchInstallationRequests,
            // so RESOURCE_ID must arrive in that form for the lookup to find anything.
            installationRequest = InstallationRequestActivity.installationRequestsByName.get(resourceId);
        }

        // The header shows the name, then the request id and install point joined by one space;
        // request id R1 and install point P3 give "R1 P3".
        if (installationRequest != null) {
            requestNameText.setText(installationRequest.getName());
            String requestIdInstallpoint = installationRequest.getRequestId() + " " + installationRequest.getInstallPoint();
            requestIdText.setText(requestIdInstallpoint);
        }
    }

    /**
     * Modes 2, 3, 5 and 6 map to the key update, set time, BLE config and resource config rows,
     * and mode 7 to server communication with no row. Progress 1 means started, 2 delivered, 3
     * failed, and any other value pending. For example, mode 3 with progress 2 turns the set-time
     * row green and writes the set-time label followed by the delivered text to the overall
     * status.
     */
    private void showInstallationProgress(final int modeNr, final int progressNr) {
        // Unknown modes keep this pending label and get no row.
        String modeAsString = getString(R.string.pending);
        ImageView image = null;
        TextView text = null;
        switch (modeNr) {
            case 2: // key update
                image = keyUpdateImage;
                text = keyUpdateText;
                modeAsString = getString(R.string.key_update);
                break;
            case 3: // set time
                image = setTimeImage;
                text = setTimeText;
                modeAsString = getString(R.string.set_time);
                break;
            case 5: // BLE configuration
                image = bleConfigImage;
                text = bleConfigText;
                modeAsString = getString(R.string.ble_config);
                break;
            case 6: // resource configuration
                image = resourceConfigImage;
                text = resourceConfigText;
                modeAsString = getString(R.string.resource_config);
                break;
            case 7: // server communication has no row of its own
                modeAsString = getString(R.string.server_communication);
                break;
        }
        // The Runnable needs final copies because image and text are reassigned in the switch.
        final ImageView finalImage = image;
        final TextView finalText = text;

        // show the progress after half a second
        final String messagePending = modeAsString;

        // The update runs 500 ms later on the AppUtil handler, so it can land after onComplete or
        // onError has already set the overall status.
        AppUtil.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String status;
                // Only modes 2, 3, 5 and 6 set both references, so only they update a row.
                if (finalImage != null && finalText != null) {
                    switch (progressNr) {
                        // Started leaves the row's icon and text as they were and only logs.
                        case 1: // started
                            AppUtil.logInfo("Progress Status", "Started ");
                            break;
                        case 2: // delivered
                            finalImage.setImageResource(R.drawable.check_square_green);
                            finalText.setText(R.string.delivered);
                            status = messagePending + " " + getString(R.string.delivered);
                            forwardStatus(PerformNFCInstallationActivity.this, status);

                            break;
                        case 3: // failed
                            finalImage.setImageResource(R.drawable.info_yellow);
                            finalText.setText(R.string.failed);
                            status = messagePending + " " + getString(R.string.failed);
                            status += "\n" +
                                    getString(R.string.press_perform_install_button_to_try_again);
                            forwardStatus(PerformNFCInstallationActivity.this, status);
                            break;
                        default:
                            finalImage.setImageResource(R.drawable.check_square_grey);
                            finalText.setText(R.string.pending);
                            status = messagePending + " " + getString(R.string.pending);
                            forwardStatus(PerformNFCInstallationActivity.this, status);
                            break;
                    }


                    // The zoom_out animation plays on the row icon for every progress value,
                    // started included.
                    final Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
                    finalImage.startAnimation(fadeInAnimation);

                } else {
                    // Mode 7 and unknown modes write only the overall status.
                    switch (progressNr) {
                        case 1:
                            // Started is shown as ongoing only while the flag is set, so a delayed
                            // update arriving after completion or error does not overwrite the
                            // final message.
                            if (installationInProgress) {
                                status = messagePending + " " + getString(R.string.ongoing);
                                forwardStatus(PerformNFCInstallationActivity.this, status);
                            }
                            break;
                        case 2:
                            // For example, mode 7 with progress 2 gives the server communication
                            // label followed by the completed text.
                            status = messagePending + " " + getString(R.string.completed);
                            forwardStatus(PerformNFCInstallationActivity.this, status);
                            break;
                        // Failed writes nothing here, because the error listener sets the overall
                        // status.
                        case 3:
                            break;
                        default:
                            status = messagePending + " " + getString(R.string.pending);
                            forwardStatus(PerformNFCInstallationActivity.this, status);
                            break;
                    }

                }
            }
        }, 500);
    }

    public void onClickBackButton(View view) {
        // After an install, this finishes and reopens InstallationRequestActivity with CLEAR_TOP,
        // which removes any activities above it in the task. Otherwise it acts as a normal back
        // press.
        if (installedResource != null) {
            finish();
            Intent intent = new Intent(PerformNFCInstallationActivity.this, InstallationRequestActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            onBackPressed();
        }
    }

    public void onClickInstallNFCResource(View view) {
        if (!installationInProgress) {

            // Every row returns to pending text and a grey icon before the new attempt, so nothing
            // from an earlier attempt stays on screen.
            keyUpdateText.setText(R.string.pending);
            setTimeText.setText(R.string.pending);
            bleConfigText.setText(R.string.pending);
            resourceConfigText.setText(R.string.pending);

            String installInitText = getString(R.string.installation_started)
                    + "\n" + getString(R.string.move_the_phone_near_the_resource);
            setOverallStatus(installInitText);

            keyUpdateImage.setImageResource(R.drawable.check_square_grey);
            setTimeImage.setImageResource(R.drawable.check_square_grey);
            bleConfigImage.setImageResource(R.drawable.check_square_grey);
            resourceConfigImage.setImageResource(R.drawable.check_square_grey);

            startInstallation();

            // The flag is still true unless startInstallation cleared it because the build failed
            // or apiClient was missing.
            if (installationInProgress) {
                String verifyRequestSuccess = getString(R.string.installation_started);
                Toast.makeText(PerformNFCInstallationActivity.this, verifyRequestSuccess, Toast.LENGTH_SHORT).show();
            }

        } else {
            // This local variable shadows the static flag within this branch only.
            String installationInProgress = AppUtil.getContext().getString(R.string.opening_does_not_start_while_one_is_ongoing);
            Toast.makeText(AppUtil.getContext(), installationInProgress, Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickNavigateToTestInstallationActivity(View view) {
        // The button is enabled in onComplete or on reason 0x31, and this check still refuses the
        // action while no resource has been recorded.
        if (installedResource != null) {
            Intent intent = new Intent(PerformNFCInstallationActivity.this, TestInstalledResourceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("STATUS", "TESTING");
            intent.putExtra("RESOURCE_MAC_ADDRESS", installedResource.getAddress());
            // RESOURCE_ID is the Base64 of the resource's id bytes, the form of the map key.
            intent.putExtra("RESOURCE_ID", OblenexUtil.encodeToBase64(installedResource.getIdBytes()));
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.installation_not_completed_yet, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Does nothing without a request. Otherwise it opens the details screen keyed by the Base64 of
     * the resource id and highlights the summary.
     */
    public void onClickPerformInstallationResourceInfo(View view) {
        if(installationRequest != null) {
            final RelativeLayout resourceInfoLayout = findViewById(R.id.perform_nfc_installation_resource_info_layout);
            final RelativeLayout summaryLayout = findViewById(R.id.perform_nfc_installation_summary);
            // The info layout stays non-clickable until the delayed task below restores it after
            // 4000 ms.
            resourceInfoLayout.setClickable(false);
            Intent intent = new Intent(PerformNFCInstallationActivity.this, InstallationRequestDetailsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("INSTALLATION_REQUEST_DETAILS", OblenexUtil.encodeToBase64(installationRequest.getResourceId()));
            startActivity(intent);
            OblenexUtil.animateHighlight(summaryLayout, null);

            AppUtil.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resourceInfoLayout.setClickable(true);
                }
            }, 4000);
        }
    }

    /**
     * Reached only through forwardErrorReport from the error listener, and reports together with
     * the static installTask.
     */
    private void sendErrorReport(String problemDesc) {
        AppUtil.logInfo("PerformNFCInstallationActivity", "Sending error report...");
        OblenexUtil.reportInstallationError(installTask, problemDesc);
    }

    /**
     * Every overall-status change passes through here, either directly or through forwardStatus,
     * so each one is also logged.
     */
    private void setOverallStatus(String status) {
        AppUtil.logInfo("PerformNFCInstallationActivity", "Status: "+status);
        overallStatusText.setText(status);
    }

    private void startInstallation() {
        // Any current installation task is cancelled before a new one is built. A failed cancel is
        // only logged, and the installation goes ahead anyway.
        try {
            // Connection.getCurrent returns whichever installation is running, and a null result
            // means there is nothing to cancel.
            Connection connection = Connection.getCurrent();
            if (null != connection) {
                connection.cancel();
            }
        } catch (CodedException e) {
            AppUtil.logInfo("PerformNFCInstallationActivity", String.valueOf(e));
            e.printStackTrace();
        }

        // The button is disabled and the flag set before building, so taps during the build or the
        // run are refused; every failure path below re-enables the button.
        installButton.setEnabled(false);
        installButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.LIGHTEN);
        installationInProgress = true;

        // The builder uses the request chosen in onResume.
        Connection.Builder builder = new Connection.Builder(installationRequest);

        // Progress goes to showInstallationProgress, which applies it 500 ms later.
        builder.setProgressListener(new Connection.RangeListener() {
            @Override
            public void onProgress(Connection connection, int mode, int progress) {
                AppUtil.logInfo("PerformNFCInstallationActivity", " Progress Mode: " + mode + " Status: " + progress);
                forwardProgress(PerformNFCInstallationActivity.this, mode, progress);
            }
        });

        // On success, install stays disabled and test is enabled. The flag is cleared before the
        // status is written, the resource is kept for testing, and the request list is fetched
        // again.
        builder.setSuccessListener(new Connection.CompletionListener() {
            @Override
            public void onComplete(Connection connection) {

                ScanResult2 scanResult2 = connection.getResource();
                installButton.setEnabled(false);
                installButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.LIGHTEN);
                testButton.setEnabled(true);
                testButton.getBackground().setColorFilter(null);

                installationInProgress = false;

                String completeStatus = getString(R.string.installation_successful);
                completeStatus += "\n" + getString(R.string.move_the_phone_near_the_resource_to_test);
                forwardStatus(PerformNFCInstallationActivity.this, completeStatus);

                installedResource = scanResult2;
                AppUtil.logInfo("PerformNFCInstallationActivity", "installation successful..." + scanResult2.getAddress());

                // Refreshing the list replaces the map that onResume reads, so later lookups
                // reflect the server state after this install.
                fetchInstallationRequests();

            }
        });

        builder.setErrorListener(new Connection.ChangeListener() {
            @Override
            public void onError(Connection connection, int reason) {
                // Reason 0x31 keeps the resource and enables test but leaves install disabled. Any
                // other reason re-enables install and leaves test as it was.
                ScanResult2 scanResult2 = connection.getResource();

                // Success flow is handled in onComplete()
                if (reason == 0x31) {
                    installedResource = scanResult2;
                    //This is THE case where test button is enabled
                    testButton.setEnabled(true);
                    testButton.getBackground().setColorFilter(null);
                } else {
                    installButton.setEnabled(true);
                    installButton.getBackground().setColorFilter(null);
                }

                // For an ordinary reason, failureCode becomes the reason's message, a newline, and
                // the retry hint.
                String failureCode = OblenexUtil.getErrorMessage(reason);
                // Reasons 0x23 and 0x111 are shown without the retry hint; 0x111 also hands off to
                // OblenexUtil.showAppUpdateRequiredDialog. All other reasons get the hint appended.
                if (reason == 0x23) {
                    // No retry hint for this reason
                } else if (reason == 0x111) {
                    OblenexUtil.showAppUpdateRequiredDialog(PerformNFCInstallationActivity.this);
                } else {
                    String installationFailureMessage = failureCode + "\n" + getString(R.string.press_perform_install_button_to_try_again);
                    failureCode = installationFailureMessage;
                }
                // The status is written only while the flag is set, and the flag is cleared at the
                // end of this callback, so a second error call does not replace the first message.
                if (installationInProgress) {
                    forwardStatus(PerformNFCInstallationActivity.this, failureCode);
                }
                AppUtil.logInfo("PerformNFCInstallationActivity", " Failure reason: " + reason);
                // The reason is concatenated in decimal; 0x23 appears as reason=35 and 0x111 as
                // reason=273.
                String errorReport = "Installation failed: reason=" + reason + " (" + failureCode + ")";
                forwardErrorReport(PerformNFCInstallationActivity.this, errorReport);
                installationInProgress = false;
            }
        });

        // HomeActivity.apiClient is static. Without it nothing is built, the button is re-enabled
        // and the retry hint is shown.
        if (HomeActivity.apiClient != null) {
            try {
                AppUtil.logInfo("PerformNFCInstallationActivity", "Perform installation task");
                // installTask changes only when build succeeds; if build throws, the previous task
                // stays in the field.
                installTask = builder.build(HomeActivity.apiClient);
                installTask.start();
            } catch (CodedException e) {
                installationInProgress = false;
                installButton.setEnabled(true);
                installButton.getBackground().setColorFilter(null);
                // String.valueOf turns a null message into the text "null" instead of passing null
                // to setText.
                setOverallStatus(String.valueOf(e.getMessage()));
                AppUtil.logInfo("PerformNFCInstallationActivity", String.valueOf(e));
                e.printStackTrace();
            }
        } else {
            installationInProgress = false;
            installButton.setEnabled(true);
            installButton.getBackground().setColorFilter(null);
            setOverallStatus(getString(R.string.press_perform_install_button_to_try_again));
        }
    }

    /**
     * The three static helpers simply call the instance method on the activity they are given; the
     * anonymous listeners call them with this activity.
     */
    static void forwardProgress(PerformNFCInstallationActivity context, int mode, int progress) {
        context.showInstallationProgress(mode, progress);
    }

    static void forwardErrorReport(PerformNFCInstallationActivity context, String error) {
        context.sendErrorReport(error);
    }

    static void forwardStatus(PerformNFCInstallationActivity context, String status) {
        context.setOverallStatus(status);
    }

    /**
     * Called after a successful install. The request list arrives asynchronously through one of
     * the two callbacks.
     */
    void fetchInstallationRequests() {
        try {
            if (null != HomeActivity.apiClient) {
                // Refresh the cached installation requests
                HomeActivity.apiClient.getInstallationList(true, new OblenexApi.InstallationListCallback() {
                    @Override
                    public void onError(int reason) {
                        // 29: authentication token expired
                        if (reason == 29) {
                            // Only reason 29 shows a toast; every reason is logged with its
                            // message.
                            Toast.makeText(PerformNFCInstallationActivity.this, getString(R.string.auth_token_expired_login_again), Toast.LENGTH_SHORT).show();
                        }
                        AppUtil.logInfo("PerformNFCInstallationActivity", OblenexUtil.getErrorMessage(reason));
                    }

                    @Override
                    public void onSuccess(List<InstallationRequest> authorizeds) {
                        // Requests whose encoded resource ids collide overwrite each other, and
                        // the last one wins. An empty list produces an empty map.
                        Map<String, InstallationRequest> m = new HashMap<>();
                        for (InstallationRequest ir : authorizeds) {
                            m.put(OblenexUtil.encodeToBase64(ir.getResourceId()), ir);
                        }
                        // The whole static map is swapped for a read-only view, and later lookups
                        // in onResume read from it.
                        InstallationRequestActivity.installationRequestsByName = Collections.unmodifiableMap(m);
                    }
                });
            }
        } catch (CodedException e) {
            // A CodedException from getInstallationList is logged, and the existing map stays in
            // place.
            AppUtil.logError("PerformNFCInstallationActivity", e.getMessage(), e);
        }
    }
}
