/*
 * Static helpers for an Android BLE and NFC app. They convert between hex, Base64 and bytes, query
 * device state and permissions, send log lines to Logcat and an optional listener, and hand out
 * named background Handlers. setContext must run before any method that reads the stored
 * application context. onInitialized then logs the NFC AID filters and loads the supported
 * protocol versions from the raw sdk_configuration JSON into three shared sets, which
 * isProtocolVersionSupported and isApduProtocolSupported read. selectBestEntry picks a token that
 * is valid now; when none has schedule id 0, it falls back to schedule and key-entry lookups
 * through MainLogic.
 */
package app.ble.util;

import android.Manifest;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import tlv.AdStructure;
import tlv.ScanRecordParseException;
import app.database.KeyBundle;
import app.database.KeyEntry;
import app.database.TokenInfo;
import app.logic.MainLogic;
import app.sdk.R;
import app.oblenex.OblenexApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class AppUtil {
    /**
     * Indexed by a 4-bit nibble value (0..15) in bytesToHex, so hex output is always upper-case.
     */
    protected static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());

    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm aaa", Locale.getDefault());

    /**
     * Holds the application context stored by setContext and stays null until then; getContext,
     * isKeyguardLocked, getMetaDataString(String) and the Play services check all read it.
     */
    private static Context appContext = null;

    /**
     * Cache of non-temporary named Handlers kept by getOrCreateHandler; it is only touched inside
     * synchronized static methods, so the class lock guards it.
     */
    private static HashMap<String,Handler> handlers = new HashMap<>();
    private static Random random = new SecureRandom();
    private static Handler mainHandler = null;

    /**
     * These three sets are filled only by loadSupportedProtocols and are never cleared. A resource
     * protocol such as "2.1" adds "2.1" to resourceProtocols and its major prefix "2." to
     * resourceProtocolPrefixes.
     */
    private final static Set<String> apduProtocols = new HashSet<>();
    private final static Set<String> resourceProtocols = new HashSet<>();
    private final static Set<String> resourceProtocolPrefixes = new HashSet<>();

    /**
     * Optional sink that receives every logInfo and logError call after Logcat; while it is null,
     * output goes to Logcat only.
     */
    private static LogListener logListener = null;

    /**
     * Returns null for null input; odd-length hex gets a leading zero in hexToBytes before the
     * Base64 encoding.
     */
    public static String hexToBase64(String hex) {
        if (hex == null)
            return null;

        return bytesToBase64(hexToBytes(hex));
    }

    /**
     * Pads odd-length input on the left, so "ABC" becomes "0ABC" and yields {0x0A, 0xBC}. Any
     * exception is logged and turns into a null result.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null)
            return null;

        try {
            int len = hex.length();
            if (len % 2 == 1) {
                hex = "0" + hex;
                len++;
            }

            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                // The first character of each pair is the high nibble and the second the low one,
                // e.g. "7F" gives (7 << 4) + 15 = 127.
                data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                        + Character.digit(hex.charAt(i + 1), 16));
            }
            return data;
        } catch (Exception e) {
            logInfo("Util", "Bad hex string: '" + hex + "'");
            logError("Util", e.getMessage(), e);
            return null;
        }
    }

    // True if an entry of this key type is dated today and either has no time range
    // or the current time lies outside that range.
    private static boolean hasOutOfWindowEntry(int keyType, List<KeyEntry> logs) {
        // Entries are matched on getVersion, and the date in getAlias must equal today's
        // yyyy-MM-dd text exactly; entries with a null alias never count.
        for (KeyEntry log : logs) {
            if (keyType == log.getVersion()) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String logDate = log.getAlias();
                String dateNow = formatter.format(new Date());
                boolean logDateOk = false;
                if (logDate != null)
                    logDateOk = dateNow.equals(logDate);

                if (logDateOk) {
                    String timeRangeBegin = log.getDescription();
                    String timeRangeEnd = log.getAlgorithm();
                    if ((timeRangeBegin == null || timeRangeBegin.isEmpty()) && (timeRangeEnd == null || timeRangeEnd.isEmpty())) {
                        return true;
                    }
                    // isTimeNowBetween also returns false when only one bound is missing or cannot
                    // be parsed, so such an entry counts as out of window too.
                    if (!isTimeNowBetween(timeRangeBegin, timeRangeEnd)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false for null or empty input. Otherwise it compares against an array of the same
     * length filled with valueByte, e.g. {0,0,0} with 0x00 gives true.
     */
    public static boolean isAllBytes(byte valueByte, byte[] value) {
        if (value == null)
            return false;
        if (value.length == 0)
            return false;

        byte[] result = new byte[value.length];
        Arrays.fill(result, valueByte);
        if (Arrays.equals(value, result))
            return true;

        return false;
    }

    /**
     * Requires loadSupportedProtocols to have filled apduProtocols; before that, every lookup
     * returns false.
     */
    public static boolean isApduProtocolSupported(String resourceProtocolVersion) {
        logInfo("Util", "isApduProtocolSupported: " + resourceProtocolVersion);
        if (resourceProtocolVersion == null) {
            return false;
        }

        // Versions 1.3.0 through 1.6.0 are looked up under the single key "legacy", so the
        // configuration must list "legacy" for them to pass; any other string is looked up as
        // given.
        switch (resourceProtocolVersion) {
            case "1.3.0":
            case "1.4.0":
            case "1.5.0":
            case "1.6.0":
                resourceProtocolVersion = "legacy";
        }

        return apduProtocols.contains(resourceProtocolVersion);
    }

    /**
     * Returns false on devices without a Bluetooth adapter.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if (bta != null) {
            return bta.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * Below API 23 this uses isKeyguardSecure; from Marshmallow on it uses isDeviceSecure, which
     * reflects a PIN, pattern or password. getContext must be set first.
     */
    public static boolean isSecureLockEnabled() {
        KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (km.isKeyguardSecure())
                return true;
            else
                return false;
        } else {
            if (km.isDeviceSecure())
                return true;
            else
                return false;
        }
    }

    /**
     * True while the keyguard restricts input, i.e. the lock screen is showing; reads appContext
     * directly.
     */
    public static boolean isKeyguardLocked() {
        KeyguardManager mKeyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * From API 28 this asks LocationManager; before that it reads Settings.Secure.LOCATION_MODE,
     * where any mode other than OFF counts as enabled and a missing setting defaults to OFF.
     */
    public static boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm == null)
                return false;
            return lm.isLocationEnabled();
        } else {
            int locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    /**
     * True when the device has an NFC adapter, whether or not NFC is switched on.
     */
    public static boolean isNfcAvailable() {
        NfcManager nfcManager = (NfcManager) getContext().getSystemService(Context.NFC_SERVICE);
        if (nfcManager.getDefaultAdapter() != null)
            return true;

        return false;
    }

    /**
     * Uses the caller's context instead of the stored one; true only when there is an active
     * network that reports connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager CManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo NInfo = CManager.getActiveNetworkInfo();
        if (NInfo != null && NInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks run in order. The ignore preference allows everything. Empty sets trigger a lazy
     * load, and if that load fails a regular open (isRetry false) is allowed while a retry goes on
     * with empty sets. A null version is refused on retry and allowed on a regular open.
     */
    public static boolean isProtocolVersionSupported(String resourceProtocolVersion, boolean isRetry) {
        logInfo("Util", "isProtocolVersionSupported: " + resourceProtocolVersion + ", " + isRetry);

        if (isResourceVersionCheckIgnored())
            return true;

        if (resourceProtocols.size() == 0) {
            if (!loadSupportedProtocols()) {
                if (!isRetry) {
                    logInfo("Util", "WARNING: configuration.json was not found, for regular opening we assume resource protocol is supported!");
                    return true;
                }
            }
        }

        if (resourceProtocolVersion == null) {
            if (isRetry) {
                return false;
            } else {
                logInfo("Util", "We are doing regular opening of the resource, but resource protocol version is unknown most likely due to retry functionality -> allowing opening (assuming version is supported");
                return true;
            }
        }

        // A retry needs an exact match on the version without its last part, e.g. "2.1.3" is
        // looked up as "2.1".
        if (isRetry) {
            int lastDotPos = resourceProtocolVersion.lastIndexOf(".");
            return resourceProtocols.contains(resourceProtocolVersion.substring(0, lastDotPos));
        } else {
            // A regular open needs only the major prefix, e.g. "2.5.0" is looked up as "2.". A
            // version without a dot gives the empty prefix, which never matches, because only
            // prefixes whose dot is past index 0 are stored.
            int firstDotPos = resourceProtocolVersion.indexOf(".");
            String majorSubVersion = resourceProtocolVersion.substring(0, firstDotPos+1);
            return resourceProtocolPrefixes.contains(majorSubVersion);
        }
    }

    /**
     * Both bounds and the current time are parsed as HH:mm:ss on the same base day, so only the
     * time of day is compared and both ends are exclusive. A range whose start is later than its
     * end, such as 22:00:00 to 06:00:00, is never true. Null or unparsable bounds give false.
     */
    public static boolean isTimeNowBetween(String start_time, String end_time) {
        SimpleDateFormat displayFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        try {
            if (start_time == null || end_time == null)
                return false;
            Date date1 = displayFormat.parse(start_time);
            Date date2 = displayFormat.parse(end_time);
            Date sysdate = displayFormat.parse(displayFormat.format(new Date()));

            if (sysdate.after(date1) && sysdate.before(date2)) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True as soon as any entry whose getVersion equals keyType has an alias equal to today's
     * yyyy-MM-dd; the loop breaks on the first match.
     */
    private static boolean hasMatchingEntryToday(int keyType, List<KeyEntry> logs) {
        boolean todayExists = false;
        for (KeyEntry log : logs) {
            if (keyType == log.getVersion()) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String logDate = log.getAlias();
                String dateNow = formatter.format(new Date());
                if (logDate != null)
                    todayExists = dateNow.equals(logDate);

                if (todayExists)
                    break;
            }
        }
        return todayExists;
    }

    /**
     * Null or empty arrays give false, because isAllBytes rejects them.
     */
    public static boolean isAllZeroOrFF(byte[] value) {
        if (isAllBytes((byte) 0x00, value))
            return true;
        if (isAllBytes((byte) 0xFF, value))
            return true;

        return false;
    }

    /**
     * Schedules are matched on getMinLength. Today's English day name and the schedule's from day
     * (getSuffix) and to day (getFormat) become numbers 1..7 from Sunday. The day range is
     * inclusive and does not wrap, so Friday (6) to Monday (2) matches no day. Inside that range,
     * the getPattern to getHint time window decides, and the first schedule that matches ends the
     * search.
     */
    private static boolean isWithinScheduledDay(int daysetId, List<KeyBundle> schedules) {
        boolean inSchedule = false;
        for (KeyBundle schedule : schedules) {
            if (daysetId == schedule.getMinLength()) {
                // Locale.ENGLISH keeps the day name in the form dayOfWeekNumber expects, whatever
                // the device language is.
                SimpleDateFormat formatter = new SimpleDateFormat("EEEE", Locale.ENGLISH);
                String dayName = formatter.format(new Date());
                int dayId = dayOfWeekNumber(dayName);

                int fromDayId = dayOfWeekNumber(schedule.getSuffix());
                int toDayId = dayOfWeekNumber(schedule.getFormat());
                if (fromDayId <= dayId && dayId <= toDayId) {
                    String timeRangeBegin = schedule.getPattern();
                    String timeRangeEnd = schedule.getHint();
                    inSchedule = isTimeNowBetween(timeRangeBegin, timeRangeEnd);
                    if (inSchedule)
                        break;
                }
            }
        }
        return inSchedule;
    }

    /**
     * The tag gets ",<thread name>" appended, and a null msg becomes the text "null". The line
     * goes to Logcat at error level through logLongMessage and then to the listener as one unsplit
     * message.
     */
    public static void logInfo(String tag, String msg) {
        String message = "" + msg;
        String actualTag = tag + "," + Thread.currentThread().getName();

        logLongMessage(actualTag, message);

        if (logListener != null) {
            logListener.onInfo(actualTag, message);
        }
    }

    /**
     * Unlike logInfo, the message is not split, and the throwable goes to both Logcat and the
     * listener.
     */
    public static void logError(String tag, String msg, Throwable ex) {
        String message = "" + msg;
        String actualTag = tag + "," + Thread.currentThread().getName();

        Log.e(actualTag, message, ex);

        if (logListener != null) {
            logListener.onError(actualTag, message, ex);
        }
    }

    /**
     * Keeps each Log.e call at most 4000 characters. For longer text it cuts at the last newline
     * at or before index 3000 and drops that newline; if there is none, it cuts hard at 4000. The
     * rest is handled recursively, so 9000 characters without newlines go out as 4000, 4000 and
     * 1000.
     */
    private static void logLongMessage(String tag, String message) {
        if (message.length() > 4000) {
            int index = message.lastIndexOf('\n', 3000);
            if (index != -1 && index <= 4000) {
                Log.e(tag, message.substring(0, index));
                logLongMessage(tag, message.substring(index + 1));
            } else {
                Log.e(tag, message.substring(0, 4000));
                logLongMessage(tag, message.substring(4000));
            }
        } else {
            Log.e(tag, message);
        }
    }

    /**
     * The null check matters because bytesToHex would turn null into the text "null".
     */
    public static String base64ToHex(String base64) {
        if (base64 == null)
            return null;

        return bytesToHex(base64ToBytes(base64));
    }

    /**
     * Walks res/xml/nfcservices event by event and logs the name of every aid-filter element. It
     * first tries the literal attribute name "android:name", then the Android namespace. eventType
     * starts at -1, so the first element is read before END_DOCUMENT is checked. Any exception is
     * logged and gives false.
     */
    private static boolean readNfcAidFilters() {
        try {
            logInfo("Util", "Supported AIDs for NFC: ");
            XmlResourceParser xpp = getXmlResource(AppUtil.getContext(), R.xml.nfcservices);
            if (xpp == null) {
                logInfo("Util", "ERROR: failed to read res/xml/nfcservices.xml");
                return false;
            }
            int eventType = -1;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if ("aid-filter".equalsIgnoreCase(xpp.getName())) {
                    String name = xpp.getAttributeValue(null, "android:name");
                    if (name == null) {
                        name = xpp.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                    }
                    if (name != null) {
                        logInfo("Util", " - " + name);
                    }
                }
                xpp.next();
                eventType = xpp.getEventType();
            }
            return true;
        } catch (Exception e) {
            logError("Util", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Any read or JSON error is logged and returns null, which loadSupportedProtocols takes to
     * mean the configuration is missing.
     */
    public static JSONObject readConfigurationJson(Context context) {
        try {
            return readRawJson(context, R.raw.sdk_configuration);
        } catch (Exception ex) {
            logError("Util", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Sizes the buffer from available(), reads it in one call and decodes it as UTF-8 JSON.
     */
    private static JSONObject readRawJson(Context context, int id) throws IOException, JSONException {
        InputStream inputStream = context.getResources().openRawResource(id);

        byte[] buffer = new byte[inputStream.available()];
        inputStream.read(buffer);
        inputStream.close();

        return new JSONObject(new String(buffer, "UTF-8"));
    }

    /**
     * Null gives the text "null" rather than null. Each byte is masked to 0..255 and split into
     * two nibbles, e.g. (byte) -1 gives 0xFF and then "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return "null";

        char[] chars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            int n_bits = bytes[j] & 0xFF;
            chars[j * 2] = HEX_CHARS[n_bits >>> 4];
            chars[j * 2 + 1] = HEX_CHARS[n_bits & 0x0F];
        }

        return new String(chars);
    }

    /**
     * Both steps read resources through getContext, so setContext must run first.
     */
    public static void onInitialized() {
        readNfcAidFilters();
        loadSupportedProtocols();
    }

    /**
     * Returns false when the configuration or either array is missing; if only the APDU array is
     * missing, the resource sets have already been filled. Because the sets are additive, a later
     * call that reads the same file adds nothing new.
     */
    private static boolean loadSupportedProtocols() {
        String tag = "Util";

        logInfo(tag, "Supported resource protocol versions: ");

        JSONObject configJson = readConfigurationJson(AppUtil.getContext());
        if (configJson == null) {
            logInfo(tag, "ERROR: Could not find configuration.json");
            return false;
        }

        JSONArray supportedResourceProtocols = configJson.optJSONArray("supportedResourceProtocols");
        if (supportedResourceProtocols == null) {
            logInfo(tag, "ERROR: Could not find 'supportedResourceProtocols' in sdk_configuration.json");
            return false;
        }
        String spList = null;
        for (int i = 0; i < supportedResourceProtocols.length(); i++) {
            String s = supportedResourceProtocols.optString(i);
            if (spList == null)
                spList = " - " + s;
            else
                spList += ", " + s;

            resourceProtocols.add(s);
            int firstDotPos = s.indexOf(".");
            // A version whose first dot is at index 0 or that has no dot adds no prefix; "3.0"
            // adds "3.".
            if (firstDotPos > 0) {
                String major = s.substring(0, firstDotPos+1);
                resourceProtocolPrefixes.add(major);
            }
        }
        if (spList == null)
            spList = " - none (should not happen)";
        logInfo(tag, spList);

        logInfo(tag, "Supported APDU protocol versions: ");
        JSONArray supportedApduProtocols = configJson.optJSONArray("supportedApduProtocols");
        if (supportedApduProtocols == null) {
            logInfo(tag, "ERROR: Could not find 'supportedApduProtocols' in sdk_configuration.json");
            return false;
        }
        spList = null;
        for (int i = 0; i < supportedApduProtocols.length(); i++) {
            String s = supportedApduProtocols.optString(i);
            if (spList == null)
                spList = " - " + s;
            else
                spList += ", " + s;

            apduProtocols.add(s);
        }
        if (spList == null)
            spList = " - none (should not happen)";
        logInfo(tag, spList);

        return true;
    }

    /**
     * Strips colons, converts to bytes, rebuilds upper-case colon-separated pairs and compares
     * without case. So "aa:bb:cc:dd:ee:ff" is true, "AABBCCDDEEFF" is false and "A:BB" is false
     * because it rebuilds as "0A:BB". Null or empty input throws inside the try and gives false.
     */
    public static boolean isMacAddress(String s) {
        try {
            byte[] bytes = AppUtil.hexToBytes(s.replace(":", ""));
            String s2 = String.format("%02X", bytes[0]);
            for (int i = 1; i < bytes.length; i++) {
                s2 += ":" + String.format("%02X", bytes[i]);
            }
            if (s.equalsIgnoreCase(s2))
                return true;

        } catch (Throwable t) { }
        return false;
    }

    /**
     * validFrom and validUntil are decimal epoch milliseconds, and parseLong throws if they are
     * not. A token is kept only when validFrom < now < validUntil, with both bounds exclusive. The
     * first kept token with schedule id 0 wins outright. If no token is kept, an empty TokenInfo is
     * returned.
     */
    public static TokenInfo selectBestEntry(String resourceId, List<TokenInfo> tokens) {
        TokenInfo resultToken = new TokenInfo();
        List<TokenInfo> tokensDaySet = new ArrayList<>();
        List<String> tokenDays = new ArrayList<>();
        boolean zeroIdFound = false;

        // Both bounds are compared with a fresh new Date() each time, and list order decides which
        // valid token is collected first.
        for (TokenInfo token : tokens) {
            if (!(Long.parseLong(token.getValidFrom()) >= new Date().getTime() || Long.parseLong(token.getValidUntil()) <= new Date().getTime())) {
                if (token.getScheduleId() == 0) {
                    zeroIdFound = true;
                    resultToken = token;
                    break;
                } else {
                    // tokenDays grows in step with tokensDaySet, so its size tells whether any
                    // token with a nonzero schedule was kept.
                    tokenDays.add(String.valueOf(token.getScheduleId()));
                    tokensDaySet.add(token);
                }
            }
        }

        if (!zeroIdFound && tokenDays.size() > 0) {
            resultToken = selectEntryForSchedule(resourceId, tokensDaySet);
            // If no token is chosen by schedule, the fallback is the first token in tokensDaySet.
            // Every token in that list has a nonzero schedule id.
            if (resultToken.getData() == null || resultToken.getData().length == 0)
                resultToken = selectFirstNonZero(tokensDaySet);
        }
        return resultToken;
    }

    /**
     * Tokens are tried in list order and the first match wins. The exception group id keys the
     * key-entry lookup, and the schedule id keys the schedule lookup. A token is accepted when any
     * of these holds: its exception group id is 0 and now is within its schedule; an entry for it
     * is dated today and none of those entries is out of its window; or no entry is dated today
     * and now is within its schedule.
     */
    private static TokenInfo selectEntryForSchedule(String resourceId, List<TokenInfo> tokensDaySet) {
        TokenInfo resultToken = new TokenInfo();
        // Schedules and key entries are fetched once per call by resourceId and shared by every
        // token checked.
        List<KeyBundle> schedules = MainLogic.getLocationResources(resourceId);
        List<KeyEntry> logs = MainLogic.getResourcesByLocation(resourceId);

        for (TokenInfo token : tokensDaySet) {
            boolean inSchedule = isWithinScheduledDay(token.getScheduleId(), schedules);
            // Both lookups use the exception group id as the key matched against
            // KeyEntry.getVersion.
            boolean logExists = hasMatchingEntryToday(token.getExceptionGroupId(), logs);
            boolean outOfWindowEntry = hasOutOfWindowEntry(token.getExceptionGroupId(), logs);
            // Example: a token with group 3 and schedule 5, and an entry for group 3 dated today
            // with empty times. logExists is true, and the empty range makes outOfWindowEntry
            // true. The group is not 0 and logExists blocks the last branch, so the token is
            // rejected.
            if ((token.getExceptionGroupId() == 0 && token.getScheduleId() != 0 && inSchedule) ||
                (logExists && !outOfWindowEntry) ||
                (!logExists && token.getScheduleId() != 0 && inSchedule)) {
                resultToken = token;
                break;
            }
        }
        return resultToken;
    }

    /**
     * Input comes back unchanged when it is null, has a colon after index 0 or is shorter than 12
     * characters. Otherwise a colon goes between every two characters, e.g. "AABBCCDDEEFF" becomes
     * "AA:BB:CC:DD:EE:FF".
     */
    public static String formatMacAddress(String macAddr) {
        String macAddress = macAddr;
        if(macAddress == null)
            return macAddress;
        if(macAddress.indexOf(":") > 0)
            return macAddress;
        if(macAddress.length() < 12)
            return macAddress;
        String formatted = macAddress.substring(0, 2);
        for(int i=2; i<macAddress.length(); i+=2) {
            formatted += ":" + macAddress.substring(i, i+2);
        }
        macAddress = formatted;

        return macAddress;
    }

    /**
     * Any failure, including a missing context, is logged and gives "n/a".
     */
    public static String getAppName() {
        try {
            return getContext().getPackageManager().getApplicationLabel(getContext().getApplicationInfo()).toString();
        } catch (Exception ex) {
            logError("Util", ex.getMessage(), ex);
            return "n/a";
        }
    }

    /**
     * A cached handler is reused while its looper thread is alive. A dead thread, or a check that
     * throws, is reported through OblenexApi.ErrorReport and replaced. "MAIN" always maps to the
     * main-looper handler and is never put in the map. With temp true, each call starts a new
     * HandlerThread that is not cached, and the thread itself is not kept here.
     */
    public synchronized static Handler getOrCreateHandler(String name, boolean temp) {
        Handler handler = handlers.get(name);
        if(handler != null) {
            try {
                if (!handler.getLooper().getThread().isAlive()) {
                    AppUtil.logInfo("Util", "Handler '" + name + "' is not alive, restarting...");
                    OblenexApi.ErrorReport.sendMessage("Handler restart!", true);
                    handler = null;
                }
            } catch (Throwable t) {
                AppUtil.logError("Util", t.getMessage(), t);
                AppUtil.logInfo("Util", "Handler '" + name + "' is not working properly, restarting...");
                OblenexApi.ErrorReport.sendMessage("Handler restart!", true);
                handler = null;
            }
        }
        if(handler == null) {
            if("MAIN".equals(name)) {
                handler = getMainHandler();
            } else {
                HandlerThread ht = new HandlerThread(name);
                ht.start();
                handler = new Handler(ht.getLooper());
                if(!temp)
                    handlers.put(name, handler);
            }
        }
        return handler;
    }

    /**
     * Returns an empty TokenInfo when the list is empty or has no nonzero schedule id.
     */
    private static TokenInfo selectFirstNonZero(List<TokenInfo> tokens) {
        TokenInfo resultToken = new TokenInfo();

        for (TokenInfo token : tokens) {
            if (token.getScheduleId() != 0) {
                resultToken = token;
                break;
            }
        }
        return resultToken;
    }

    /**
     * Turns logcat's main buffer size text into kilobytes, e.g. "1Mb" gives 1024; an unknown or
     * unreadable size gives -1.
     */
    public static int getLogBufferSize() {
        String logSizeStr = getLogBufferSizeText();
        if(logSizeStr == null)
            return -1;
        switch (logSizeStr) {
            case "64Kb":
                return 64;
            case "256Kb":
                return 256;
            case "1Mb":
                return 1024;
            case "4Mb":
                return 4096;
            case "16Mb":
                return 16384;
            default:
                return -1;
        }
    }

    /**
     * Runs "logcat -g" with stderr merged and looks for the main buffer line. The text between the
     * prefix and " (" is returned, e.g. "main: ring buffer is 256Kb (..." gives "256Kb". An IO
     * error or no matching line gives null.
     */
    public static String getLogBufferSizeText() {
        try {
            ProcessBuilder pb = new ProcessBuilder()
                    .command("logcat", "-g")
                    .redirectErrorStream(true);

            Process process = pb.start();
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            while (line != null) {
                if(line.startsWith("main: ring buffer is ")) {
                    int start = "main: ring buffer is ".length();
                    int end = line.indexOf(" (");
                    if(end > start) {
                        return line.substring(start, end);
                    }
                }
                line = reader.readLine();
            }
        } catch (IOException ex) {
            return null;
        }
        return null;
    }

    /**
     * Created lazily on first use; synchronized so that only one instance exists.
     */
    public synchronized static Handler getMainHandler() {
        if(mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    /**
     * metaData is null when the manifest has no meta-data, and the resulting NullPointerException
     * is logged and gives null, as does a missing package.
     */
    public static String getMetaDataString(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            logInfo("Util", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            logInfo("Util", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return null;
    }

    /**
     * Same lookup through the stored appContext; if setContext has not run, the null context also
     * ends in the NullPointerException branch.
     */
    public static String getMetaDataString(String key) {
        try {
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(
                    appContext.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            logInfo("Util", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            logInfo("Util", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return null;
    }

    /**
     * Reads the manufacturer-specific data for company id 0x0836 and parses it into AD structures.
     * Only the first structure of type 72 is used. A one-byte value 0..4 maps to a fixed status,
     * and any other byte logs a warning with its unsigned value, e.g. 0x80 as 128, and gives the
     * unknown status. Any other length leaves null. Parse errors are logged and give null.
     */
    public static String parseReservationStatus(ScanRecord sr) {
        String status = null;
        if(sr == null)
            return null;
        byte[] data = sr.getManufacturerSpecificData(Integer.parseInt("0836", 16));
        if(data == null)
            return null;

        try {
            List<AdStructure> structures = AdStructure.parse(data);

            for(AdStructure as : structures) {
                if(as.getType() == 72) {
                    byte[] ma = as.getData();
                    if (ma.length == 1) {
                        switch (ma[0]) {
                            case 0x00:
                                status = "RESERVATION_STATUS_ASSIGNED";
                                break;
                            case 0x01:
                                status = "RESERVATION_STATUS_FREE";
                                break;
                            case 0x02:
                                status = "RESERVATION_STATUS_BOOKED_LOCKED";
                                break;
                            case 0x03:
                                status = "RESERVATION_STATUS_RELEASING";
                                break;
                            case 0x04:
                                status = "RESERVATION_STATUS_EXPIRED";
                                break;
                            default:
                                int i = ma[0] & 0xFF;
                                AppUtil.logInfo("Util", "WARNING: Unknown reservation status: " + i);
                                status = "RESERVATION_STATUS_UNKNOWN";
                                break;
                        }
                    }

                    break;
                }
            }
        } catch (ScanRecordParseException e) {
            logError("Util", e.getMessage(), e);
        }

        return status;
    }

    /**
     * Returns the raw advertising record bytes as Base64 text, not hex.
     */
    public static String getScanRecordHex(ScanRecord sr) {
        if(sr == null)
            return null;

        return AppUtil.toBase64String(sr.getBytes());
    }

    /**
     * Requires getContext to be set; ContextCompat does the check against the granted state.
     */
    public static boolean hasBluetoothScanPermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasFineLocationPermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasNfcPermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.NFC) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When this preference is true, isProtocolVersionSupported accepts every version before
     * loading or checking anything.
     */
    public static boolean isResourceVersionCheckIgnored() {
        return Preferences.getInstance().getBoolean("resource.protocol.version.check.ignore");
    }

    public static boolean isBluetoothAvailable() {
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if (bta != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Result code 0 is ConnectionResult.SUCCESS. Any Throwable, such as the Play services library
     * missing at runtime, is treated as unavailable.
     */
    public static boolean isGooglePlayServicesAvailable()  {
        try {
            int resultCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppUtil.appContext);
            if (resultCode == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A factory token is the service technician's token.
     */
    public static boolean isServiceToken(TokenInfo token) {
        return token != null && token.getType() == TokenInfo.TokenType.FACTORY_TOKEN;
    }

    /**
     * What an installer opens a resource with before it is installed: no token yet, the factory
     * token, or the test token of a new resource config. A regular token means it is installed.
     */
    public static boolean isInstallToken(TokenInfo token) {
        return token == null || token.getType() != TokenInfo.TokenType.REGULAR_TOKEN;
    }

    /**
     * Null or empty input gives false, the same as isAllBytes.
     */
    public static boolean isAllZero(byte[] b) {
        return isAllBytes((byte) 0x00, b);
    }

    /**
     * NO_WRAP expects no line breaks; malformed input makes Base64.decode throw
     * IllegalArgumentException, and nothing here catches it.
     */
    public static byte[] base64ToBytes(String base64) {
        if (base64 == null)
            return null;

        return Base64.decode(base64, Base64.NO_WRAP);
    }

    /**
     * NO_WRAP produces a single line with no trailing newline, which base64ToBytes reads back
     * unchanged.
     */
    public static String bytesToBase64(byte[] bytes) {
        if (bytes == null)
            return null;

        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String toBase64String(byte[] data) {
        if (data == null)
            return null;

        return AppUtil.bytesToBase64(data);
    }

    private static XmlResourceParser getXmlResource(Context context, int id) {
        return context.getResources().getXml(id);
    }

    /**
     * Stores the application context, so the static reference does not hold an activity. A null
     * argument is ignored and keeps the previous value.
     */
    public static void setContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * PERMISSION_GRANTED (0) gives GRANTED_01, a few specific codes get fixed labels, and anything
     * else, PERMISSION_DENIED (-1) included, gives DENIED_06.
     */
    public static String getPermissionResultName(int code) {
        switch (code) {
            case PackageManager.PERMISSION_GRANTED:
                return "GRANTED_01";
            case 516:
                return "DENIED_01";
            case 257:
                return "DENIED_04";
            case 262:
                return "DENIED_03";
            case 263:
                return "DENIED_02";
            case 264:
                return "DENIED_05";
            default:
                return "DENIED_06";
        }
    }

    /**
     * Encodes as UTF-8, then reads each byte as one Latin-1 character, so "é" (C3 A9) becomes the
     * two characters "Ã©". A null text throws.
     */
    public static String utf8ToLatin1(String text) {
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    public static boolean isBluetoothScanLoggingEnabled() {
        return Preferences.getInstance().getBoolean("log.bluetooth.scanning");
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Case-insensitive; Sunday is 1 through Saturday 7, and null or an unknown name gives -1,
     * which isWithinScheduledDay then compares as a number.
     */
    public static int dayOfWeekNumber(String day) {
        if (day == null)
            return -1;

        switch (day.toUpperCase()) {
            case "SUNDAY":
                return 1;
            case "MONDAY":
                return 2;
            case "TUESDAY":
                return 3;
            case "WEDNESDAY":
                return 4;
            case "THURSDAY":
                return 5;
            case "FRIDAY":
                return 6;
            case "SATURDAY":
                return 7;
            default:
                return -1;
        }
    }

    /**
     * Milliseconds since boot, counting deep sleep; it is not affected by wall-clock changes.
     */
    public static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Always asks for a cached handler, so repeated calls with one name share a thread until it
     * dies.
     */
    public synchronized static Handler getHandler(String name) {
        return getOrCreateHandler(name, false);
    }

    public static boolean hasBluetoothConnectPermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
}
