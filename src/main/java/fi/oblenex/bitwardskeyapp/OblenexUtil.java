/*
 * Static helpers shared by the app's screens and services, covering several jobs: dialogs for
 * operation results and app updates, checks of device state (Bluetooth, screen lock, location,
 * network), lookups of manifest meta-data, text and distance formatting, mapping error codes to
 * messages, creating home-screen shortcuts, vibration feedback, and binding settings switches.
 * obtainService builds the API client and wires up two things: an NFC result callback, and the tap
 * gesture service, whose taps run accessClosestResource. Both report outcomes through vibrate,
 * using the VibrationPattern constants. Static state is shared across calls: operationOngoing
 * keeps tap operations from overlapping, and lastBackgroundTime, together with a single process
 * lifecycle observer, decides when the app restarts itself after a long stay in the background.
 */
package fi.oblenex.bitwardskeyapp;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.oblenex.OblenexApi;
import app.oblenex.CodedException;
import app.oblenex.Connection;
import app.oblenex.ReservationRequest;
import app.oblenex.ScanResult2;
import app.oblenex.Settings2;

import app.ble.util.AppUtil;
import app.ble.util.Preferences;

import app.diagnostics.UserPreferences;

import app.items.IconPickerAdapter;

import app.logic.BleException;
import app.logic.MainLogic;

import fi.oblenex.service.resource.communication.NFCService;
import fi.securitas.securitasapp.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import androidx.core.content.pm.ShortcutManagerCompat;

/**
 * This is an utility class that contains convenient methods that are used for example by several views.
 */
public class OblenexUtil {

    private static final String LOG_TAG = "OblenexUtil";
    /**
     * Built once with the default locale when the class loads, so a later change of locale does
     * not alter the day and month names these patterns produce.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
    public static SimpleDateFormat shortDateFormat = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());

    /**
     * Maps java.util.Calendar day numbers to English names, where 1 is Sunday and 7 is Saturday.
     * Any other value, such as 0 or 8, returns null.
     */
    static public String dayName(int dayOfWeek) {
        switch (dayOfWeek) {
            case 1:
                return "Sunday";
            case 2:
                return "Monday";
            case 3:
                return "Tuesday";
            case 4:
                return "Wednesday";
            case 5:
                return "Thursday";
            case 6:
                return "Friday";
            case 7:
                return "Saturday";
        }
        return null;
    }

    /**
     * Uses the default locale's medium date style and does not read the context argument. The
     * exact text therefore varies by locale.
     */
    public static String formatDate(Context context, Date date) {
        DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        return dateFormatter.format(date);
    }

