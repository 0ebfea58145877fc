/*
 * Runs shortcut actions that arrive as URIs from an NFC tag, a scanned QR code, a VIEW intent or a
 * launcher intent, and also writes shortcut URIs onto NFC tags. handleIntent routes each incoming
 * intent, and handleUri parses the URI commands. An "open" command goes through openResourceByMac
 * or scanForResource to a background scan, whose callbacks end in requestAccess on the shared
 * OblenexApi session. Tag writing needs calls in a set order: startTagWrite stores the URI in the
 * static pendingTagData, onResume then enables NFC foreground dispatch, and the next tag arrives
 * through onNewIntent and is written on a background handler. Status is shown through one
 * replaceable toast and a vibration pattern.
 */
package fi.oblenex.bitwardskeyapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;


import app.oblenex.OblenexApi;
import app.oblenex.CodedException;
import app.oblenex.ScanResult2;

import app.ble.util.AppUtil;
import app.ble.util.Preferences;

import app.diagnostics.LogcatReader;

import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

import java.io.IOException;
import java.util.List;

/**
 * Executes shortcut actions that are stored as URIs (e.g. on an NFC sticker or in a QR code):
 * the URI is read and the action is executed.
 * <p>
 * Intent extras:
 * <p>
 * String RESOURCE_MAC - MAC address of the resource to open
 */

public class ShortcutActivity extends NFCServicePreferredActivity {

    public static final String LOG_TAG = "ShortcutActivity";

    /**
     * URI waiting to be written to the next discovered tag. It is static so that startTagWrite can
     * set it before the activity exists. While it is non-null, onResume enables foreground
     * dispatch and handleIntent writes the tag instead of reading it. It is cleared after a write
     * attempt and in onStop.
     */
    private static String pendingTagData;

    /**
     * Last toast shown by showToast, kept across instances so that a new status message cancels
     * the previous one instead of queueing behind it.
     */
    private static Toast currentToast;

    private OblenexApi session = null;

    private Context appContext = null;

    ImageView signalStrengthView;

    private boolean foregroundDispatchEnabled = false;

    /**
     * Timeout task of the running connectToResource scan. While it is non-null, connectToResource
     * refuses to start a second address-targeted scan.
     */
    private Runnable scanTimeoutTask = null;

    /**
     * Strongest resource the startScanning callback has seen so far, read by
     * tryOpenPendingResource once the scan time is over.
     */
    private ScanResult2 openResource = null;

    /**
     * Starts this activity with a custom action. handleIntent answers it by launching the ZXing QR
     * scanner, and the scan result comes back in onActivityResult.
     */
    public static void startQrScan(Context context) {
        final Intent intent = new Intent(context, ShortcutActivity.class);
        intent.setAction("ACTION_SCAN_QR_CODE");
        context.startActivity(intent);
    }

    /**
     * The data must be stored before the activity starts, because onResume checks pendingTagData
     * to decide whether to enable NFC foreground dispatch.
     */
    public static void startTagWrite(Context context, String data) {
        pendingTagData = data;
        final Intent intent = new Intent(context, ShortcutActivity.class);
        intent.setAction("ACTION_WRITE_RFID_TAG");
        context.startActivity(intent);
    }

    private void disableForegroundDispatch() {
        this.foregroundDispatchEnabled = false;
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        adapter.disableForegroundDispatch(this);
    }

    /**
     * SINGLE_TOP makes the discovered tag arrive through onNewIntent of this running instance
     * instead of starting a new one. The intent is mutable so that the system can fill in the
     * discovered tag.
     */
    private void enableForegroundDispatch() {
        // activity receives intents only from the system. If activity is not
        // in foreground, intents will not be received.
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

        // Matches NDEF_DISCOVERED tags of any MIME type, so any NDEF tag is routed to this
        // activity while it is in the foreground.
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        IntentFilter[] intentFilters = new IntentFilter[]{ndef,};

        // Also matches tags that expose the Ndef technology, which handleIntent needs for
        // Ndef.get.
        String[][] techList = new String[][]{new String[]{Ndef.class.getName()}};
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);