    /**
     * Formats the given number of seconds as "mm:ss".
     */
    public static String formatMinutesAndSeconds(long totalSeconds) {
        // Example: 125 seconds gives 2 minutes and 5 seconds, printed as "02:05". Minutes are not
        // capped at 59, so 3700 seconds prints "61:40".
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.getDefault(), "%02d:%02d", Long.valueOf(minutes), Long.valueOf(seconds));
    }

    /**
     * Formats the given number of seconds as hours and minutes, e.g. "1 h 5 min" or "5 min".
     */
    public static String formatHoursAndMinutes(long totalSeconds) {
        // Example: 3900 seconds gives 1 hour plus 300 seconds, which is 5 minutes, so the result
        // is "1 h 5 min". 3599 seconds gives 0 hours and 59 minutes, so "59 min". Leftover seconds
        // are dropped, not rounded.
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        if (hours == 0L) {
            return minutes + " min";
        }
        return hours + " h " + minutes + " min";
    }

    /**
     * Chooses one range in priority order. First comes an ongoing range, taking the one that ends
     * latest. Failing that, the future range that starts soonest. Failing that, the past range
     * that ended most recently. Example: with one range that ended yesterday and one starting
     * tomorrow, tomorrow's range wins. An empty list returns null.
     */
    static ScanResult2.TimeRange selectCurrentSchedule(List<ScanResult2.TimeRange> entries) {

        ScanResult2.TimeRange currentEntry = null;

        // This single snapshot of the current time is used only for the ongoing test. The two
        // fallback passes create a fresh Date for each comparison.
        Date now = new Date();

        // Check schedule that begins in past and ends in future
        for (ScanResult2.TimeRange entry : entries) {
            // Both comparisons are strict, so a range that starts or ends exactly at this instant
            // does not count as ongoing.
            if (now.after(entry.getStart()) && now.before(entry.getEnd())) {
                if (currentEntry == null || entry.getEnd().after(currentEntry.getEnd())) {
                    currentEntry = entry;
                }
            }
        }

        // No such schedule available. Check schedule that begins in future, and select earliest start date.
        if (currentEntry == null) {
            for (ScanResult2.TimeRange entry : entries) {
                if (entry.getStart().after(new Date())) {
                    if (currentEntry == null || entry.getStart().before(currentEntry.getStart())) {
                        currentEntry = entry;
                    }
                }
            }
        }

        // No such schedule available. Check schedule that ends in past, and select one with latest end date.
        if (currentEntry == null) {
            for (ScanResult2.TimeRange entry : entries) {
                // A range whose end falls exactly on the current instant fails this test as well
                // as the two before it, so a list holding only such ranges yields null.
                if (entry.getEnd().before(new Date())) {
                    if (currentEntry == null || entry.getEnd().after(currentEntry.getEnd())) {
                        currentEntry = entry;
                    }
                }
            }
        }

        return currentEntry;
    }

    /**
     * Each pattern is built once by chaining withPulse. The resulting timing arrays are: operation
     * start [0, 100]; access granted [0, 500]; access denied [0, 200, 50, 200]; error, four 100 ms
     * pulses separated by 50 ms gaps.
     */
    public static final VibrationPattern operationStartPattern = VibrationPattern.withPulse(new VibrationPattern(), 100);
    public static final VibrationPattern accessGrantedPattern = VibrationPattern.withPulse(new VibrationPattern(), 500);
    public static final VibrationPattern accessDeniedPattern = VibrationPattern.withPulse(VibrationPattern.withPulse(new VibrationPattern(), 200), 200);
    public static final VibrationPattern errorPattern = VibrationPattern.withPulse(VibrationPattern.withPulse(VibrationPattern.withPulse(VibrationPattern.withPulse(new VibrationPattern(), 100), 100), 100), 100);
    /**
     * Refers to the same object as accessDeniedPattern, so "not found" and "denied" feel identical
     * to the user.
     */
    public static final VibrationPattern resourceNotFoundPattern = accessDeniedPattern;
    private static long lastOperationTime = 0;
    /**
     * Keeps tap operations in accessClosestResource from overlapping. It is set to true before a
     * scan starts and set back to false by that scan's result callbacks.
     */
    private static boolean operationOngoing = false;

    private static OblenexApi oblenexService = null;

    private static BroadcastReceiver screenReceiver = null;

    private static long fourHoursMillis = 4 * 60 * 60 * 1000L;
    private static long hourMillis = 60 * 60 * 1000L;
    private static long halfHourMillis = 30 * 60 * 1000L;
    /**
     * How long the app may stay in the background before the lifecycle observer restarts it: 30
     * minutes, which is 1,800,000 ms.
     */
    private static long restartThresholdMillis = halfHourMillis;
    /**
     * Uses the boot-relative clock, so changes to the wall clock do not affect how background time
     * is measured. It starts at class-load time and is refreshed by the observer's ON_STOP and
     * ON_START handlers.
     */
    private static long lastBackgroundTime = SystemClock.elapsedRealtime();

    /**
     * Becomes non-null once registerLifecycleObserver has installed its observer, which stops
     * later calls from adding a second one.
     */
    private static LifecycleObserver lifecycleObserver = null;

    /**
     * Picks a dialog by the exact result string; an unknown or null result shows nothing. In the
     * first four cases the Yes button finishes the context cast to an Activity, and the settings
     * cases cast it too, so callers must pass an Activity.
     */
    public static void showResultDialog(final Context context, String result) {

        if ("RESULT_CHANGE_PASSWORD_OLD_PASSWORD_DOES_NOT_MATCH".equals(result)) {

            AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle).setTitle(context.getString(R.string.password_not_changed)).setMessage(context.getString(R.string.current_password_is_incorrect)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Go back to last activity.
                    ((Activity) context).finish();
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }).create();
            // The buttons are recolored only after show(), because the dialog creates its button
            // views when it is shown. Index -1 is the positive button and -2 the negative one.
            alertDialog.show();
            alertDialog.getButton(-1).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
            alertDialog.getButton(-2).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
        } else if ("RESULT_CHANGE_PASSWORD_MUST_CONTAIN_8_TO_16_CHARS_AND_1_UPER_CHAR_1_LOWER_CHAR".equals(result)) {
            // The weak-password case reuses the send-password title; only the message differs from
            // the next two cases.
            AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle).setTitle(context.getString(R.string.send_password)).setMessage(context.getString(R.string.password_not_strong_enough)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Go back to last activity.
                    ((Activity) context).finish();
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }).create();
            alertDialog.show();
            alertDialog.getButton(-1).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
            alertDialog.getButton(-2).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
        } else if ("RESULT_CHANGE_PASSWORD_FAILED".equals(result)) {
            AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle).setTitle(context.getString(R.string.send_password)).setMessage(context.getString(R.string.server_communication_error)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Go back to last activity.
                    ((Activity) context).finish();
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }).create();
            alertDialog.show();
            alertDialog.getButton(-1).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
            alertDialog.getButton(-2).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
        } else if ("RESULT_NO_INTERNET".equals(result)) {
            // With no internet, Yes also closes the current screen, while No leaves it open so the
            // user can try again later.
            AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle).setTitle(context.getString(R.string.send_password)).setMessage(context.getString(R.string.internet_not_available)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Go back to last activity.
                    ((Activity) context).finish();
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }).create();
            alertDialog.show();
            alertDialog.getButton(-1).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
            alertDialog.getButton(-2).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));

        } else if ("SERVER_COMMUNICATION_ERROR".equals(result)) {

            // A plain acknowledgment: OK only dismisses the dialog, and the screen stays open.
            AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle).setTitle(context.getString(R.string.network_error_label)).setMessage(context.getString(R.string.network_error_message)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();
            alertDialog.show();
            alertDialog.getButton(-1).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
            alertDialog.getButton(-2).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));

        } else if ("RESULT_BLUETOOTH_DISABLED".equals(result)) {

            // The Bluetooth, screen-lock and location cases share one layout that pairs a settings
            // screenshot with explanatory text. Only the image, the text and the settings screen
            // that opens differ between them.
            LayoutInflater inflater = LayoutInflater.from(context);
            View customView2 = inflater.inflate(R.layout.alert_dialog_with_screenshot, null);
            ImageView imageView = customView2.findViewById(R.id.dialog_imageview);
            TextView textView = customView2.findViewById(R.id.dialog_textview);

            imageView.setImageResource(R.drawable.bluetooth_enable_settings);
            textView.setText(R.string.bluetooth_is_off_please_set_it_on);

            // Build the builder and the dialog, then show it.
            AlertDialog.Builder mCustomDialogFragment = new AlertDialog.Builder(context, R.style.AlertDialogStyle).setNeutralButton(R.string.settings, (dialog, which) -> {
                // Falls back to the general settings screen if the Bluetooth settings screen
                // cannot be opened.
                openBluetoothSettings(context);
            }).setNegativeButton(android.R.string.no, (dialog, which) -> {
                // Nothing to do!
            });
            mCustomDialogFragment.setView(customView2).create();
            AlertDialog alertDialog = mCustomDialogFragment.create();
            alertDialog.show();
            // These dialogs use a neutral Settings button (-3) instead of a positive one, so -3
            // and -2 are the buttons recolored.
            alertDialog.getButton(-3).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
            alertDialog.getButton(-2).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
        } else if ("RESULT_SCREEN_LOCK_DISABLED".equals(result)) {

            LayoutInflater inflater = LayoutInflater.from(context);
            View customView2 = inflater.inflate(R.layout.alert_dialog_with_screenshot, null);
            ImageView imageView = customView2.findViewById(R.id.dialog_imageview);
            TextView textView = customView2.findViewById(R.id.dialog_textview);

            imageView.setImageResource(R.drawable.screen_lock_settings);
            textView.setText(R.string.please_go_to_settings_to_enable_screen_lock);

            // Build the builder and the dialog, then show it.
            AlertDialog.Builder mCustomDialogFragment = new AlertDialog.Builder(context, R.style.AlertDialogStyle).setNeutralButton(R.string.settings, (dialog, which) -> {
                ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), 0);
            }).setNegativeButton(android.R.string.no, (dialog, which) -> {
                // Nothing to do!
            });
            mCustomDialogFragment.setView(customView2).create();
            AlertDialog alertDialog = mCustomDialogFragment.create();
            alertDialog.show();
            alertDialog.getButton(-3).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
            alertDialog.getButton(-2).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
        } else if ("RESULT_READ_PHONE_STATE_PERMISSION_DENIED".equals(result)) {
            AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle).setTitle(context.getString(R.string.permission)).setMessage(context.getString(R.string.give_permission_to_read_phone_state)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Yes retries device registration. A BleException from the retry is only
                        // logged, and the user gets no further feedback from this dialog.
                        MainLogic.registerDevice();
                    } catch (BleException e) {
                        AppUtil.logError(LOG_TAG, e.getMessage(), e);
                    }
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }).create();
            alertDialog.show();
            alertDialog.getButton(-1).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
            alertDialog.getButton(-2).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
        } else if ("RESULT_LOCATION_SERVICE_DISABLED".equals(result)) {

            LayoutInflater inflater = LayoutInflater.from(context);
            View customView2 = inflater.inflate(R.layout.alert_dialog_with_screenshot, null);
            ImageView imageView = customView2.findViewById(R.id.dialog_imageview);
            TextView textView = customView2.findViewById(R.id.dialog_textview);

            imageView.setImageResource(R.drawable.location_service_settings);
            textView.setText(R.string.location_service_not_enabled);

            // Build the builder and the dialog, then show it.
            AlertDialog.Builder mCustomDialogFragment = new AlertDialog.Builder(context, R.style.AlertDialogStyle).setNeutralButton(R.string.settings, (dialog, which) -> {
                ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            }).setNegativeButton(android.R.string.no, (dialog, which) -> {
                // Nothing to do!
            });
            mCustomDialogFragment.setView(customView2).create();
            AlertDialog alertDialog = mCustomDialogFragment.create();
            alertDialog.show();
            alertDialog.getButton(-3).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
            alertDialog.getButton(-2).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
        }
    }

    /**
     * Logs the choice, dismisses the update dialog and then opens the app's store page.
     */
    private static void onUpdateNowClicked(Context context, DialogInterface dialog, int which) {
        AppUtil.logInfo(LOG_TAG, "App update: update now");
        dialog.dismiss();
        openPlayStore(context);
    }

    private static void onUpdateRemindLater(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppUtil.logInfo(LOG_TAG, "App update: remind later selected");
    }

    private static void onOkClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppUtil.logInfo(LOG_TAG, "App update: remind later selected");
    }

    /**
     * Reads a boolean from the application's meta-data bundle; Bundle.getBoolean returns false for
     * an absent key.
     */
    public static boolean getMetaBoolean(Context context, String key) {
        return getMetaData(context).getBoolean(key);
    }

    public static String getMetaString(Context context, String key) {
        return getMetaData(context).getString(key);
    }

    /**
     * Returns the metaData bundle of this package's ApplicationInfo. It returns null when the
     * package lookup fails, and also when the package declares no meta-data entries.
     */
    private static Bundle getMetaData(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            AppUtil.logInfo(LOG_TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            AppUtil.logInfo(LOG_TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return null;
    }

    public static boolean isBluetoothEnabled() {
        // Uses the app-wide context from AppUtil rather than a caller's context. A device with no
        // Bluetooth adapter reports false.
        final BluetoothManager bluetoothManager = (BluetoothManager) AppUtil.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    /**
     * This method returns <code>true</code> if the device have screen lock enabled.
     */
    public static boolean isScreenLockEnabled(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean locked = true;
        // isDeviceSecure exists only from API 23, so older versions use isKeyguardSecure instead.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            locked = keyguardManager.isKeyguardSecure();
        } else {
            locked = keyguardManager.isDeviceSecure();
        }
        return (locked ? true : false);
    }

    /**
     * Return true if the device has location service enabled.
     */
    public static Boolean isLocationEnabled(Context context) {
        // LocationManager.isLocationEnabled exists from API 28. Earlier versions read the secure
        // LOCATION_MODE setting, and a missing value counts as off.
        if (Build.VERSION.SDK_INT >= 28) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return false;
            }
            return locationManager.isLocationEnabled();
        }
        return android.provider.Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    public static boolean hasLocationPermission(Context context) {
        // Only fine location counts, so a grant of coarse location alone returns false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that reads as not
        // connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * This method returns <code>true</code> if QR code scanning is enabled in the application meta-data.
     */
    static public boolean isScanQrCodeEnabled(Context context) {
        // Relies on getMetaBoolean, so this flag is true only when the key is present in the
        // manifest meta-data and set to true.
        return getMetaBoolean(context, "oblenex.scan-qr-code.enabled");
    }

    static public boolean isUriEnabled(Context context) {
        return getMetaBoolean(context, "oblenex.uri.enabled");
    }

    /**
     * Opens Play Store to view this application's page.
     */
    static public void openPlayStore(Context context) {
        // Sends an ACTION_VIEW intent with the store page address, so whichever app handles such
        // links opens it. startActivity throws if no app can.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=fi.securitas.securitasapp"));
        context.startActivity(i);
    }

    /**
     * This method updates app shortcut "enabled" state based on if <code>oblenex.uri.enabled</code> is
     * set to <code>true</code> in AndroidManifest.xml.
     *
     * @param context The context
     */
    static public void updateShortcutEnabled(Context context) {

        // Turns the ShortcutActivity alias on or off to follow oblenex.uri.enabled. DONT_KILL_APP
        // keeps the running process alive through the change.
        Context appContext = context.getApplicationContext();

        boolean uriEnabled = isUriEnabled(appContext);

        PackageManager pm = appContext.getPackageManager();
        int componentEnabledState = uriEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName componentName = new ComponentName(appContext.getPackageName(), "fi.oblenex.bitwardskeyapp.alias.ShortcutActivity");
        pm.setComponentEnabledSetting(componentName, componentEnabledState, PackageManager.DONT_KILL_APP);
    }

    /**
     * Runs the store update check at most once every 24 hours, timed by a value kept in private
     * shared preferences. On the first run the stored value is 0, so the check always runs.
     */
    static public void checkForAppUpdate(Context context) {

        try {
            SharedPreferences prefs = context.getSharedPreferences("fi.securitas.securitasapp", Context.MODE_PRIVATE);

            long lastCheckTime = prefs.getLong("lastCheckTime", 0);
            long timeNow = System.currentTimeMillis();
            long diff = timeNow - lastCheckTime;
            // Equals 86,400,000 ms, which is small enough to compute in int arithmetic before it
            // is widened to long.
            long twentyFourHours = 24 * 60 * 60 * 1000;

            // If the device clock is set backwards, diff turns negative, which also counts as
            // "within 24 hours" and skips the check.
            if (diff < twentyFourHours) {
                AppUtil.logInfo(LOG_TAG, "Version check: not done, last check was less than 24 hours ago");
                return;
            }

            // The timestamp is saved before the asynchronous request is made, so a failed request
            // still waits a full day before the next attempt. commit() writes synchronously.
            prefs.edit().putLong("lastCheckTime", System.currentTimeMillis()).commit();

            AppUtil.logInfo(LOG_TAG, "Version check: checking for new app version...");

            // The result arrives later through the listeners: success goes to
            // handleVersionCheckResult, and failure is only logged. Exceptions thrown while
            // setting up the request are caught below and ignored.
            AppUpdateManagerFactory.create(context).getAppUpdateInfo().addOnSuccessListener(result -> handleVersionCheckResult(context, result)).addOnFailureListener(e -> onVersionCheckError(e));

        } catch (Throwable t) {
            AppUtil.logInfo(LOG_TAG, "Version check: an exception occurred (" + t.getMessage() + "), and it was ignored");
        }
    }

    private static void handleVersionCheckResult(Context context, com.google.android.play.core.appupdate.AppUpdateInfo result) {
        // Availability value 2 means that an update is available
        if (result.updateAvailability() == 2) {
            AppUtil.logInfo(LOG_TAG, "Version check: new app version available, asking end user...");
            String title = context.getString(R.string.new_version_available_title);
            String message = context.getString(R.string.new_version_available_message);
            showUpdateDialog(context, title, message);
        } else {
            AppUtil.logInfo(LOG_TAG, "Version check: no new app version available");
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must press a button. In production, "Update now"
     * opens the store page and "Remind later" only dismisses; in other environments the only
     * button is OK.
     */
    public static void showUpdateDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle).setIcon(R.mipmap.app_icon).setTitle(title).setMessage(message).setCancelable(false);
        if (OblenexUtil.isProductionEnvironment()) {
            builder.setPositiveButton(context.getString(R.string.update_now), (dialog, which) -> {
                onUpdateNowClicked(context, dialog, which);
            }).setNeutralButton(context.getString(R.string.remind_later), (dialog, which) -> {onUpdateRemindLater(dialog, which);});
        } else {
            builder.setNeutralButton(context.getString(R.string.ok), (dialog, which) -> {onOkClicked(dialog, which);});
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private static void onVersionCheckError(Exception e) {
        AppUtil.logInfo(LOG_TAG, "Version check: an exception occurred (" + e.getMessage() + "), and it was ignored");
    }

    /**
     * Returns false when no activity handles the general settings intent; the exception is
     * swallowed.
     */
    private static boolean openSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Case-insensitive match on oblenex.environment.type. A missing value does not count as
     * production.
     */
    public static boolean isProductionEnvironment() {
        // Reads through AppUtil rather than getMetaString, so no context argument is needed.
        String type = AppUtil.getMetaDataString("oblenex.environment.type");
        return "production".equalsIgnoreCase(type);
    }

    /**
     * Translates an API error code into a localized message using the app-wide context. Any code
     * without a case, for example 3 or 50, keeps the unknown_error text set below.
     */
    public static String getErrorMessage(int errorCode) {

        Context context = AppUtil.getContext();

        String message = context.getString(R.string.unknown_error);

        switch (errorCode) {
            case 4:
                message = context.getString(R.string.not_logged_in);
                break;
            case 5:
                message = context.getString(R.string.already_logged_in);
                break;
            case 6:
                message = context.getString(R.string.username_password_incorrect);
                break;
            case 7:
                message = context.getString(R.string.logout_failed);
                break;
            case 8:
                message = context.getString(R.string.send_password_error);
                break;
            case 9:
                message = context.getString(R.string.failed_to_get_user_profile);
                break;
            case 10:
                message = context.getString(R.string.failed_to_edit_personal_info);
                break;
            case 11:
                message = context.getString(R.string.failed_to_get_resource_list);
                break;
            case 40:
                message = context.getString(R.string.server_failed_to_add_new_resource);
                break;
            case 38:
                message = context.getString(R.string.resource_already_installed_server_response);
                break;
            case 39:
                message = context.getString(R.string.server_response_internal_error);
                break;
            case 44:
                message = context.getString(R.string.server_response_resource_reservation_failed);
                break;
            case 41:
                message = context.getString(R.string.server_response_serial_number_already_exists);
                break;
            case 42:
                message = context.getString(R.string.server_response_cancel_resource_reservation_failed);
                break;
            case 46:
                message = context.getString(R.string.server_response_get_location_list_failed);
                break;
            case 13:
                message = context.getString(R.string.oblenex_service_not_initialized);
                break;
            case 12:
                message = context.getString(R.string.initialization_failed);
                break;
            case 14:
                message = context.getString(R.string.oblenex_service_already_initialized);
                break;
            case 15:
                message = context.getString(R.string.oblenex_service_not_connected);
                break;
            case 16:
                message = context.getString(R.string.another_bluetooth_connection_was_active);
                break;
            case 17:
            // Several codes share one message; for example, 17 and 27 both give the server
            // communication error.
            case 27:
                message = context.getString(R.string.server_communication_error);
                break;
            case 18:
                message = context.getString(R.string.error_callback_null);
                break;
            case 19:
                message = context.getString(R.string.application_does_not_have_location_permission);
                break;
            case -9:
            case 20:
                message = context.getString(R.string.application_does_not_have_nfc_permission);
                break;
            case 21:
                message = context.getString(R.string.give_permission_to_read_phone_state);
                break;
            case 22:
                message = context.getString(R.string.bluetooth_not_available);
                break;
            case 23:
                message = context.getString(R.string.nfc_not_available);
                break;
            case 26:
                message = context.getString(R.string.another_operation_ongoing);
                break;
            case 25:
                message = context.getString(R.string.secure_device_lock_not_enabled);
                break;
            case -6:
                message = context.getString(R.string.another_resource_connection_was_active);
                break;
            case -11:
                message = context.getString(R.string.bad_mac_address);
                break;
            case -12:
                message = context.getString(R.string.resource_is_not_in_range);
                break;
            case -10:
                message = context.getString(R.string.bluetooth_was_disabled);
                break;
            case -8:
                message = context.getString(R.string.bluetooth_device_is_not_resource);
                break;
            case -13:
                message = context.getString(R.string.resource_disconnected_connection);
                break;
            case -15:
            case -4:
                message = context.getString(R.string.resource_is_malfunctioning);
                break;
            case -3:
                message = context.getString(R.string.bluetooth_scan_failed);
                break;
            case -7:
                message = context.getString(R.string.bluetooth_scan_already_active);
                break;
            case 24:
                message = context.getString(R.string.bluetooth_scan_not_active);
                break;
            case -5:
                message = context.getString(R.string.bluetooth_connection_failed);
                break;
            case -1:
                message = context.getString(R.string.application_does_not_have_bluetooth_permission);
                break;
            case -2:
                message = context.getString(R.string.bluetooth_is_not_enabled);
                break;
            case 2:
                message = context.getString(R.string.internet_not_available);
                break;
            case 0:
                message = context.getString(R.string.scan_mode_full);
                break;
            case -255:
            case 1:
                message = context.getString(R.string.unknown_error);
                break;
            case -14:
                message = context.getString(R.string.resource_connection_timeout);
                break;
            case 28:
                message = context.getString(R.string.resource_null);
                break;
            case 29:
                message = context.getString(R.string.auth_token_expired_login_again);
                break;
            case 30:
                message = context.getString(R.string.unknown_background_scan_mode);
                break;
            case 31:
                message = context.getString(R.string.error_installation_not_active);
                break;
            case 32:
                message = context.getString(R.string.error_installation_active);
                break;
            case 33:
                message = context.getString(R.string.installation_failed);
                break;
            case 34:
                message = context.getString(R.string.resource_already_installed);
                break;
            case 35:
                message = context.getString(R.string.installation_task_not_pending);
                break;
            case 43:
            case 45:
            case 47:
                message = context.getString(R.string.server_communication_error);
                break;
            case 49:
                message = context.getString(R.string.installation_successful_but_failed_to_test_with_test_token);
                break;
            case 57:
                message = context.getString(R.string.access_forbidden);
                break;
            case 58:
                message = context.getString(R.string.user_does_not_exists);
                break;
            case 257:
                message = context.getString(R.string.bad_data);
                break;
            case 258:
                message = context.getString(R.string.wrong_signature);
                break;
            case 259:
                message = context.getString(R.string.wrong_delegation);
                break;
            case 260:
                message = context.getString(R.string.delegation_used);
                break;
            case 261:
                message = context.getString(R.string.delegation_cache_overrun);
                break;
            case 262:
                message = context.getString(R.string.access_denied_user_blacklisted);
                break;
            case 263:
                message = context.getString(R.string.token_has_wrong_time_window);
                break;
            case 264:
                message = context.getString(R.string.token_creation_time_is_in_future);
                break;
            case 271:
                message = context.getString(R.string.access_denied_by_schedule);
                break;
            case 272:
                message = context.getString(R.string.access_denied_by_exception_schedule);
                break;
            case 273:
                message = context.getString(R.string.resource_requires_app_update);
                break;
            default:
                // Unknown error
                break;
        }

        return message;
    }

    /**
     * A shorthand that sends no extra details. The connection argument is not added to the report.
     */
    public static void reportInstallationError(Connection connection, String err) {
        reportInstallationErrorDetails(connection, err, null);
    }

    /**
     * details are copied first, so OBLENEX_MESSAGE and OBLENEX_ERROR_CLASS always override
     * entries with the same names. A null message gets default text, because Properties rejects
     * null values.
     */
    public static void reportInstallationErrorDetails(Connection connection, String message, Properties details) {

        Properties props = new Properties();

        if (details != null) {
            props.putAll(details);
        }

        if (message != null) {
            props.put("OBLENEX_MESSAGE", message);
        } else {
            props.put("OBLENEX_MESSAGE", "Installation related error report");
        }

        props.put("OBLENEX_ERROR_CLASS", "install");

        // The report is sent through the API's error reporter. Both report helpers in this class
        // pass true as the second argument.
        OblenexApi.ErrorReport.sendReport(props, true);
    }

    public static void reportUpdateError(ReservationRequest resData, String err) {
        reportUpdateErrorDetails(resData, err, null);
    }

    /**
     * Builds the report the same way as reportInstallationErrorDetails, but with update-specific
     * default text and error class. The reservation data is not added to the report.
     */
    public static void reportUpdateErrorDetails(ReservationRequest resData, String message, Properties details) {

        Properties props = new Properties();

        if (details != null) {
            props.putAll(details);
        }

        if (message != null) {
            props.put("OBLENEX_MESSAGE", message);
        } else {
            props.put("OBLENEX_MESSAGE", "Update related error report");
        }

        props.put("OBLENEX_ERROR_CLASS", "update");

        OblenexApi.ErrorReport.sendReport(props, true);
    }

    /**
     * Builds <base>/open?mac=<mac> and hands it to ShortcutActivity for tag writing. It does
     * nothing when URI support is off in the manifest, or when the address is null, empty or the
     * text "null". A null base falls back to the oblenex.uri.base meta-data.
     */
    public static void openShortcutForDevice(Context context, ScanResult2 resource, String base) {

        if (!OblenexUtil.isUriEnabled(context)) {
            return;
        }

        String mac = resource.getAddress();
        if (mac == null || "".equals(mac) || "null".equals(mac)) {
            return;
        }
        // Example: "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff", the form used in the mac query
        // parameter.
        mac = mac.replace(":", "").toLowerCase();

        String uri;

        if (base != null) {
            uri = base;
        } else {
            uri = getMetaString(context, "oblenex.uri.base");
        }

        AppUtil.logInfo(LOG_TAG, "BASE: " + uri);

        // Strips one trailing slash so that joining with "/open" does not produce a double slash;
        // a base ending in two slashes still keeps one.
        if (uri.endsWith("/")) {
            uri = uri.substring(0, uri.length() - 1);
        }
        uri += "/open?mac=" + mac;

        // The URI is passed on as a plain string for the tag write; it is not parsed here.
        ShortcutActivity.startTagWrite(context, uri);
    }

    /**
     * Shows a dialog for naming a home-screen shortcut and picking its icon. The shortcut opens
     * ShortcutActivity with the same <base>/open?mac=<mac> form as openShortcutForDevice. If
     * ShortcutManagerCompat.isRequestPinShortcutSupported(context) is false, the method logs and returns.
     */
    public static void showShortcutDialog(Context context, final ScanResult2 resource) {

        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            AppUtil.logInfo(LOG_TAG, "Shortcuts not supported!");
            return;
        }

        // The shortcut launches ShortcutActivity directly with this view intent, rather than
        // starting a tag write.
        final Intent intent = new Intent(context, ShortcutActivity.class);
        intent.setAction(Intent.ACTION_VIEW);

        String mac = resource.getAddress();
        mac = mac.replace(":", "").toLowerCase();

        // Always takes the base from meta-data; unlike openShortcutForDevice, there is no
        // caller-supplied base and no check that URI support is enabled.
        String uri = getMetaString(context, "oblenex.uri.base");

        if (uri.endsWith("/")) {
            uri = uri.substring(0, uri.length() - 1);
        }
        uri += "/open?mac=" + mac;
        intent.setData(Uri.parse(uri));

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.shortcuts_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();

        EditText name = view.findViewById(R.id.shortcut_name_edit_text);
        name.setText(resource.getDisplayName());
        name.requestFocus();
        // Places the cursor at the end of the prefilled name, so the user can edit it straight
        // away.
        name.setSelection(name.getText().length());

        // The grid shows the icons in this order, so grid position i maps to icons[i]. The first
        // icon is the default choice.
        final Integer[] icons = new Integer[]{R.mipmap.app_icon, R.mipmap.ic_cottage, R.mipmap.ic_hotel, R.mipmap.ic_reader_one, R.mipmap.ic_sauna_one, R.mipmap.ic_room_door, R.mipmap.ic_lift, R.mipmap.ic_door_handle, R.mipmap.ic_bicycle, R.mipmap.ic_home, R.mipmap.ic_door_cylinder, R.mipmap.ic_locker_door, R.mipmap.ic_main_door_one, R.mipmap.ic_main_door_two, R.mipmap.ic_car, R.mipmap.ic_main_door_three, R.mipmap.ic_main_door_four, R.mipmap.ic_office_building, R.mipmap.ic_pad_lock_one, R.mipmap.ic_pad_lock_two, R.mipmap.ic_garage_two, R.mipmap.ic_apartment_building, R.mipmap.ic_cupboard, R.mipmap.ic_gym, R.mipmap.ic_reader_two, R.mipmap.ic_sauna_two, R.mipmap.ic_shed, R.mipmap.ic_cabinet_lock, R.mipmap.ic_garage_one,};
        IconPickerAdapter iconsAdapter = new IconPickerAdapter(context, icons);
        // A one-element array lets the anonymous click listener change the chosen icon from inside
        // its callback.
        final int[] iconResId = {icons[0]};
        final GridView gridView = view.findViewById(R.id.shortcuts_dialog_grid_view);
        gridView.setAdapter(iconsAdapter);
        gridView.setNumColumns(3);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                iconResId[0] = icons[position];
                // IconPickerAdapter.selectedPosition is static and shared. It is used to find and
                // clear the previously highlighted cell before the newly tapped cell is marked.
                View oldView = getGridChildView(IconPickerAdapter.selectedPosition, gridView);
                if (oldView != null) {
                    oldView.setBackgroundColor(Color.TRANSPARENT);
                }
                IconPickerAdapter.selectedPosition = position;
                view.setBackgroundColor(AppUtil.getContext().getResources().getColor(R.color.shortcut_selected_item_color));
            }
        });

        // Show the virtual keyboard while the name field has focus
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // The keyboard is shown while the name field has focus and hidden once the field
                // loses focus.
                if (v == name) {
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(name, InputMethodManager.SHOW_FORCED);
                    } else {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                    }
                }
            }
        });

        Button addShortcut = view.findViewById(R.id.add_shortcut_button);
        addShortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An emptied name falls back to the resource's display name, so the pinned
                // shortcut always gets a label.
                String shortcutName = String.valueOf(name.getText());
                if (shortcutName.isEmpty()) {
                    shortcutName = resource.getDisplayName();
                }
                // The shortcut ID is the resource address with a fixed "oblenex:" prefix, so
                // pinning the same resource again reuses that ID.
                androidx.core.content.pm.ShortcutInfoCompat shortcut = new androidx.core.content.pm.ShortcutInfoCompat.Builder(context, "oblenex:" + resource.getAddress()).setShortLabel(shortcutName).setIcon(IconCompat.createWithResource(context, iconResId[0])).setIntent(intent).build();
                dialog.dismiss();
                // The dialog closes before the pin request. The null callback means this code is
                // never told whether the launcher actually pinned the shortcut.
                ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
            }
        });

        Button cancelShortcut = view.findViewById(R.id.dismiss_shortcut_button);
        cancelShortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns the on-screen cell when the position is visible; otherwise it returns a fresh view
     * built by the adapter, and changes to that fresh view do not show on screen. Example: with
     * the first visible position at 3 and 6 children, positions 3 to 8 are visible, and position 5
     * maps to child 2.
     */
    private static View getGridChildView(int position, GridView gridView) {
        final int firstPos = gridView.getFirstVisiblePosition();
        final int lastPos = firstPos + gridView.getChildCount() - 1;

        if (position < firstPos || position > lastPos) {
            // We can't just call getChildAt(position) here because
            // we might need to update an entry that's not currently visible.
            final ListAdapter adapter = gridView.getAdapter();
            if (adapter == null) {
                return null;
            }
            return adapter.getView(position, null, gridView);
        } else {
            return gridView.getChildAt(position - firstPos);
        }
    }

    /**
     * Returns true once some screen was started: it tries the Bluetooth settings first and the
     * general settings second.
     */
    private static boolean openBluetoothSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            // Try to open general settings if opening bluetooth settings fails
            return openSettings(context);
        }
    }

    static boolean openSetPasswordScreen(Context context) {
        try {
            // Opens the system screen for setting a device password, falling back to the general
            // settings screen.
            Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            // Try to open general settings if opening the set password screen fails
            return openSettings(context);
        }
    }

    /** This method sets this app's NFC service as the preferred NFC service to handle NFC tags,
     *  if {@code categoryAllowsForegroundPreference("other")} returns {@code true}.
     * @param activity The activity.
     */
    public static final void setNfcPreferredService(Activity activity) {
        // Acts only when the device has an NFC adapter and only for the "other" category.
        Context context = activity.getApplicationContext();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter != null) {
            CardEmulation cardEmulation = CardEmulation.getInstance(adapter);
            if (cardEmulation.categoryAllowsForegroundPreference("other")) {
                cardEmulation.setPreferredService(activity, new ComponentName(context, NFCService.class));
            }
        }
    }
    /**
     * This method removes this app's NFC service as the preferred NFC service to handle NFC tags.
     * @param activity The activity.
     */
    public static final void unsetNfcPreferredService(Activity activity) {
        // Mirrors setNfcPreferredService with the same guards, so the two can be called as a pair
        // for the same activity.
        Context context = activity.getApplicationContext();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter != null) {
            CardEmulation cardEmulation = CardEmulation.getInstance(adapter);
            if (cardEmulation.categoryAllowsForegroundPreference("other")) {
                cardEmulation.unsetPreferredService(activity);
            }
        }
    }

    /**
     * The result is negative when endTime comes before startTime.
     */
    public static long elapsedBetween(long startTime, long endTime) {
        return endTime - startTime;
    }

    /**
     * Starts the welcome screen in a new task, finishes the calling activity if there is one, and
     * then ends the process with exit status 0, so the new launch starts in a fresh process. Any
     * failure is logged and the app keeps running.
     */
    public static void restartApp(Context context) {
        try {
            Intent intent = new Intent(context, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppUtil.logInfo(LOG_TAG, "\n******************************\n*   R E S T A R T    N O W   *\n******************************\n\n\n");
            context.startActivity(intent);
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
            Runtime.getRuntime().exit(0);
        } catch (Throwable t) {
            AppUtil.logError(LOG_TAG, t.getMessage(), t);
        }
    }

    /**
     * An uppercase digit table, indexed by a nibble value from 0 to 15.
     */
    protected static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Writes two uppercase hex digits per byte, high nibble first; a null array returns the text
     * "null". Example: the bytes 0x0A and -1 give "0AFF", because -1 masked with 0xff is 255.
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int cInt = data[i];
            // The mask removes sign extension from negative bytes, which keeps the high-nibble
            // index within 0 to 15.
            cInt &= 0xff;
            chars[i << 1] = HEX_DIGITS[cInt >>> 4];
            chars[(i << 1) + 1] = HEX_DIGITS[cInt & 0xf];
        }
        return new String(chars);
    }

    /**
     * NO_WRAP treats the Base64 text as one unbroken line with no line breaks. Both Base64 helpers
     * return null for null input.
     */
    public static byte[] decodeBase64(String value) {
        if (value == null) {
            return null;
        }
        return Base64.decode(value, Base64.NO_WRAP);
    }

    public static String encodeBase64(byte[] value) {
        if (value == null) {
            return null;
        }
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    /**
     * Checks for null first, so a null input gives null rather than the "null" text toHexString
     * would return.
     */
    public static String decodeBase64ToHex(String base64) {
        if (base64 == null) {
            return null;
        }
        return toHexString(decodeBase64(base64));
    }

    /**
     * Gives the same result as encodeBase64, including null for null.
     */
    public static String encodeToBase64(byte[] data) {
        if (data == null) {
            return null;
        }
        return encodeBase64(data);
    }

    /**
     * From API 26, background apps cannot start plain services, so the foreground form is used
     * there. It then installs a static tap listener that runs accessClosestResource with the given
     * API client.
     */
    public static void startGestureService(Context context, final OblenexApi service) {
        AppUtil.logInfo(LOG_TAG, "Starting GestureService...");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(context, GestureService.class));
        } else {
            context.startForegroundService(new Intent(context, GestureService.class));
        }
        GestureService.setListener(new GestureService.TapListener() {
            @Override
            void onTap() {
                OblenexUtil.accessClosestResource(context, service);
            }
        });
    }

    /**
     * Also clears the static tap listener, so it no longer holds on to the earlier context and
     * client.
     */
    public static void stopGestureService(Context context) {
        AppUtil.logInfo(LOG_TAG, "Stopping GestureService...");
        context.stopService(new Intent(context, GestureService.class));
        GestureService.setListener(null);
    }

    /**
     * Does nothing when the vibration preference is off; the preference defaults to on. A repeat
     * index of -1 plays the pattern once, and the alarm usage attribute is passed along with it.
     */
    public static void vibrate(Context context, VibrationPattern pattern) {
        if (Preferences.getInstance(context).getBoolean("vibration.enabled", true)) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build();
            vibrator.vibrate(pattern.toArray(), -1, audioAttributes);
        }
    }

    /**
     * True while the screen is on and able to take input.
     */
    public static boolean isScreenInteractive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    /**
     * Tap handler for GestureService: scans and works with the first resource the service reports.
     * operationOngoing blocks overlapping taps. It is set before the scan starts and cleared by
     * the granted, denied, not found and error callbacks, or when the scan cannot be started.
     */
    private static void accessClosestResource(final Context context, final OblenexApi service) {
        AppUtil.logInfo(LOG_TAG, "accessClosestResource()");
        long currentTime = System.currentTimeMillis();
        // Don't open new connection if operation is ongoing
        if (operationOngoing) {
            AppUtil.logInfo(LOG_TAG, "Operation ongoing");
            return;
        }
        // Set before the scan begins, so a second tap during the scan returns at the check above.
        operationOngoing = true;
        // A short pulse confirms that the tap was accepted, before any result is known.
        vibrate(context, operationStartPattern);
        lastOperationTime = currentTime;
        try {
            service.scanForResources(new OblenexApi.BleResourceCallback() {
                @Override
                public void onAccessGranted(ScanResult2 resource) {
                    AppUtil.logInfo(LOG_TAG, "onAccessGranted()");
                    // Each result callback plays its own pattern and clears operationOngoing, so
                    // the next tap is accepted.
                    vibrate(context, accessGrantedPattern);
                    operationOngoing = false;
                }

                @Override
                public void onAccessDenied(ScanResult2 resource, int errorCode) {
                    AppUtil.logInfo(LOG_TAG, "onAccessDenied(" + errorCode + ")");
                    vibrate(context, accessDeniedPattern);
                    operationOngoing = false;
                }

                @Override
                public void onResourceNotFound(ScanResult2 resource) {
                    AppUtil.logInfo(LOG_TAG, "onResourceNotFound()");
                    vibrate(context, resourceNotFoundPattern);
                    operationOngoing = false;
                }

                @Override
                public void onResourcesFound(List<ScanResult2> resources, OblenexApi.ResourceCallback selector) {
                    AppUtil.logInfo(LOG_TAG, "onSelectResource(size=" + resources.size() + ")");
                    // Always takes the first resource reported. An empty list passes null to the
                    // selector and plays the not-found pattern.
                    if (resources.size() > 0) {
                        selector.onResult(resources.get(0));
                    } else {
                        selector.onResult(null);
                        vibrate(context, resourceNotFoundPattern);
                    }
                }

                @Override
                public void onAccessError(ScanResult2 resource, int errorCode) {
                    AppUtil.logInfo(LOG_TAG, "onError(" + errorCode + ")");
                    vibrate(context, errorPattern);
                    operationOngoing = false;
                    // Code 273 maps to the resource-requires-app-update message in
                    // getErrorMessage; here it also prompts the user to update.
                    if (errorCode == 273) {
                        showAppUpdateRequiredDialog(context);
                    }
                }
            });
        } catch (CodedException e) {
            // The operation could not be started
            operationOngoing = false;
        }
    }

    /**
     * Reuses showUpdateDialog, so the buttons follow the same production check as the store update
     * prompt.
     */
    public static void showAppUpdateRequiredDialog(Context context) {
        String title = context.getString(R.string.dialog_resource_requires_app_update_title);
        String message = context.getString(R.string.dialog_resource_requires_app_update);
        showUpdateDialog(context, title, message);
    }

    /**
     * Checks the combined manufacturer and model text, ignoring case, for one manufacturer's name.
     * Only those devices get the restart observer.
     */
    public static boolean isRestartRequiredDevice() {
        String manufacturer = Build.MANUFACTURER + " " + Build.MODEL;
        if (manufacturer == null) {
            return true;
        }
        if (manufacturer.toUpperCase().indexOf("ONEPLUS") != -1) {
            AppUtil.logInfo(LOG_TAG, "Device manufacturer is OnePlus --> enable app restart");
            return true;
        }
        return false;
    }

    /**
     * Being synchronized and guarded by the static field, it adds at most one observer per
     * process, and only on matching devices. The observer captures the application context, so it
     * does not depend on any single activity.
     */
    public static synchronized void registerLifecycleObserver(Context context) {
        if (lifecycleObserver == null && OblenexUtil.isRestartRequiredDevice()) {
            AppUtil.logInfo(LOG_TAG, "Setting lifecycle observer...");
            try {
                final Context appContext = context.getApplicationContext();
                lifecycleObserver = new LifecycleObserver() {

                    @OnLifecycleEvent(Lifecycle.Event.ON_START)
                    void onMoveToForeground() {
                        // Example: the app leaves at elapsed time 1,000,000 ms and returns at
                        // 2,900,000 ms. The gap of 1,900,000 ms is above the 1,800,000 ms
                        // threshold, so the app restarts.
                        if (SystemClock.elapsedRealtime() - lastBackgroundTime > restartThresholdMillis) {
                            AppUtil.logInfo(LOG_TAG, "Application has been on background for more than 30min, " + "restarting app!");
                            AppUtil.logInfo(LOG_TAG, "NOTE: In some Android devices, the Bluetooth use is not working properly\n" + "      due to various factors, mainly due to bad Bluetooth stack or manufacturer\n" + "      specific power optimization schemes. Hence, as a safeguard, application is\n" + "      restarted after it has been on the background for more than 30 minutes.");
                            restartApp(appContext);
                        } else {
                            // When no restart is due, the timestamp is refreshed here as well as
                            // on ON_STOP.
                            lastBackgroundTime = SystemClock.elapsedRealtime();
                        }
                    }

                    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                    void onMoveToBackground() {
                        // The process-wide ON_STOP fires when the app as a whole moves to the
                        // background, not when a single activity stops.
                        lastBackgroundTime = SystemClock.elapsedRealtime();
                    }
                };
                ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
                AppUtil.logInfo(LOG_TAG, "Lifecycle observer ready!");
            } catch (Throwable t) {
                AppUtil.logError(LOG_TAG, "Failed to setup lifecycle observer: " + t.getMessage(), t);
            }
        }
    }

    private static double toRadians(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double toDegrees(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Computes great-circle distance by the spherical law of cosines. The central angle in degrees
     * times 60 nautical miles per degree, times 1.1515, gives statute miles. 'K' converts to
     * kilometres and 'N' to nautical miles; any other unit stays in miles.
     */
    static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos(toRadians(theta));
        dist = Math.acos(dist);
        dist = toDegrees(dist);
        dist = dist * 60 * 1.1515;
        if (unit == 'K') {
            dist = dist * 1.609344;
        } else if (unit == 'N') {
            dist = dist * 0.8684;
        }
        return (dist);
    }

    /**
     * Expects kilometres. Values below 1 km are shown in metres, and anything under 100 m is shown
     * as "0 m". Examples: 0.05 gives "0 m", 0.25 gives "250 m", and 2.36 gives "2.4 km" with at
     * most one decimal.
     */
    static String formatDistance(double distance) {
        String distanceStr;
        if (distance < 1) {
            DecimalFormat df = new DecimalFormat("#.#");
            distance = distance * 1000;
            if (distance < 100) {
                distanceStr = "0 m";
            } else {
                distanceStr = df.format(distance) + " m";
            }
        } else {
            DecimalFormat df = new DecimalFormat("#.#");
            distanceStr = df.format(distance) + " km";
        }
        return distanceStr;
    }

    /**
     * Creates notification from given context.
     *
     * @param context The context
     * @return notification
     */
    public static Notification createNotification(Context context) {

        NotificationCompat.Builder notificationBuilder;
        Intent notificationIntent = new Intent(context.getApplicationContext(), WelcomeActivity.class);
        // Tapping the notification opens the welcome screen. FLAG_IMMUTABLE is required for
        // pending intents on recent Android versions, and FLAG_UPDATE_CURRENT refreshes an
        // existing pending intent that has the same request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. This call creates the channel with the same ID
        // every time and clears its sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "oblenex_channel_01";
            String channelName = context.getString(R.string.app_channel_name);
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }
        // replaceAll treats the placeholder as a regular expression, and here that matches the
        // literal text. The result is parsed as HTML for the expanded notification body.
        String bigMessage = context.getString(R.string.notification_text_big).replaceAll("APP_NAME", context.getString(com.wang.avi.R.string.app_name));
        // Ongoing, so the user cannot swipe the notification away; the sound is cleared on the
        // builder as well as on the channel.
        notificationBuilder.setSound(null).setContentIntent(pendingIntent).setOngoing(true)
                .setSmallIcon(R.drawable.app_icon_notification).setContentTitle(context.getString(R.string.notification_title)).setContentText(context.getString(R.string.notification_text)).setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(bigMessage)));
        return notificationBuilder.build();
    }

    public static String getVersionName() {
        // Fixed text; it is not read from the package's version info.
        return "2.7.6";
    }

    /**
     * Loads the sorting flag from user preferences, treating it as off when no preference file
     * exists, and writes every toggle straight back.
     */
    static void bindAutoSortingSwitch(final Context context, SwitchCompat switchCompat) {
        if (UserPreferences.hasPreferenceFile()) {
            switchCompat.setChecked(UserPreferences.readBoolean("ENABLE_AUTOMATIC_SORTING", false));
        } else {
            switchCompat.setChecked(false);
        }
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    UserPreferences.writeBoolean("ENABLE_AUTOMATIC_SORTING", true);
                } else {
                    UserPreferences.writeBoolean("ENABLE_AUTOMATIC_SORTING", false);
                }
            }
        });
    }

    /**
     * Vibration defaults to on when the preference is unset, matching the default that vibrate
     * uses.
     */
    static void bindVibrationSwitch(final Context context, SwitchCompat switchCompat) {
        final Preferences preferences = Preferences.getInstance(context);
        if (preferences.getBoolean("vibration.enabled", true)) {
            switchCompat.setChecked(true);
        } else {
            switchCompat.setChecked(false);
        }
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferences.setBoolean("vibration.enabled", true);
                } else {
                    preferences.setBoolean("vibration.enabled", false);
                }
            }
        });
    }

    /**
     * This switch and the diagnostic switch both read with isEnabled and write with setBoolean
     * under the same key, so they stay in step with their preference.
     */
    static void bindLoggerSwitch(final Context context, SwitchCompat switchCompat) {
        final Preferences preferences = Preferences.getInstance(context);
        if (preferences.isEnabled("show.logger")) {
            switchCompat.setChecked(true);
        } else {
            switchCompat.setChecked(false);
        }
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferences.setBoolean("show.logger", true);
                } else {
                    preferences.setBoolean("show.logger", false);
                }
            }
        });
    }

    static void bindDiagnosticSwitch(final Context context, SwitchCompat switchCompat) {
        final Preferences preferences = Preferences.getInstance(context);
        if (preferences.isEnabled("diagnostic.enabled")) {
            switchCompat.setChecked(true);
        } else {
            switchCompat.setChecked(false);
        }
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferences.setBoolean("diagnostic.enabled", true);
                } else {
                    preferences.setBoolean("diagnostic.enabled", false);
                }
            }
        });
    }

    /**
     * Fades one view's background from light grey to white over one second and plays the enlarge
     * animation 100 ms later. drawerItem is used when non-null and drawerTitle otherwise, so at
     * least one of them must be given.
     */
    public static void animateHighlight(RelativeLayout drawerItem, ConstraintLayout drawerTitle) {
        int colorFrom = Color.parseColor("#e6e6e6");
        int colorTo = Color.parseColor("#ffffff");
        // ArgbEvaluator blends each color channel separately, so every intermediate value is a
        // real color.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(1000);
        if (drawerItem != null) {
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    updateLayoutBackground(drawerItem, animator);
                }
            });
        } else {
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    updateConstraintBackground(drawerTitle, animator);
                }
            });
        }
        colorAnimation.start();
        // The animation resource is loaded through the app-wide context rather than the views' own
        // context.
        Animation enlarge = AnimationUtils.loadAnimation(AppUtil.getContext(), R.anim.enlarge);
        enlarge.setStartOffset(100);
        if (drawerItem != null) {
            drawerItem.startAnimation(enlarge);
        } else {
            drawerTitle.startAnimation(enlarge);
        }
    }

    private static void updateLayoutBackground(RelativeLayout drawerMenu, ValueAnimator animator) {
        drawerMenu.setBackgroundColor((int) animator.getAnimatedValue());
    }

    private static void updateConstraintBackground(ConstraintLayout drawerMenu, ValueAnimator animator) {
        drawerMenu.setBackgroundColor((int) animator.getAnimatedValue());
    }

    /**
     * Builds the drawer labels in display order: home, optional QR scan, settings, optional
     * install, contacts, log out. Returns an empty list when no app context has been set.
     */
    public static List<String> getMenuItems() {
        List<String> menuItems = new ArrayList<>();
        if (AppUtil.getContext() != null) {
            menuItems.add(AppUtil.getContext().getString(R.string.home));
            // The QR scan entry appears only when both URI support and QR scanning are enabled in
            // the meta-data.
            if (OblenexUtil.isUriEnabled(AppUtil.getContext()) && OblenexUtil.isScanQrCodeEnabled(AppUtil.getContext())) {
                menuItems.add(AppUtil.getContext().getString(R.string.scan_qr_code));
            }
            menuItems.add(AppUtil.getContext().getString(R.string.settings));
            List<String> adminNameList = HomeActivity.getAdminNames();
            // The install entry requires the installer role among the admin names.
            if (adminNameList != null && adminNameList.contains("ROLE_INSTALLER")) {
                menuItems.add(AppUtil.getContext().getString(R.string.install_resource));
            }
            menuItems.add(AppUtil.getContext().getString(R.string.contacts_and_support));
            menuItems.add(AppUtil.getContext().getString(R.string.log_out));
        }
        return menuItems;
    }

    /**
     * When connected, it disconnects and then clears the user preferences and the cached resource
     * lists, even if disconnect threw. When not connected, nothing is cleared.
     */
    public static void disconnectService() {
        if (HomeActivity.apiClient != null && HomeActivity.apiClient.isConnected()) {
            try {
                HomeActivity.apiClient.disconnect();
            } catch (CodedException e) {
                AppUtil.logError("Disconnect", e.getMessage(), e);
            }
            UserPreferences.clearPreferences();
            HomeActivity.resources = null;
            HomeActivity.resourcesByKey = null;

        } else {
            AppUtil.logInfo("Disconnect", "already disconnected");
        }
    }

    /**
     * Builds a vibration waveform as alternating off and on durations, the format
     * Vibrator.vibrate(long[], int) expects. Every pulse after the first is preceded by a 50 ms
     * pause.
     */
    public static final class VibrationPattern {

        /**
         * The gap between pulses. It is static, so all patterns share it.
         */
        private static long pauseMillis = 50;

        private List<Long> timings = new LinkedList<Long>();
        /**
         * toArray exports only the timings. durations and amplitudes record the same pulses as
         * "on" segments, plus zero-amplitude segments for the pauses.
         */
        private List<Long> durations = new LinkedList<Long>();
        private List<Integer> amplitudes = new LinkedList<Integer>();

        /**
         * Example: a first 200 ms pulse adds timings 0 and 200, and a second adds 50 and 200,
         * giving [0, 200, 50, 200]. Even slots are pauses and odd slots are vibration.
         */
        private VibrationPattern appendPulse(long millis) {
            // Durations & amplitudes
            if (durations.size() == 0) {
                durations.add(millis);
                amplitudes.add(VibrationEffect.DEFAULT_AMPLITUDE);
            } else {
                durations.add(pauseMillis);
                amplitudes.add(0);
                durations.add(millis);
                amplitudes.add(VibrationEffect.DEFAULT_AMPLITUDE);
            }
            // Timings
            if (timings.size() == 0) {
                timings.add(0L);
                timings.add(millis);
            } else {
                timings.add(pauseMillis);
                timings.add(millis);
            }
            // Returns this same pattern, so withPulse calls can be nested to add further pulses.
            return this;
        }

        /**
         * Copies the timings into a new array on each call, so callers cannot change the pattern
         * through the result.
         */
        public long[] toArray() {
            long[] result = new long[timings.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = timings.get(i);
            }
            return result;
        }

        /**
         * Changes and returns the given pattern rather than a copy, so the shared constants stay
         * correct only because each one is built once.
         */
        static VibrationPattern withPulse(VibrationPattern vibrationPattern, long millis) {
            return vibrationPattern.appendPulse(millis);
        }

    }

    /**
     * Inserts colons into a bare hex address, two characters per group: "aabbccddeeff" becomes
     * "aa:bb:cc:dd:ee:ff". Null stays null. Text with a colon after its first character, or
     * shorter than 12 characters, is returned unchanged.
     */
    public static String formatMacAddress(String address) {

        if (address == null) {
            return null;
        }
        if (address.indexOf(":") > 0) {
            return address;
        }
        if (address.length() < 12) {
            return address;
        }

        String result = address.substring(0, 2);
        int i = 2;
        while (i < address.length()) {
            result = result + ":" + address.substring(i, i + 2);
            i += 2;
        }
        return result;
    }

    /**
     * Passes one localized string to the API configuration as the skip.maintenance setting.
     */
    private static Settings2 buildSettings(Context context) {
        final Settings2.SettingsBuilder builder = new Settings2.SettingsBuilder();
        builder.setProperty("skip.maintenance", context.getString(R.string.skip_maintenance));
        return builder.build();
    }

    /**
     * Sets up error reporting first, so that a failed initialization can itself be reported. Any
     * Throwable yields null, which callers must handle.
     */
    static OblenexApi obtainService(Context context) {
        OblenexApi.ErrorReport.init(context, UpdateRequest.class);
        OblenexApi service;
        try {
            service = OblenexUtil.initializeService(context);
        } catch (Throwable t) {
            AppUtil.logInfo(LOG_TAG, "Cannot initialize BiwardsService, reason: " + t.getMessage());
            AppUtil.logError(LOG_TAG, t.getMessage(), t);
            OblenexApi.ErrorReport.sendMessage("getOblenexService(context) method call returns null", true);
            service = null;
        }
        return service;
    }

    /**
     * Gets the API client for the application context and configures it. It adds an NFC callback
     * when the client is connected and NFC is available, then starts or stops the gesture service
     * to follow the detect.taps preference.
     */
    private static OblenexApi initializeService(Context context) throws CodedException {
        OblenexApi client = OblenexApi.getInstance(context.getApplicationContext(), "<insert license here>");
        client.setConfiguration(buildSettings(context));
        client.setNotifierClass(OblenexServiceNotifier.class);
        if (client.isConnected() && AppUtil.isNfcAvailable()) {
            OblenexApi.NfcResourceCallback nfcCallback = new OblenexApi.NfcResourceCallback() {

                // The last toast shown by this callback. Each new result cancels it first, so
                // messages replace each other instead of queuing up.
                private Toast toast = null;

                @Override
                public void onAccessGranted(ScanResult2 scanResult) {
                    // Resource IDs appear in the log in Base64 form.
                    AppUtil.logInfo(LOG_TAG, "Access granted for " + AppUtil.bytesToBase64(scanResult.getIdBytes()));
                    if (toast != null) {
                        toast.cancel();
                    }
                    // A soft-token result reports identification: "identified" when current,
                    // otherwise "mobile ID expired".
                    if (scanResult.isSoftToken()) {
                        if (scanResult.isCurrent()) {
                            toast = Toast.makeText(context, R.string.identified, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            toast = Toast.makeText(context, R.string.your_mobile_id_has_expired, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        toast = Toast.makeText(context, R.string.access_granted, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    OblenexUtil.vibrate(context, OblenexUtil.accessGrantedPattern);
                }

                @Override
                public void onAccessDenied(ScanResult2 scanResult, int errorCode) {
                    AppUtil.logInfo(LOG_TAG, "Access denied for " + AppUtil.bytesToBase64(scanResult.getIdBytes()) + ", reason: " + errorCode);
                    if (toast != null) {
                        toast.cancel();
                    }
                    // A soft-token result is reported as unidentified, whatever the error code.
                    if (scanResult.isSoftToken()) {
                        toast = Toast.makeText(context, R.string.unidentified, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (errorCode == 262 || errorCode == 263) {
                        // User blacklisted or token outside its time window: access revoked
                        toast = Toast.makeText(context, R.string.access_revoked, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Default reaction to event
                        toast = Toast.makeText(context, R.string.access_denied, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    OblenexUtil.vibrate(context, OblenexUtil.accessDeniedPattern);
                }

                @Override
                public void onAccessError(ScanResult2 scanResult, int errorCode) {
                    AppUtil.logInfo(LOG_TAG, "Access error for " + AppUtil.bytesToBase64(scanResult.getIdBytes()) + ", error: " + errorCode);
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(context, R.string.access_error, Toast.LENGTH_LONG);
                    toast.show();
                    OblenexUtil.vibrate(context, OblenexUtil.errorPattern);
                    // Gives the same update prompt as the tap path when the code is 273.
                    if (errorCode == 273) {
                        showAppUpdateRequiredDialog(context);
                    }
                }

            };
            client.setNfcResourceCallback(nfcCallback);
        }
        // Runs on every initialization, so the gesture service always matches the current
        // preference.
        if (Preferences.getInstance().isEnabled("detect.taps")) {
            OblenexUtil.startGestureService(context, client);
        } else {
            OblenexUtil.stopGestureService(context);
        }
        return client;
    }
}