        // Without an NFC adapter nothing is registered and the flag stays false, so onPause does
        // not try to disable dispatch.
        if (adapter != null) {
            adapter.enableForegroundDispatch(this, pi, intentFilters, techList);
            this.foregroundDispatchEnabled = true;
        }
    }

    /**
     * Scans for timeoutSeconds and then requests access to the strongest resource seen. Candidates
     * are collected only in onResourceFound; onResourceLost is ignored.
     */
    private void startScanning(final int timeoutSeconds, final int threshold) throws CodedException {
        // Cleared so that a result left over from an earlier scan cannot be opened by this one.
        openResource = null;
        // prepare a background scanning and remember the strongest resource found
        OblenexApi.BackgroundScanCallback backgroundScanCallback = new OblenexApi.BackgroundScanCallback() {
            @Override
            public void onError(int errorCode) {
                showStatus(getString(R.string.error));
                OblenexUtil.vibrate(appContext, OblenexUtil.errorPattern);
            }

            @Override
            public void onResourceFound(ScanResult2 scanResult) {
                // if signal strength threshold is set then check if discovered resource exceeds the threshold
                if (scanResult.getRssi() < threshold) {
                    return;
                }
                // Keeps the candidate with the highest RSSI. With threshold -80 and readings of
                // -75, then -60, then -90, the -60 resource is kept: -90 is dropped by the
                // threshold, and a reading equal to the current one does not replace it.
                if (openResource == null) {
                    openResource = scanResult;
                } else if (openResource.getRssi() < scanResult.getRssi()) {
                    openResource = scanResult;
                }
            }

            @Override
            public void onResourceLost(ScanResult2 scanResult) {
                // do nothing
            }
        };
        // register background scanning
        session.registerBackgroundScanCallback(backgroundScanCallback);
        // The timeout is given in seconds, so 3 becomes a 3000 ms delay. After it the scan is
        // stopped and the chosen resource, if any, is opened.
        AppUtil.getMainHandler().postDelayed(() -> tryOpenPendingResource(backgroundScanCallback), timeoutSeconds * 1000);
    }

    /**
     * Stops the startScanning scan and requests access to the strongest resource found. If
     * unregistering throws, or nothing passed the threshold, the user sees the resource-not-found
     * status.
     */
    private void tryOpenPendingResource(OblenexApi.BackgroundScanCallback backgroundScanCallback) {
        try {
            session.unregisterBackgroundScanCallback(backgroundScanCallback);
            if (openResource != null) {
                requestAccess(openResource);
                showStatus(getString(R.string.opening_resource) + " '" + openResource.getDisplayName() + "'...");
                return;
            }
        } catch (CodedException e) {
            AppUtil.logInfo(LOG_TAG, "Exception while stopping background scan: " + e.getMessage());
        }
        showStatus(getString(R.string.resource_not_found));
    }

    /**
     * Scans until the resource with the target's address is seen at or above the threshold, then
     * connects. If that does not happen within timeoutSeconds, the posted timeout task stops the
     * scan. Only one such scan runs at a time.
     */
    private void connectToResource(final ScanResult2 target, final int timeoutSeconds, final int threshold) throws CodedException {
        if (scanTimeoutTask != null) {
            showStatus(getString(R.string.another_operation_ongoing));
            return;
        }

        OblenexApi.BackgroundScanCallback backgroundScanCallback = new OblenexApi.BackgroundScanCallback() {
            @Override
            public void onError(int errorCode) {
                showStatus(getString(R.string.error));
                OblenexUtil.vibrate(appContext, OblenexUtil.errorPattern);
            }

            @Override
            public void onResourceFound(ScanResult2 scanResult) {
                // Addresses are compared as exact strings, which is why openResourceByMac passes a
                // MAC normalized to uppercase with colons.
                if (!scanResult.getAddress().equals(target.getAddress())) {
                    return;
                }
                // if signal strength threshold is set then check if discovered resource exceeds the threshold
                if (scanResult.getRssi() < threshold) {
                    return;
                }
                // The scan is stopped and the pending timeout cancelled before connecting, so the
                // timeout cannot report resource-not-found after a match. Clearing scanTimeoutTask
                // lets the next operation start.
                try {
                    session.unregisterBackgroundScanCallback(this);
                    if (scanTimeoutTask != null) {
                        AppUtil.getMainHandler().removeCallbacks(scanTimeoutTask);
                    }
                    scanTimeoutTask = null;
                } catch (CodedException e) {
                    AppUtil.logInfo(LOG_TAG, "Exception while stopping background scan: " + e.getMessage());
                }
                try {
                    requestAccess(scanResult);
                } catch (CodedException e) {
                    AppUtil.logError(LOG_TAG, e.getMessage(), e);
                }
            }

            @Override
            public void onResourceLost(ScanResult2 scanResult) {
                // do nothing
            }
        };
        // register background scanning
        session.registerBackgroundScanCallback(backgroundScanCallback);

        // Runs when no matching resource appeared in time. It vibrates, stops the scan and clears
        // the guard so that a new operation may start.
        scanTimeoutTask = new Runnable() {
            @Override
            public void run() {
                try {
                    OblenexUtil.vibrate(appContext, OblenexUtil.resourceNotFoundPattern);
                    session.unregisterBackgroundScanCallback(backgroundScanCallback);
                    scanTimeoutTask = null;
                } catch (CodedException e) {
                    AppUtil.logInfo(LOG_TAG, "Exception while stopping background scan: " + e.getMessage());
                }

                showStatus(getString(R.string.resource_not_found));
            }
        };
        AppUtil.getMainHandler().postDelayed(scanTimeoutTask, timeoutSeconds * 1000);

    }

    /**
     * Asks the session to connect to the resource, and turns each BleResourceCallback outcome into
     * a status toast and a matching vibration pattern.
     */
    private void requestAccess(ScanResult2 scanResult) throws CodedException {
        session.connectToResource(scanResult, new OblenexApi.BleResourceCallback() {
            @Override
            public void onAccessGranted(ScanResult2 resource) {
                // A soft-token resource reports "identified" instead of "access granted".
                if (resource.isSoftToken()) {
                    showStatus(getString(R.string.identified));
                } else {
                    showStatus(getString(R.string.access_granted));
                }
                OblenexUtil.vibrate(appContext, OblenexUtil.accessGrantedPattern);
            }

            @Override
            public void onAccessDenied(ScanResult2 resource, int errorCode) {
                showStatus(getString(R.string.access_denied));
                OblenexUtil.vibrate(appContext, OblenexUtil.accessDeniedPattern);
            }

            @Override
            public void onResourceNotFound(ScanResult2 resource) {
                showStatus(getString(R.string.resource_not_found));
                OblenexUtil.vibrate(appContext, OblenexUtil.resourceNotFoundPattern);
            }

            @Override
            public void onAccessError(ScanResult2 resource, int errorCode) {
                showStatus(getString(R.string.access_error));
                OblenexUtil.vibrate(appContext, OblenexUtil.errorPattern);
                // This one error code also opens the app-update dialog on top of the access-error
                // status.
                if (errorCode == 273) {
                    OblenexUtil.showAppUpdateRequiredDialog(appContext);
                }
            }

            @Override
            public void onResourcesFound(List<ScanResult2> resources, OblenexApi.ResourceCallback selectionCallback) {
            }
        });
    }

    /**
     * Returns the value of the first key=value pair in an &-separated query whose name equals key.
     * It returns null when query is null or no pair matches. For query mac=AB&time=5, key time
     * gives 5, while key ti gives null because the '=' must follow the key directly. Values are
     * returned as written, without decoding.
     */
    public static String getQueryParam(String query, String key) {
        if (query == null) {
            return null;
        }
        String[] split = query.split("&");
        for (int i = 0; i < split.length; ++i) {
            if (split[i].startsWith(key + "=")) {
                String value = split[i].substring(key.length() + 1);
                AppUtil.logInfo(LOG_TAG, "QUERY: " + key + "=" + value);
                return value;
            }
        }
        return null;
    }

    private void showStatus(String text) {
        showToast(getApplicationContext(), text);
    }

    /**
     * Static and tied to the shared currentToast, so messages from any instance replace each
     * other. showStatus passes the application context.
     */
    private static void showToast(Context context, String text) {
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        currentToast.show();
    }

    /**
     * Handles a shortcut URI. The last path segment is the command, optionally followed by a query:
     * <p>
     * open?mac=...&amp;time=...&amp;rssi=... - opens the given resource, or scans for the nearest one when no MAC is given
     * <p>
     * delegate - not supported
     * <p>
     * start - starts the application
     */
    private void handleUri(final Uri uri) {
        try {
            String uriString = uri.toString();
            String query = null;
            String command = "";
            int lastSlash = uriString.lastIndexOf("/");
            if (lastSlash > 0) {
                command = uriString.substring(lastSlash + 1);
                int qPos = command.indexOf("?");
                // A '?' at position 0 is not split off, so such a command matches no case.
                if (qPos > 0) {
                    query = command.substring(qPos + 1);
                    command = command.substring(0, qPos);
                }
            }

            switch (command) {
                case "open":
                    // parse MAC of the resource from the query
                    String mac = getQueryParam(query, "mac");
                    mac = normalizeMac(mac);
                    // parse amount of time to scan
                    String timeString = getQueryParam(query, "time");
                    // Scan time defaults to 3 seconds when missing or not a number, and is clamped
                    // to 1..30: time=50 becomes 30 and time=0 becomes 1.
                    int time = parseIntOrDefault(timeString, 3);
                    if (time > 30) {
                        time = 30;
                    }
                    if (time < 1) {
                        time = 1;
                    }
                    // signal strength threshold, limited to -100..-1
                    String rssi = getQueryParam(query, "rssi");
                    // The default of -100 accepts any signal the clamp allows. rssi=-120 becomes
                    // -100 and rssi=5 becomes -1. The scan callbacks ignore resources weaker than
                    // this.
                    int threshold = parseIntOrDefault(rssi, -100);
                    if (threshold < -100) {
                        threshold = -100;
                    }
                    if (threshold > -1) {
                        threshold = -1;
                    }
                    // Without a MAC the strongest nearby resource is chosen after a timed scan;
                    // with one, only that resource is targeted.
                    if (mac == null) {
                        scanForResource(time, threshold);
                    } else {
                        openResourceByMac(mac, time, threshold);
                    }
                    break;
                case "delegate":
                    showStatus(getString(R.string.delegation_not_supported));
                    break;
                case "start":
                    // start the application from its welcome screen
                    Context ctx = getApplicationContext();
                    Intent intent = new Intent(ctx, WelcomeActivity.class);
                    // Needed because the activity is started from the application context, which
                    // is not an activity and has no task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                    break;
                default:
                    // unknown command
                    showStatus(getString(R.string.bad_uri) + uri.toString());
                    break;
            }
        } catch (Exception e) {
            AppUtil.logError(LOG_TAG, e.getMessage(), e);
            showStatus(getString(R.string.bad_uri) + uri.toString());
        }
    }

    /**
     * Returns defaultValue for null or for any text Integer.parseInt rejects, such as "3s" or "".
     */
    private static int parseIntOrDefault(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    /**
     * Defers handleUri by delayMs on the handler from AppUtil.getMainHandler, so the tag handler
     * thread that read the tag does not run it.
     */
    private void postHandleUri(final Uri uri, long delayMs) {
        AppUtil.getMainHandler().postDelayed(() -> handleUriDelayed(uri), delayMs);
    }

    private void handleUriDelayed(Uri uri) {
        handleUri(uri);
    }

    /**
     * Returns the MAC in uppercase colon form, or null for null. Text that already contains ':' is
     * only uppercased. Otherwise the hex digits are turned into bytes and each byte is written as
     * two hex digits, so a1b2c3d4e5f6 becomes A1:B2:C3:D4:E5:F6. %02X prints a byte such as 0xAA
     * as AA, not as a negative value.
     */
    private static String normalizeMac(String mac) {
        AppUtil.logInfo(LOG_TAG, "MAC: " + mac);
        if (mac == null) {
            return null;
        }
        mac = mac.toUpperCase();
        if (mac.indexOf(":") != -1) {
            return mac;
        }
        // without any ':' the MAC is in compressed form such as 0000564119AA,
        // so we have to convert it
        byte[] bytes = AppUtil.hexToBytes(mac);
        mac = "";
        // Every byte but the last gets a trailing ':'. The last one is appended alone, so the
        // result has no trailing colon.
        for (int i = 0; i < bytes.length - 1; ++i) {
            mac += String.format("%02X", bytes[i]) + ":";
        }
        mac += String.format("%02X", bytes[bytes.length - 1]);
        AppUtil.logInfo(LOG_TAG, "MAC:" + mac);
        return mac;
    }

    /**
     * Starts a timed scan for the strongest resource in range, after checking Bluetooth, that the
     * session is not busy, and that it is connected.
     */
    private void scanForResource(final int scanTime, int rssi) {
        try {
            session = OblenexApi.getInstance(this, "license");
            // make sure all is all right before attempting to scan
            if (ensureReady()) {
                return;
            }
            // make sure connection is alive
            if (!session.isConnected()) {
                showStatus(getString(R.string.not_logged_in));
                return;
            }
            startScanning(scanTime, rssi);
            showStatus(getString(R.string.scanning) + "...");
        } catch (CodedException e) {
            e.report();
        }
    }

    /**
     * Looks up the MAC in the session's resource list and starts an address-targeted scan for the
     * first matching entry that isCurrent reports as current. If there is no such entry, including
     * when mac is null, the user is told they have no access right.
     */
    private void openResourceByMac(String mac, int time, int threshold) {
        try {
            session = OblenexApi.getInstance(this, "");

            if (ensureReady()) {
                return;
            }
            if (!session.isConnected()) {
                showStatus(getString(R.string.not_logged_in));
                OblenexUtil.vibrate(this, OblenexUtil.errorPattern);
                return;
            }

            // iterate over all available resources
            for (ScanResult2 scanResult : session.getResourceList()) {
                String resourceMac = scanResult.getAddress();
                if (resourceMac == null) {
                    continue;
                }
                if (!resourceMac.equals(mac)) {
                    continue;
                }
                try {
                    AppUtil.logInfo(LOG_TAG, "Opening:\n" + scanResult.toString());
                    // A non-current entry with the right address is skipped and the search goes
                    // on, so a later current entry with the same address can still be used.
                    if (!scanResult.isCurrent()) {
                        continue;
                    }
                    connectToResource(scanResult, time, threshold);
                    showStatus(getString(R.string.opening_resource) + " '" + scanResult.getDisplayName() + "'...");
                    return;
                } catch (CodedException e1) {
                    AppUtil.logError(LOG_TAG, e1.getMessage(), e1);
                    showStatus(getString(R.string.another_resource_connection_was_active));
                    return;
                }
            }
            showStatus(getString(R.string.you_do_not_have_access_right));
        } catch (CodedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the operation must not go on, after showing the reason and vibrating. It
     * checks, in this order, that Bluetooth is present, that it is on, and that the session is not
     * busy. Callers must set session first.
     */
    private boolean ensureReady() {
        // make sure bluetooth is available
        if (!AppUtil.isBluetoothAvailable()) {
            showStatus(getString(R.string.bluetooth_is_not_supported_by_device));
            OblenexUtil.vibrate(this, OblenexUtil.errorPattern);
            return true;
        }
        // make sure bluetooth is turned on
        if (!AppUtil.isBluetoothEnabled()) {
            showStatus(getString(R.string.bluetooth_is_not_enabled));
            OblenexUtil.vibrate(this, OblenexUtil.errorPattern);
            return true;
        }
        if (session.isBusy()) {
            showStatus(getString(R.string.another_resource_connection_was_active));
            OblenexUtil.vibrate(this, OblenexUtil.errorPattern);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Parsed before the request code is checked, but used only when the code matches.
        com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // Only this request code is treated as a QR scan result; any other goes to the superclass.
        // A cancelled scan has no contents, so nothing happens.
        if (requestCode == 49374) {
            if (scanResult != null && scanResult.getContents() != null) {
                String uriString = scanResult.getContents();
                try {
                    // The scanned text is sent again as an ACTION_VIEW intent, so whichever
                    // activity handles that URI acts on it. A URI that cannot be parsed or handled
                    // ends as a bad-URI status.
                    Intent dataIntent = new Intent(Intent.ACTION_VIEW);
                    dataIntent.setData(Uri.parse(uriString));
                    startActivity(dataIntent);
                } catch (Exception e) {
                    AppUtil.logError(LOG_TAG, e.getMessage(), e);
                    showStatus(getString(R.string.bad_uri) + uriString);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
        // The activity finishes after any result, whether it came from the scan or not.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.logInfo(LOG_TAG, "onCreate()");
        Intent intent = getIntent();

        // The transparent theme must be applied before setContentView inflates the layout, or it
        // has no effect.
        if ("ACTION_WRITE_RFID_TAG".equals(intent.getAction())) {
            setTheme(R.style.Theme_AppCompat_Transparent_NoActionBar);
        }

        setContentView(R.layout.activity_shortcut);
        appContext = getApplicationContext();

        // detect log and if it is on then enable log reader
        Preferences applicationPreferences = Preferences.getInstance(appContext);
        if (applicationPreferences.getBoolean("show.logger")) {
            LogcatReader.getInstance();
        }

        signalStrengthView = findViewById(R.id.nfc_signal_strength_viewer);

        // run the animated NFC "radar"
        AnimationDrawable nfcAnimation = (AnimationDrawable) signalStrengthView.getDrawable();
        // Stopping the animation and selecting frame 0 before start makes the radar restart from
        // its first frame.
        nfcAnimation.stop();
        nfcAnimation.selectDrawable(0);
        nfcAnimation.start();

        AppUtil.logInfo(LOG_TAG, "ShortcutActivity starting...");
        handleIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Routes an intent by its action. QR scanning and tag writing return early and keep the
     * activity open. Every other action ends in finish(), but tag work posted to the tag handler
     * and scan timeouts posted to the main handler still run after that.
     */
    private void handleIntent(final Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MAIN.equals(action)) {
            OblenexUtil.vibrate(appContext, OblenexUtil.operationStartPattern);

            // The extra is passed as given, without normalizeMac, with a 3 second scan and the
            // lowest threshold.
            String retrievedMac = intent.getStringExtra("RESOURCE_MAC");
            openResourceByMac(retrievedMac, 3, -100);
        } else if ("ACTION_SCAN_QR_CODE".equals(action)) {
            // Returns without finishing, so the activity is still alive to receive the result in
            // onActivityResult.
            new com.google.zxing.integration.android.IntentIntegrator(this).initiateScan();
            return;
        } else if ("ACTION_WRITE_RFID_TAG".equals(action)) {
            // Stays open and waits: onResume has enabled foreground dispatch, and the tag will
            // arrive later through onNewIntent.
            return;
        } else if (Intent.ACTION_VIEW.equals(action)) {
            OblenexUtil.vibrate(appContext, OblenexUtil.operationStartPattern);
            handleUri(intent.getData());
        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            final Ndef ndef = Ndef.get(tag);
            // Captured now, so the background task sees the value as it was when the tag was
            // discovered, even if onStop clears the field in the meantime.
            final String tagData = pendingTagData;

            // Ndef connect, write and lock are blocking I/O, so they run on a separate handler
            // named TAGHandler.
            AppUtil.getHandler("TAGHandler").post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Whether a write is pending decides between writing this tag and reading
                        // it.
                        if (tagData != null) { // case: we have tag writing operation waiting
                            ndef.connect();
                            if (!ndef.isWritable()) {  // case: tag is locked -> cannot write it
                                showStatus(getString(R.string.tag_not_writable));
                                pendingTagData = null;
                            } else {                   // case: we are good to write the tag!
                                CheckBox checkBoxField = findViewById(R.id.shortcut_check_box);
                                boolean permanent = checkBoxField.isChecked();
                                NdefRecord uriRecord = NdefRecord.createUri(Uri.parse(tagData));
                                NdefMessage ndefMsg = new NdefMessage(new NdefRecord[]{uriRecord});

                                // Cleared before writing, so one tap uses up the request. A failed
                                // write must be started again.
                                pendingTagData = null;
                                // A permanent write happens only if the tag can be made read-only;
                                // otherwise nothing is written and only a message is shown. The
                                // message is written before locking because a read-only tag can no
                                // longer be changed.
                                if (permanent) {
                                    // Check if tag is lockable
                                    if (ndef.canMakeReadOnly()) {
                                        // Lock tag!
                                        ndef.writeNdefMessage(ndefMsg);
                                        ndef.makeReadOnly();
                                        showStatus(getString(R.string.wrote_tag_permanently));
                                    } else {
                                        showStatus(getString(R.string.cannot_make_nfc_sticker_permanent));
                                    }
                                } else {
                                    // Write Ndef message to the tag
                                    ndef.writeNdefMessage(ndefMsg);
                                    showStatus(getString(R.string.wrote_tag));
                                }
                            }
                            // The activity closes after any write attempt, whether it succeeded or
                            // not.
                            finish();
                        } else { // case: we do not have any tag write operation: try read the tag and open the resource
                            // The cached message is what the tag held when it was discovered. Each
                            // record is turned into a URI and handled 50 ms later, so a tag with
                            // several records triggers several commands.
                            NdefMessage msg = ndef.getCachedNdefMessage();
                            if (msg != null) {
                                for (NdefRecord record : msg.getRecords()) {
                                    if (record != null) {
                                        Uri uri = record.toUri();
                                        postHandleUri(uri, 50L);
                                    }
                                }
                            }
                        }
                        ndef.close();
                    } catch (FormatException | IOException e) {
                        // A format or I/O failure shows a failure status and closes the activity,
                        // unless the activity has already been destroyed.
                        AppUtil.logError(LOG_TAG, e.getMessage(), e);
                        showStatus(getString(R.string.failure_processing_tag));
                        if (!isDestroyed()) {
                            finish();
                        }
                    }
                }
            });
        }
        finish();
    }

    public void onClickShortcutBackButton(View view) {
        onBackPressed();
    }

    /**
     * Foreground dispatch must be turned off before the activity leaves the foreground. The flag
     * avoids calling it when it was never enabled.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppUtil.logInfo(LOG_TAG, "onPause()");
        if (foregroundDispatchEnabled) {
            disableForegroundDispatch();
        }
    }

    /**
     * Foreground dispatch is enabled only while a tag write is pending.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppUtil.logInfo(LOG_TAG, "onResume()");
        if (pendingTagData != null) {
            enableForegroundDispatch();
        }
    }

    /**
     * Dropping the pending data means a write request does not survive the activity leaving the
     * screen, and a later resume will not enable dispatch again.
     */
    @Override
    public void onStop() {
        super.onStop();
        AppUtil.logInfo(LOG_TAG, "onStop()");
        pendingTagData = null;
    }
}
