/*
 * Wraps server requests made through DefaultApiTask and reads from the local PreferenceStore into
 * direct, blocking calls for the rest of the app. Most methods follow one pattern: when asked to
 * refresh, they run a request and compare its string result against fixed result codes. A failure
 * becomes a BleException or a failure value; otherwise the answer is read from PreferenceStore
 * rather than taken from the request result. Login, token refresh and logout share state in
 * Preferences (login status, environment URL, stored oauth2 values) and in PreferenceStore
 * (credentials and the auth token whose expiry drives a main-thread timer). Event and notification
 * handlers post delayed work on named handlers. initialize must run before anything else, because
 * many methods read the context through AppUtil.getContext(), which initialize sets.
 */
package app.logic;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Base64;

import app.api.IdentityTransform;
import app.api.DefaultApiTask;
import app.api.ServerUrls;
import app.auth.options.LoginOptions;
import app.auth.options.OAuth2LoginOptions;
import app.auth.options.PasswordLoginOptions;
import app.res.AppStrings;
import app.ble.util.AppUtil;
import app.ble.util.Preferences;
import app.ble.util.Tracker;
import app.crypto.Crypto;
import app.crypto.CryptoException;
import app.crypto.CryptoFactory;
import app.database.AccountInfo;
import app.database.DbResource;
import app.database.EventLog;
import app.database.KeyBundle;
import app.database.KeyEntry;
import app.database.PreferenceStore;
import app.database.ResourceAuth;
import app.database.ResourceConfig;
import app.database.ResourceConfig2;
import app.database.ResourceDetails;
import app.database.ResourceFlags;
import app.database.ResourceMessage;
import app.database.ResourceQuery;
import app.database.ResourceStatus;
import app.database.SystemInfo;
import app.database.TokenInfo;
import app.database.UserProfile;
import ble.resource.ResourceInfo;

import fi.oblenex.service.server.communication.AlarmReceiver;
import fi.oblenex.service.server.communication.SendUndeliveredMaintenanceData;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Combines server requests and local storage into direct calls so that the app does not need
 * to worry about separate callbacks or backend synchronization.
 */
public class MainLogic {

    /**
     * Set to true only at the end of initialize, whether or not key generation there succeeded,
     * and read back through isInitialized; nothing in this class resets it, including
     * clearDatabases.
     */
    private static boolean initialized;

    /**
     * Assigned only through setRetrying.
     */
    private static boolean retrying = false;


    /**
     * Cached user agent text, null until the first getUserAgent call builds it, then reused for
     * the rest of the process.
     */
    private static String appVersion;
    /**
     * Runs on the main handler at the moment the auth token expires, as posted by
     * scheduleAuthExpiry. After a successful refresh it posts itself again for the new expiry, so
     * a single timer follows the token across refreshes.
     */
    private static Runnable authExpiryTask = new Runnable() {
        @Override
        public void run() {
            // The short-circuit order matters: ensureSession, which may call the server and clears
            // the stored token on failure, runs only when the token is already invalid. When the
            // refresh fails nothing is rescheduled, so the timer stays stopped until something
            // such as loginAndSync calls scheduleAuthExpiry again.
            if (!isAuthTokenValid() && !ensureSession()) {
                // Auth token is expired and could not be refreshed => invalidate login state
                return;
            } else {
                // Auth token is either valid or has been refreshed => reset expiry handler
                scheduleAuthExpiry();
            }
        }
    };

    /*
     * Event handler that sends resource reservation status to server. The status
     * is read from the scan data of the event.
     */
    public static void reportReservationStatus(String resourceId, ScanRecord scanData) {
        AppUtil.logInfo("MainLogic", "Event handler triggered. Sending resource reservation status to server...");
        // Runs both from direct callers and, 4 seconds after an event, through
        // retryReservationStatus. It blocks on the request and returns nothing, because every
        // failure ends in the catch below.
        try {
            // Both values come from the same scan record: the parsed reservation status and the
            // whole record as hex, which the server receives side by side.
            String reservationStatus = AppUtil.parseReservationStatus(scanData);
            String scanRecordHex = AppUtil.getScanRecordHex(scanData);
            DefaultApiTask serverRequests = new DefaultApiTask();
            String result = serverRequests.updateReservationStatus(resourceId, reservationStatus, scanRecordHex);
            // Only this exact result string counts as success; any other string is logged and
            // raised so that the catch records it.
            if (!result.equals("RESULT_UPDATE_RESOURCE_RESERVATION_STATUS_SUCCESSFUL")) {
                AppUtil.logInfo("MainLogic", "Result: " + result);
                throw new BleException("Update reservation status failed").setResult(result);
            } else {
                AppUtil.logInfo("MainLogic", "Result: " + result);
            }
        } catch (Exception ex) {
            // Every exception ends here and is only logged, including the BleException thrown
            // above and a NullPointerException from a null result. Callers therefore cannot tell
            // success from failure.
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
        }
    }

    /**
     * Searches a specific registered resource reservation that matches serial number.
     *
     * @param serialNumber resource serial number
     */
    public static DbResource getResource(String serialNumber) throws BleException {
        try {
            PreferenceStore prefStore = PreferenceStore.getInstance(AppUtil.getContext());
            // Reads only the local store and makes no request, so the answer reflects the last
            // sync. Any exception from the store is wrapped in a BleException whose result is its
            // message.
            return prefStore.getUserResourceById(serialNumber);

        } catch (Exception ex) {
            throw new BleException(ex).setResult(ex.getMessage());
        }
    }

    /**
     * Event handler for resource notifications. Sends the scan data to server.
     */
    public static void processNotification(ResourceInfo notification) {
        // The receipt bytes and the device info both come from the incoming notification, and a
        // receipt is sent only when scan data is present.
        byte[] receipt = notification.getScanData();
        List<byte[]> undeliveredEventLogList = notification.getNotifications();

        // The delivery receipt is sent only when the notification carries scan data.
        if (receipt != null) {
            DefaultApiTask serverRequests = new DefaultApiTask();
            // The callback returns null for every value, so whatever the request reports is
            // discarded and a failed receipt is not retried from here.
            serverRequests.sendDeliveryReceipt(notification.getDeviceInfo(), receipt, new IdentityTransform() {
                @Override
                public String onValue(String value) {
                    return null;
                }
            });
        }
        undeliveredEventLogList.size();
    }

    /*
     * Returns the stored configuration for the resource or fetches it from server.
     */
    public static ResourceConfig getInstallationConfig(int installationRequestId, ResourceDetails resourceDetails) {
        PreferenceStore prefStore = PreferenceStore.getInstance(AppUtil.getContext());
        ResourceConfig resourceConfig = prefStore.getNewResourceConfig(resourceDetails.getResourceId());
        // A stored config counts as already fetched only once it has a key update. A stored config
        // without one is treated as not yet fetched, and the request below is made again.
        if (resourceConfig != null) {
            if (resourceConfig.getKeyUpdate() != null) {
                return resourceConfig; // Already fetched
            }
        }

        // The offline check comes after the cache check, so a complete stored config is still
        // returned without network. Offline callers get an unacknowledged config whose note is the
        // result code rather than an exception.
        if (!AppUtil.isNetworkConnected(AppUtil.getContext())) {
            // No internet. Returning failed delivery as a result without sending any request to server.
            resourceConfig = new ResourceConfig();
            resourceConfig.setAcknowledged(false);
            resourceConfig.setNote("RESULT_NO_INTERNET");
            return resourceConfig;
        }

        try {
            String result;
            DefaultApiTask serverRequests = new DefaultApiTask();
            // The config itself is not parsed from this string. Only failure codes are recognised,
            // and on success the config is read back from the store at the end.
            result = serverRequests.addNewResource(installationRequestId, resourceDetails);
            // Each known failure returns a fresh config with acknowledged set to false and the
            // exact result as its note, for example acknowledged false with note
            // RESULT_ACCESS_FORBIDDEN. Callers read the note to tell the cases apart.
            if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
                resourceConfig = new ResourceConfig();
                resourceConfig.setAcknowledged(false);
                resourceConfig.setNote(result);
                return resourceConfig;
            }
            if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {
                resourceConfig = new ResourceConfig();
                resourceConfig.setAcknowledged(false);
                resourceConfig.setNote(result);
                return resourceConfig;
            }
            // These checks use startsWith, so a result that begins with a code and carries extra
            // detail after it still matches. They are tested in the order written, and the first
            // match decides.
            if (result.startsWith("RESULT_ADD_NEW_RESOURCE_FAILED_ALREADY_INSTALLED")) {
                resourceConfig = new ResourceConfig();
                resourceConfig.setAcknowledged(false);
                resourceConfig.setNote(result);
                return resourceConfig;
            } else if (result.startsWith("RESULT_ADD_NEW_RESOURCE_FAILED_INTERNAL_SERVER_ERROR")) {
                resourceConfig = new ResourceConfig();
                resourceConfig.setAcknowledged(false);
                resourceConfig.setNote(result);
                return resourceConfig;
            } else if (result.startsWith("RESULT_ADD_NEW_RESOURCE_FAILED")) {
                resourceConfig = new ResourceConfig();
                resourceConfig.setAcknowledged(false);
                resourceConfig.setNote(result);
                return resourceConfig;
            } else if (result.startsWith("RESULT_ADD_NEW_RESOURCE_FAILED_SERIAL_NUMBER_ALREADY_EXISTS")) {
                resourceConfig = new ResourceConfig();
                resourceConfig.setAcknowledged(false);
                resourceConfig.setNote(result);
                return resourceConfig;
            }
        } catch (RuntimeException ex) {
            // A runtime failure of the request gives the failure config below.
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            // A null result also ends here: it passes the two equals checks and then throws
            // NullPointerException at the first startsWith.
            resourceConfig = new ResourceConfig();
            resourceConfig.setAcknowledged(false);
            resourceConfig.setNote("RESULT_ADD_NEW_RESOURCE_FAILED");
            return resourceConfig;
        }

        // Any other result is treated as success and the config is read back from the store. It
        // may still be null if nothing is stored under the resource id.
        PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
        resourceConfig = preferenceStore.getNewResourceConfig(resourceDetails.getResourceId());
        return resourceConfig;
    }

    /**
     * Sends resource update status to server and returns the result
     * message for logging or debugging.
     */
    public static String setResourceUpdateStatus(long updateId, String resultStatus) throws BleException {
        // Any result other than the two auth codes is returned unchanged, so success and other
        // failures both come back as plain text for the caller to inspect.
        String result;
        DefaultApiTask serverRequests;
        try {
            serverRequests = new DefaultApiTask();
            result = serverRequests.sendResourceUpdateResult(updateId, resultStatus);
            if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {
                throw new BleException("RESULT_ACCESS_FORBIDDEN").setResult(result);
            }
            if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
                throw new BleException("RESULT_AUTH_TOKEN_EXPIRED").setResult(result);
            }
            return result;
        } catch (Throwable throwable) {
            // Every Throwable, including the two BleExceptions thrown just above, is logged and
            // rethrown wrapped in a new BleException whose result is the caught throwable's
            // getMessage().
            AppUtil.logError("MainLogic", throwable.getMessage(), throwable);
            throw new BleException(throwable).setResult(throwable.getMessage());
        }
    }

    public static List<KeyEntry> getResourcesByLocation(String locationId) {
        // The location id is used as the key for the stored user resource tokens, and each token
        // then names an exception group.
        List<TokenInfo> locationResources = PreferenceStore.getInstance(AppUtil.getContext()).getUserResourceTokens(locationId);

        List<String> exceptionIds = new ArrayList<>();
        for (TokenInfo locationResource : locationResources) {
            // Each token's exception group id, turned into a string, serves as the exception id to
            // look up; 42 becomes "42".
            exceptionIds.addAll(PreferenceStore.getInstance(AppUtil.getContext()).getResourceExceptionIds(String.valueOf(locationResource.getExceptionGroupId())));
        }

        // Exception ids from all tokens are merged into one list before a single store lookup. An
        // empty token list passes an empty id list, and duplicate ids are passed through as they
        // are.
        return PreferenceStore.getInstance(AppUtil.getContext()).getResourceExceptions(exceptionIds);
    }

    /**
     * Get list of registered user resources.
     * @param refresh if true request is made to server. Otherwise cached value is returned.
     * @throws BleException if the server request fails or access is denied.
     */
    public static List<DbResource> getResources(boolean refresh) throws BleException {
        String status1;
        DefaultApiTask serverRequests;
        // With refresh false no request runs, and the method returns whatever the store already
        // holds.
        if (refresh) {
            try {
                serverRequests = new DefaultApiTask();
                status1 = serverRequests.fetchCurrentReservationsNow();
                AppUtil.logInfo("MainLogic", "Current Reservation list from server: " + status1);
                // Refresh order: reservations are fetched first and their result is only logged.
                // Access and accounts are then checked, and either may throw. Last comes the
                // access sync, and its result alone is tested for the two auth codes.
                checkUserAccess();
                checkUserAccounts();
                serverRequests = new DefaultApiTask();
                status1 = serverRequests.synchronizeAccessesNow();
                if ("RESULT_ACCESS_FORBIDDEN".equals(status1)) {
                    throw new BleException("RESULT_ACCESS_FORBIDDEN").setResult(status1);
                } else if ("RESULT_AUTH_TOKEN_EXPIRED".equals(status1)) {
                    throw new BleException("RESULT_AUTH_TOKEN_EXPIRED").setResult(status1);
                }
            } catch (Throwable throwable) {
                AppUtil.logError("MainLogic", throwable.getMessage(), throwable);
                throw new BleException(throwable).setResult(throwable.getMessage());
            }
        }
        // The returned list always comes from the store and never from a request result, so it
        // reflects the store after the requests above have run.
        PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
        return preferenceStore.getAllUserResources();
    }

    /**
     * Returns the localized error message for a state code.
     */
    public static String getErrorMessage(int state) {
        // Maps a numeric state code to a localized string, using the numbers as they stand. -15
        // and -4 share one case, and -13 and -5 resolve to the same string. 273 is the only
        // positive code. For example, getErrorMessage(-6) returns the errorKeyExpired text.
        switch (state) {
            case -1:
                return AppUtil.getContext().getString(AppStrings.errorSignNotEnabled);
            case -15:
            case -4:
                return AppUtil.getContext().getString(AppStrings.errorCertificateInvalid);
            case -10:
                return AppUtil.getContext().getString(AppStrings.errorEncryption);
            case -11:
                return AppUtil.getContext().getString(AppStrings.errorOther);
            case -12:
                return AppUtil.getContext().getString(AppStrings.errorNotEnoughMemory);
            case -2:
                return AppUtil.getContext().getString(AppStrings.errorCannotLoadKeyStore);
            case -3:
                return AppUtil.getContext().getString(AppStrings.errorDeviceOutdated);
            case -13:
                return AppUtil.getContext().getString(AppStrings.errorKeyInvalid);
            case -5:
                return AppUtil.getContext().getString(AppStrings.errorKeyInvalid);
            case -6:
                return AppUtil.getContext().getString(AppStrings.errorKeyExpired);
            case -7:
                return AppUtil.getContext().getString(AppStrings.errorKeyRecentlyUsed);
            case -8:
                return AppUtil.getContext().getString(AppStrings.errorKeyOverrideLimit);
            case -9:
                return AppUtil.getContext().getString(AppStrings.errorKeyWrongPassword);
            case 273:
                return AppUtil.getContext().getString(AppStrings.errorKeyMaintenance);
            // Any unlisted value, including 0 or 99, falls through to the general error text.
            default:
                return AppUtil.getContext().getString(AppStrings.errorGeneral);
        }
    }

    public static List<KeyBundle> getLocationResources(String location_id) {
        // Combines two lookups for one location, both taken from the location's tokens: schedule
        // ids and exception ids. The exceptions are resolved first because the schedule query
        // takes them as input.
        List<TokenInfo> locationResources = PreferenceStore.getInstance(AppUtil.getContext()).getUserResourceTokens(location_id);

        List<String> scheduleIds = new ArrayList<>();
        for (TokenInfo locationResource : locationResources) {
            // Each token's schedule id is gathered as a string. Exception ids are then gathered
            // the same way as in getLocationExceptions.
            scheduleIds.add(String.valueOf(locationResource.getScheduleId()));
        }

        List<String> exceptionIds = new ArrayList<>();
        for (TokenInfo locationResource : locationResources) {
            exceptionIds.addAll(PreferenceStore.getInstance(AppUtil.getContext()).getResourceExceptionIds(String.valueOf(locationResource.getExceptionGroupId())));
        }

        List<KeyEntry> exceptions = PreferenceStore.getInstance(AppUtil.getContext()).getResourceExceptions(exceptionIds);

        // The store receives the schedule ids together with the already resolved exceptions and
        // returns the KeyBundles; duplicate schedule ids are passed on as they are.
        return PreferenceStore.getInstance(AppUtil.getContext()).getResourceSchedules(scheduleIds, exceptions);
    }


    /**
     * Resets the timer for when auth token expires.
     */
    public static void scheduleAuthExpiry() {
        // The delay is computed once from the current token's exp claim, so this must run again
        // whenever the stored token changes. initialize, loginAndSync and authExpiryTask after a
        // successful refresh all call it.
        Date expiry = getAuthTokenExpiry();
        Date now = new Date();
        // Removing any pending task first keeps at most one expiry timer queued on the main
        // handler, however often this method is called.
        AppUtil.getMainHandler().removeCallbacks(authExpiryTask);
        if (expiry != null && now.before(expiry)) {
            AppUtil.logInfo("MainLogic", "Setting auth token expired callback to trigger at " + expiry);
            // The delay is the remaining time in milliseconds, so a token expiring 90000 ms from
            // now posts the task 90000 ms ahead. An expired or unreadable token leaves no timer,
            // and its expiry is then seen only when something calls isAuthTokenValid or
            // isSessionValid.
            AppUtil.getMainHandler().postDelayed(authExpiryTask, expiry.getTime() - now.getTime());
        }
    }


    /**
     * Checks user access with the backend server.
     * @throws BleException if the server request fails or access is denied.
     */
    public static void checkUserAccess() throws BleException {
        try {
            DefaultApiTask serverRequests = new DefaultApiTask();
            // Calls the user schedule endpoint. Only the two auth codes count as failure, and any
            // other result is accepted silently, without reading the store.
            String res = serverRequests.fetchCurrentUserSchedule();

            if ("RESULT_ACCESS_FORBIDDEN".equals(res)) {
                throw new BleException("RESULT_ACCESS_FORBIDDEN").setResult(res);
            }
            if ("RESULT_AUTH_TOKEN_EXPIRED".equals(res)) {
                throw new BleException("RESULT_AUTH_TOKEN_EXPIRED").setResult(res);
            }
        } catch (Throwable throwable) {
            // As in setResourceUpdateStatus, everything is wrapped, including the BleExceptions
            // thrown just above, into a new BleException whose result is the caught message.
            AppUtil.logError("MainLogic", throwable.getMessage(), throwable);
            throw new BleException(throwable).setResult(throwable.getMessage());
        }
    }

    public static void syncAll() throws BleException {
        try {
            String status1;
            // The order is access check, account check, access sync, then reservation fetch. The
            // access sync result is checked only after the reservation fetch has run.
            checkUserAccess();
            checkUserAccounts();
            DefaultApiTask serverRequests;
            serverRequests = new DefaultApiTask();
            status1 = serverRequests.synchronizeAccessesNow();
            serverRequests = new DefaultApiTask();
            serverRequests.fetchCurrentReservationsNow();
            if ("RESULT_ACCESS_FORBIDDEN".equals(status1)) {
                throw new BleException("RESULT_ACCESS_FORBIDDEN").setResult(status1);
            } else if ("RESULT_AUTH_TOKEN_EXPIRED".equals(status1)) {
                throw new BleException("RESULT_AUTH_TOKEN_EXPIRED").setResult(status1);
            }
        } catch (Throwable throwable) {
            AppUtil.logError("MainLogic", throwable.getMessage(), throwable);
            throw new BleException(throwable).setResult(throwable.getMessage());
        }
    }

    /**
     * Get list of synced items.
     * @param refresh if true, fetch data from backend. otherwise return cached list.
     * @throws BleException if the server request fails or access is denied.
     */
    public static List<ResourceFlags> getResourceTypes(boolean refresh) throws BleException {
        try {
            String res1;
            // With refresh true the request runs first and only the two auth codes abort. Any
            // other result, whether success or not, falls through to the stored list.
            if (refresh) {
                DefaultApiTask serverRequests = new DefaultApiTask();
                res1 = serverRequests.fetchResourceTypes();
                if ("RESULT_ACCESS_FORBIDDEN".equals(res1)) {
                    throw new BleException("RESULT_ACCESS_FORBIDDEN").setResult(res1);
                }
                if ("RESULT_AUTH_TOKEN_EXPIRED".equals(res1)) {
                    throw new BleException("RESULT_AUTH_TOKEN_EXPIRED").setResult(res1);
                }
            }
            PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
            return preferenceStore.getResourceTypes();

        } catch (RuntimeException ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            throw new BleException(ex).setResult(ex.getMessage());
        }
    }

    /**
     * Updates the stored status of a new resource configuration.
     */
    public static void setInstallationProgress(String ackResponse, int ackDestination, int ackType) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
        // Local update only, with no request. The three values are passed to the store as
        // received.
        preferenceStore.updateNewResourceConfigStatus(ackResponse, ackDestination, ackType);
    }

    /**
     * Returns the stored resource update configuration or fetches it from server.
     */
    public static ResourceConfig2 getResourceUpdateConfig(long ticketId, String resourceId) {
        PreferenceStore prefStore = PreferenceStore.getInstance(AppUtil.getContext());
        // Cached by ticket id. A stored entry counts as fetched only once its resource config is
        // set; otherwise the request below runs again.
        ResourceConfig2 fwUpdateConf = prefStore.getResourceUpdate(ticketId);
        if (fwUpdateConf != null) {
            if (fwUpdateConf.getResourceConfig() != null) {
                return fwUpdateConf; // Already fetched
            }
        }

        // Offline callers receive a disabled placeholder whose name is the result code rather than
        // an exception, and the cache check above still works offline.
        if (!AppUtil.isNetworkConnected(AppUtil.getContext())) {
            // No internet. Returning failed delivery as a result without sending any request to server.
            fwUpdateConf = new ResourceConfig2();
            fwUpdateConf.setEnabled(false);
            fwUpdateConf.setName("RESULT_NO_INTERNET");
            return fwUpdateConf;
        }
        try {
            String result;
            DefaultApiTask serverRequests = new DefaultApiTask();
            // Each known failure code returns a new disabled config named after the result. The
            // last three codes are matched with startsWith, so codes with trailing detail still
            // match.
            result = serverRequests.fetchResourceUpdateConfig(ticketId, resourceId);
            if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {
                fwUpdateConf = new ResourceConfig2();
                fwUpdateConf.setEnabled(false);
                fwUpdateConf.setName(result);
                return fwUpdateConf;
            }
            if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
                fwUpdateConf = new ResourceConfig2();
                fwUpdateConf.setEnabled(false);
                fwUpdateConf.setName(result);
                return fwUpdateConf;
            }
            if (result.startsWith("RESULT_TICKET_NOT_FOUND_WITH_ID")) {
                fwUpdateConf = new ResourceConfig2();
                fwUpdateConf.setEnabled(false);
                fwUpdateConf.setName(result);
                return fwUpdateConf;
            }
            if (result.startsWith("RESULT_RESOURCE_UPDATE_FAILED_INTERNAL_SERVER_ERROR")) {
                fwUpdateConf = new ResourceConfig2();
                fwUpdateConf.setEnabled(false);
                fwUpdateConf.setName(result);
                return fwUpdateConf;
            }
            if (result.startsWith("RESULT_GET_RESOURCE_UPDATE_CONFIGURATION_FAILED")) {
                fwUpdateConf = new ResourceConfig2();
                fwUpdateConf.setEnabled(false);
                fwUpdateConf.setName(result);
                return fwUpdateConf;
            }
        } catch (Throwable e) {
            // Any throwable, including a NullPointerException when a null result reaches
            // startsWith, becomes a disabled config named with the generic configuration-failure
            // code.
            AppUtil.logError("MainLogic", e.getMessage(), e);
            fwUpdateConf = new ResourceConfig2();
            fwUpdateConf.setEnabled(false);
            fwUpdateConf.setName("RESULT_GET_RESOURCE_UPDATE_CONFIGURATION_FAILED");
            return fwUpdateConf;
        }
        PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
        // Any other result is treated as success, and the config is read back from the store by
        // ticket id. It may still be null if nothing was stored.
        fwUpdateConf = preferenceStore.getResourceUpdate(ticketId);
        return fwUpdateConf;
    }

    /**
     * Updates the stored status of a resource update configuration.
     */
    public static void setResourceUpdateProgress(long ackResponse, int ackDestination, int ackType) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
        // Local status update of a resource update configuration; no server request is made.
        preferenceStore.updateResourceUpdateConfigStatus(ackResponse, ackDestination, ackType);
    }

    /**
     * Fetches resource update locations from server. Returns the server response or a result
     * code on failure.
     */
    public static String getResourceUpdateLocations() {
        // Success and failure both come back as strings: the server payload on success and a
        // result code otherwise. Callers must compare the return value against the codes before
        // using it as data.
        if (!AppUtil.isNetworkConnected(AppUtil.getContext())) {
            // No internet. Returning failed delivery as a result without sending any request to server.
            return "RESULT_NO_INTERNET";
        }
        String result;
        try {
            DefaultApiTask serverRequests;
            serverRequests = new DefaultApiTask();
            result = serverRequests.fetchResourceUpdateLocations();
            // These four exact strings make up the failure set, and anything else is returned as
            // if it were the location payload.
            if (result.equals("RESULT_GET_RESOURCE_UPDATE_LOCATION_FAILED") ||
                    result.equals("ERROR_GET_RESOURCE_UPDATE_LOCATION") ||
                    result.equals("RESULT_AUTH_TOKEN_EXPIRED") || result.equals("RESULT_ACCESS_FORBIDDEN")) {
                AppUtil.logInfo("MainLogic", "Result: " + result);
                throw new BleException("Getting list of resource update location failed").setResult(result);
            } else {
                return result;
            }
        } catch (BleException ex) {
            // The thrown exception carries the failing code, and that code becomes the return
            // value.
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            return ex.getResult();
        }
    }

    /**
     * Sends user details to server and returns the updated profile.
     * @throws BleException if the update fails
     */
    @SneakyThrows
    public static UserProfile updateUserProfile(UserProfile userinfo) {
        try {
            DefaultApiTask serverRequests = new DefaultApiTask();
            // The argument is sent to the server but is not what gets returned. On success the
            // profile is fetched again from the server, and that fresh copy replaces the argument.
            String result = serverRequests.editPersonalInfo(userinfo);
            if ("RESULT_EDIT_PERSONAL_INFO_SUCCESSFUL".equals(result)) {
                userinfo = getUserProfile(true);
            } else if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {
                throw new BleException("RESULT_ACCESS_FORBIDDEN").setResult(result);
            } else if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
                throw new BleException("RESULT_AUTH_TOKEN_EXPIRED").setResult(result);
            } else {
                throw new BleException("User profile update failed").setResult(result);
            }
        } catch (BleException ex) {
            // BleExceptions pass through unchanged, so the caller keeps the result code. Because
            // of @SneakyThrows, checked exceptions leave this method without a throws clause.
            throw ex;
        } catch (Exception ex) {
            throw new BleException(ex).setResult(ex.getMessage());
        }
        return userinfo;
    }

    /**
     * Get list of resource update requests.
     * @param update if true, fetch data from backend. otherwise return cached list.
     * @throws BleException if the server request fails or access is denied.
     */
    public static List<SystemInfo> getResourceUpdateRequests(boolean update, int locationId) throws BleException {
        String result;
        if (update) {
            try {
                // Get resource update requests from server
                DefaultApiTask serverRequests = new DefaultApiTask();
                // The location id narrows the server request only. The returned list comes from
                // the store either way and is not filtered by location here.
                result = serverRequests.fetchResourceUpdateList(locationId);
                if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {
                    throw new BleException("RESULT_ACCESS_FORBIDDEN").setResult(result);
                }
                if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
                    throw new BleException("RESULT_AUTH_TOKEN_EXPIRED").setResult(result);
                }
            } catch (Throwable throwable) {
                AppUtil.logError("MainLogic", throwable.getMessage(), throwable);
                throw new BleException(throwable).setResult(throwable.getMessage());
            }
        }
        PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
        return preferenceStore.getUpdateRequests();
    }

    /**
     * Get current user data.
     * @param fetch if true, fetch data from server even if stored data is available
     * @throws BleException if fetching fails
     */
    @SneakyThrows
    public static UserProfile getUserProfile(boolean fetch) {
        try {
            PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
            String result;
            // Read stored user data; fetch it from server when missing or requested
            UserProfile currentUserData = preferenceStore.getUserPersonalData();
            // A null first name is the marker for missing profile data. Either that or fetch true
            // triggers a server request, and only a successful result re-reads the store.
            if (currentUserData.getFirstName() == null || fetch) {
                DefaultApiTask serverRequests = new DefaultApiTask();
                result = serverRequests.fetchPersonalInfo();
                // Any result other than the success code throws, so a failed request never falls
                // back to the stored profile, even when one exists.
                if (!result.equals("RESULT_GET_PERSONAL_INFO_SUCCESSFUL")) {
                    AppUtil.logInfo("MainLogic", "Result: " + result);
                    throw new BleException("Getting user profile failed").setResult(result);
                } else {
                    currentUserData = preferenceStore.getUserPersonalData();
                }
            }
            // Returns a new object with twelve copied fields rather than the instance read from
            // the store. Any field not copied here keeps the default of a new UserProfile.
            UserProfile userProfile = new UserProfile();
            userProfile.setFirstName(currentUserData.getFirstName());
            userProfile.setLastName(currentUserData.getLastName());
            userProfile.setStreetAddress(currentUserData.getStreetAddress());
            userProfile.setZipcode(currentUserData.getZipcode());
            userProfile.setCity(currentUserData.getCity());
            userProfile.setCountry(currentUserData.getCountry());
            userProfile.setEmail(currentUserData.getEmail());
            userProfile.setPhoneNumber(currentUserData.getPhoneNumber());
            userProfile.setRole(currentUserData.getRole());
            userProfile.setRoleName(currentUserData.getRoleName());
            userProfile.setSupportEmail(currentUserData.getSupportEmail());
            userProfile.setSupportNumber(currentUserData.getSupportNumber());
            return userProfile;
        } catch (BleException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new BleException(ex).setResult(ex.getMessage());
        }
    }

    @SneakyThrows
    public static void checkUserAccounts() {
        try {
            DefaultApiTask serverRequests = new DefaultApiTask();
            // Used as a step inside syncAll and getResources. The store is not read here, so the
            // method only signals failure, by throwing.
            String result = serverRequests.fetchMyAccounts();
            // RESULT_ACCESS_FORBIDDEN is accepted alongside success and does not throw. Every
            // other result, including RESULT_AUTH_TOKEN_EXPIRED, raises a BleException carrying
            // that result.
            if (!(result.equals("RESULT_GET_USER_ACCOUNTS_SUCCESSFUL") || result.equals("RESULT_ACCESS_FORBIDDEN"))) {
                AppUtil.logInfo("MainLogic", "Result: " + result);
                throw new BleException("Getting user account failed").setResult(result);
            }
        } catch (BleException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new BleException(ex).setResult(ex.getMessage());
        }
    }


    /*
     * Event handler for getting a single token for requested device.
     */
    public static TokenInfo findToken(byte[] scanData) {
        // Tries four sources in a fixed order and returns the first token that has data: regular
        // tokens of a registered resource, the test token of a pending installation, the test
        // token of a pending resource update, then the stored factory token. Every store lookup
        // uses the Base64 text of scanData as its key. A null scanData skips straight to the
        // factory token.
        if (scanData != null) {
            if (PreferenceStore.getInstance(AppUtil.getContext()).hasUserResource(AppUtil.bytesToBase64(scanData))) {
                List<TokenInfo> tokens = PreferenceStore.getInstance(AppUtil.getContext()).getUserResourceTokens(AppUtil.bytesToBase64(scanData));
                // When several tokens are stored, AppUtil.selectBestEntry picks one, which is
                // tagged as a regular token. If that token has no data, the next source is tried.
                TokenInfo tokenInfo = AppUtil.selectBestEntry(AppUtil.bytesToBase64(scanData), tokens).setType(TokenInfo.TokenType.REGULAR_TOKEN);
                if (tokenInfo.hasData()) {
                    return tokenInfo;
                }
            }
        }
        // Reached when the resource is unknown or its chosen token is empty. Only a stored config
        // that has a resource id supplies a test token.
        if (scanData != null) {
            PreferenceStore prefStore = PreferenceStore.getInstance(AppUtil.getContext());
            ResourceConfig resourceConfig = prefStore.getNewResourceConfig(AppUtil.bytesToBase64(scanData));
            if (resourceConfig != null) {
                if (resourceConfig.getResourceId() != null) {
                    // Token might be valid, return it to caller
                    TokenInfo tokenInfo = new TokenInfo();
                    tokenInfo.setType(TokenInfo.TokenType.TEST_TOKEN);
                    tokenInfo.setData(resourceConfig.getTestToken());
                    if (tokenInfo.hasData()) {
                        return tokenInfo;
                    }
                }
            }
        }
        if (scanData != null) {
            PreferenceStore prefStore = PreferenceStore.getInstance(AppUtil.getContext());
            // Same lookup for pending resource updates, keyed the same way. Here emptiness is
            // judged by the length of the token data.
            ResourceConfig2 resource = prefStore.getResourceUpdateById(AppUtil.bytesToBase64(scanData));
            if (resource != null) {
                if (resource.getResourceId() != null) {
                    // Token might be valid, return it to caller
                    TokenInfo tokenInfo = new TokenInfo();
                    tokenInfo.setType(TokenInfo.TokenType.TEST_TOKEN);
                    tokenInfo.setData(resource.getTestToken());
                    if (tokenInfo.getData().length > 0) {
                        return tokenInfo;
                    }
                }
            }
        }

        // The factory token is kept as Base64 text under a fixed preference key and decoded with
        // AppUtil.base64ToBytes. This source is skipped when decoding yields null or empty data.
        String factoryToken = Preferences.getInstance().getString("factory.token");
        byte[] factoryTokenData = AppUtil.base64ToBytes(factoryToken);
        if (factoryTokenData != null) {
            // Falling back to the stored factory token
            TokenInfo tokenInfo = new TokenInfo();
            tokenInfo.setData(factoryTokenData);
            tokenInfo.setType(TokenInfo.TokenType.FACTORY_TOKEN);
            if (tokenInfo.hasData()) {
                return tokenInfo;
            }
        }
        // Null means no source produced a token, and callers must handle that case.
        return null;
    }

    /**
     * Determines if the server URL differs from the stored one.
     */
    public static boolean isLogoutRequired() {
        // Compares the environment URL saved by loginAndSync with the current base URL. A device
        // with no saved URL, such as one that never went through loginAndSync, is told to log out.
        String savedEnv = Preferences.getInstance().getString("oblenex.environment.url");
        String currentEnv = ServerUrls.getBaseUrl();
        if (savedEnv == null) {
            return true;
        }
        return !savedEnv.equals(currentEnv);
    }

    /**
     * Initial setup for SDK functions.
     * @param context: Caller context is saved for app utilities
     */
    public static void initialize(Context context) {
        // The context is stored first because later steps, registerConnectivityReceiver and the
        // store lookup inside scheduleAuthExpiry, read it back through AppUtil.getContext().
        AppUtil.setContext(context);
        CryptoFactory.init(context);

        // Each call registers a new receiver instance, so calling initialize twice registers two
        // receivers.
        registerConnectivityReceiver();

        scheduleAuthExpiry();

        try {
            AppUtil.logInfo("MainLogic", "Checking if key is available, and generate it if not...");
            // Key generation errors are only logged here, whereas in loginAndSync they abort the
            // login. The callback just logs that an attestation was produced.
            CryptoFactory.getInstance().generateKeys(attestation -> {
                onFirstAttestation(attestation);
            });
        } catch (CryptoException ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
        }
        // Set even when key generation failed above, so isInitialized reports that setup ran, not
        // that keys exist.
        initialized = true;
    }

    /**
     * Check if auth token is valid.
     * @return true if auth token is valid, false if not or has expired.
     */
    public static boolean isAuthTokenValid() {
        // Prefers the exp claim of the stored token. When no expiry can be read, for example for a
        // token without three dot-separated parts, it falls back to whether the store holds any
        // auth token data at all.
        Date expiry = getAuthTokenExpiry();
        if (expiry != null) {
            Date now = new Date();
            AppUtil.logInfo("MainLogic", "Auth token expiry check with token (expiry time: " + expiry + ")");
            return now.before(expiry);
        } else {
            AppUtil.logInfo("MainLogic", "Auth token expiry check with server state");
            return PreferenceStore.getInstance(AppUtil.getContext()).hasAuthTokenData();
        }
    }

    /**
     * @return whether the resource connection is retrying.
     */
    public static boolean isRetrying() {
        return retrying;
    }

    /**
     * Determines if the user is logged in.
     * @return true if logged in, otherwise false.
     */
    public static boolean isLoggedIn() {
        // Preferences acts as a cache in front of PreferenceStore: when the key is missing, the
        // store's login state is copied in as text, and later calls read only the preference.
        // handleLogin and handleOAuth2Login write "true", and clearDatabases writes "false".
        String logon = Preferences.getInstance().getString("login.status");
        if (logon == null) {
            logon = "" + PreferenceStore.getInstance(AppUtil.getContext()).getLoginState();
            Preferences.getInstance().putString("login.status", logon);
        }
        // Only the exact text true counts as logged in; any other stored text reads as logged out.
        return "true".equals(logon);
    }

    /**
     * Returns the flag of the latest access log entry for the user, or false if there is none.
     * */
    public static boolean hasPrimaryFlag(String userEmail) {
        // Finds the access log entry with the highest timestamp and returns its enabled flag. With
        // timestamps 5, 9 and 9 the first 9 is chosen, because only a strictly greater timestamp
        // replaces the current pick. A null or empty list gives false.
        List<ResourceStatus> resourceAccessLogs = getEventsForUser(userEmail);
        if (resourceAccessLogs != null) {
            if (resourceAccessLogs.size() > 0) {
                ResourceStatus select = resourceAccessLogs.iterator().next();
                for (ResourceStatus accessLog : resourceAccessLogs) {
                    if (select.getTimestamp() < accessLog.getTimestamp()) {
                        select = accessLog;
                    }
                }
                return select.isEnabled();
            }
        }
        return false;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isValidPassword(String newPassword) {
        // Requires a length of 8 to 16 characters inclusive plus at least one find for each
        // pattern. "abcdefgH" passes, "abcdefgh" fails on the first pattern, and a 17-character
        // password fails on length alone. A null password throws NullPointerException at length().
        Pattern upperCasePatten = Pattern.compile("[A-Z ]");
        Pattern lowerCasePatten = Pattern.compile("[a-z ]");
        boolean pass = false;
        if (newPassword.length() >= 8 &&  newPassword.length() <= 16) {
            pass = true;
            if (!upperCasePatten.matcher(newPassword).find()) {
                pass = false;
            }
            if (!lowerCasePatten.matcher(newPassword).find()) {
                pass = false;
            }
        }
        return pass;
    }

    private static void sendMaintenanceData() {
        // Runs four resend passes one after another on the calling thread. clearDatabases posts
        // this to the main handler, so there it runs later instead of inside the logout call.
        SendUndeliveredMaintenanceData data = new SendUndeliveredMaintenanceData();
        data.resendUndeliveredPinDeliveries();
        data.resendUndeliveredLogs();
        data.resendScheduledDeliveries();
        data.resendUndeliveredReports();
    }

    public static void performLogin(LoginOptions options) throws BleException {
        // Dispatches on the runtime type of options. Password options go to handleLogin, and
        // OAuth2 options go through loginWithPassword to handleOAuth2Login with their five values.
        if (options instanceof PasswordLoginOptions) {
            PasswordLoginOptions opt = (PasswordLoginOptions) options;
            handleLogin(opt.getUsername(), opt.getPassword());
        } else if (options instanceof OAuth2LoginOptions) {
            OAuth2LoginOptions opt = (OAuth2LoginOptions) options;
            loginWithPassword(opt.getAuthDomain(),
                    opt.getAuthToken(),
                    opt.getRefreshToken(),
                    opt.getGrantType(),
                    opt.getRedirectUri());
        }
        // Reached only when the login step did not throw; clearDatabases disables the alarm again.
        AlarmReceiver.enable(AppUtil.getContext());
    }

    public static void loginAndSync(String username, LoginOptions options) throws BleException {
        // Saved before anything else, so isLogoutRequired compares against this server even if a
        // later step fails.
        Preferences.getInstance().putString("oblenex.environment.url", ServerUrls.getBaseUrl());

        AppUtil.logInfo("MainLogic", "Checking if key is available, and generate it if not...");
        try {
            // Unlike in initialize, a key generation failure here aborts the whole sequence with a
            // BleException.
            CryptoFactory.getInstance().generateKeys(attestation -> {
                onRetryAttestation(attestation);
            });
        } catch (CryptoException ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            throw new BleException(ex).setResult(ex.getMessage());
        }

        AppUtil.logInfo("MainLogic", "Login...");
        performLogin(options);

        // Scheduled after login because the expiry is read from the token that the login has just
        // stored.
        scheduleAuthExpiry();

        AppUtil.logInfo("MainLogic", "Registering...");
        // registerDevice skips the request on its own when the crypto layer already reports keys.
        registerDevice();

        AppUtil.logInfo("MainLogic", "Getting user info...");
        getUserProfile(true);

        AppUtil.logInfo("MainLogic", "Syncing...");
        // syncAll throws at the first failing step, so a caller can end up logged in and
        // registered while the sync is incomplete.
        syncAll();
    }

    /**
     * Tries to refresh auth token with backend server.
     * @return true if refresh was successful, otherwise false which requires re-login to fix.
     */
    public static boolean refreshToken() {
        try {
            AppUtil.logInfo("MainLogic", "Attempting to refresh token with backend server...");
            // When offline, no request is attempted, and the answer depends only on how long ago
            // the token expired.
            if (!AppUtil.isNetworkConnected(AppUtil.getContext())) {
                return isTokenUsableOffline();
            } else {
                // Uses the oauth2 values stored at the last OAuth2 login. handleLogin stores none,
                // so without them refreshWithOAuth2 throws and this method returns false.
                refreshWithOAuth2();
                AppUtil.logInfo("MainLogic", "Token refreshed successfully");
                return true;
            }
        } catch (BleException ex) {
            // A refresh that reports RESULT_NO_INTERNET is treated like the offline branch. Any
            // other failure returns false, which callers such as ensureSession treat as needing a
            // new login.
            if ("RESULT_NO_INTERNET".equals(ex.getResult())) {
                return isTokenUsableOffline();
            }
            AppUtil.logInfo("MainLogic", "Token refreshed failed, reason " + ex.getMessage() + " (result: " + ex.getResult());
            return false;
        }
    }

    /**
     * Shared by first login and token refresh. The result string is first matched against four
     * failure codes; anything else is parsed as the JSON login response, so a successful result
     * must be JSON containing userId and role.
     */
    private static void handleOAuth2Login(boolean isRefreshLogin, String authDomain, String authToken, String refreshToken, String grantType, String redirectUri)
    throws BleException {
        try {
            DefaultApiTask serverRequests;
            String result;
            serverRequests = new DefaultApiTask();
            // A refresh runs the request on the calling thread and a first login through the task
            // handler; both take the same five credentials.
            if (isRefreshLogin) {
                result = serverRequests.oauth2LoginOnCallingThread(authDomain,authToken,refreshToken,grantType,redirectUri);
            } else {
                result = serverRequests.oauth2Login(authDomain,authToken,refreshToken,grantType,redirectUri);
            }

            // resultCode is only a local dispatch value, and -1 covers any result not listed,
            // which takes the JSON path. For example, RESULT_SERVER_COMMUNICATION_ERROR maps to 1
            // and throws "Server communication error". A null result makes the switch throw
            // NullPointerException, which the final catch wraps.
            int resultCode = -1;
            switch (result) {
                case "RESULT_NO_INTERNET":
                    resultCode = 3;
                    break;
                case "RESULT_SERVER_COMMUNICATION_ERROR":
                    resultCode = 1;
                    break;
                case "RESULT_OAUTH_LOGIN_FAILED_BECAUSE_USER_DOES_NOT_EXISTS":
                    resultCode = 2;
                    break;
                case "RESULT_OAUTH_LOGIN_FAILED":
                    resultCode = 0;
                    break;
            }
            if (resultCode == 0) {
                throw new BleException("Oauth2 Login failed, bad username or password").setResult(result);
            } else if (resultCode == 1) {
                throw new BleException("Server communication error").setResult(result);
            } else if (resultCode == 2) {
                throw new BleException("Oauth2 login failed, user does not exists").setResult(result);
            } else if (resultCode == 3) {
                throw new BleException("Oauth2 Login failed, no internet").setResult(result);
            } else {
                PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
                try {
                    // userId becomes the stored user email, and role is required too. If either is
                    // missing, a JSONException is thrown and turned into "Bad oauth2 login
                    // response format".
                    JSONObject json = new JSONObject(result);
                    String userEmail = json.getString("userId");
                    // optString with a null fallback gives null when the key is missing, and that
                    // selects the branch storing the incoming auth token instead.
                    String token = json.optString("token", null);
                    if (token != null) {// Prefer the token returned by server
                        preferenceStore.saveUserCredentials(userEmail, token);
                    } else {
                        preferenceStore.saveUserCredentials(userEmail, authToken);
                    }
                    preferenceStore.saveUserRole(json.getString("role"));
                    preferenceStore.setLoginState(true);
                    Preferences.getInstance().putString("login.status", true + "");
                    // All five oauth2 values are stored as passed in, and refreshWithOAuth2 reads
                    // them on the next refresh; a refresh writes the same values back.
                    Preferences.getInstance().putString("oauth2.authDomain", authDomain);
                    Preferences.getInstance().putString("oauth2.authToken", authToken);
                    Preferences.getInstance().putString("oauth2.refreshToken", refreshToken);
                    Preferences.getInstance().putString("oauth2.grantType", grantType);
                    Preferences.getInstance().putString("oauth2.redirectUri", redirectUri);
                } catch (JSONException e) {
                    AppUtil.logError("MainLogic", e.getMessage(), e);
                    throw new BleException("Bad oauth2 login response format").setResult(e.getMessage());
                }
            }
        } catch (BleException ex) {
            // BleExceptions built above pass through with their result intact, while any other
            // throwable is wrapped with its message as the result.
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            throw ex;
        } catch (Throwable t) {
            AppUtil.logError("MainLogic", t.getMessage(), t);
            throw new BleException(t).setResult(t.getMessage());
        }
    }

    /**
     * Server result codes map to local codes and then to exceptions.
     * RESULT_CHANGE_PASSWORD_SUCCESSFUL (6) and any unlisted result (-1) return normally without a
     * value.
     */
    public static void changePassword(String oldPassword, String newPassword) throws BleException {
        try {
            DefaultApiTask serverRequests;
            serverRequests = new DefaultApiTask();
            String result = serverRequests.changePassword(oldPassword, newPassword);

            int resultCode = -1;
            switch (result) {
                case "RESULT_NO_INTERNET":
                    resultCode = 3;
                    break;
                case "RESULT_CHANGE_PASSWORD_OLD_PASSWORD_DOES_NOT_MATCH":
                    resultCode = 1;
                    break;
                case "RESULT_CHANGE_PASSWORD_FAILED":
                    resultCode = 2;
                    break;
                case "RESULT_CHANGE_PASSWORD_MUST_CONTAIN_8_TO_16_CHARS_AND_1_UPER_CHAR_1_LOWER_CHAR":
                    resultCode = 0;
                    break;
                case "RESULT_CHANGE_PASSWORD_SUCCESSFUL":
                    resultCode = 6;
                    break;
                case "RESULT_AUTH_TOKEN_EXPIRED":
                    resultCode = 5;
                    break;
                case "RESULT_ACCESS_FORBIDDEN":
                    resultCode = 4;
                    break;
            }
            if (resultCode == 0) {
                throw new BleException("Password change failed, new password does not fulfill requirements").setResult(result);
            } else if (resultCode == 1) {
                throw new BleException("Password change failed, old password does not match").setResult(result);
            } else if (resultCode == 2) {
                throw new BleException("Password change failed").setResult(result);
            } else if (resultCode == 3) {
                throw new BleException("Password change failed, no internet").setResult(result);
            } else if (resultCode == 4) {
                throw new BleException("RESULT_ACCESS_FORBIDDEN").setResult(result);
            } else if (resultCode == 5) {
                throw new BleException("RESULT_AUTH_TOKEN_EXPIRED").setResult(result);
            }
        } catch (Throwable t) {
            // Every throwable is wrapped again here, including the BleExceptions thrown above, so
            // callers receive a BleException whose result is the caught throwable's getMessage().
            AppUtil.logError("MainLogic", t.getMessage(), t);
            throw new BleException(t).setResult(t.getMessage());
        }
    }

    /**
     * Password login: failure codes throw, and anything else must be JSON containing token and
     * role. Unlike the OAuth2 path, it stores no oauth2 values, so refreshToken has no credentials
     * to use afterwards.
     */
    private static void handleLogin(String username, String password) throws BleException {
        try {
            DefaultApiTask serverRequests;
            serverRequests = new DefaultApiTask();
            String result = serverRequests.login(username, password);

            // -1 covers every unlisted result, including success, and leads to JSON parsing below.
            int resultCode = -1;
            switch (result) {
                case "RESULT_NO_INTERNET":
                    resultCode = 2;
                    break;
                case "RESULT_SERVER_COMMUNICATION_ERROR":
                    resultCode = 1;
                    break;
                case "RESULT_LOGIN_FAILED":
                    resultCode = 0;
                    break;
            }
            if (resultCode == 0) {
                throw new BleException("Login failed, bad username or password").setResult(result);
            } else if (resultCode == 1) {
                throw new BleException("Server communication error").setResult(result);
            } else if (resultCode == 2) {
                throw new BleException("Login failed, no internet").setResult(result);
            } else {
                PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
                String userEmail = username.replaceAll("\\s", "").toLowerCase();
                try {
                    JSONObject json = new JSONObject(result);
                    preferenceStore.saveUserCredentials(userEmail, json.getString("token"));
                    preferenceStore.saveUserRole(json.getString("role"));
                    preferenceStore.setLoginState(true);
                    Preferences.getInstance().putString("login.status", true + "");
                } catch (JSONException e) {
                    AppUtil.logError("MainLogic", e.getMessage(), e);
                    throw new BleException("Bad login response format").setResult(e.getMessage());
                }
            }
        } catch (BleException ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            throw ex;
        } catch (Throwable t) {
            AppUtil.logError("MainLogic", t.getMessage(), t);
            throw new BleException(t).setResult(t.getMessage());
        }
    }

    /**
     * The local expiry check runs first; only an invalid token leads to ensureSession, which may
     * call the server and clears the credentials when the refresh fails.
     */
    public static boolean isSessionValid() {
        if (isAuthTokenValid()) {
            return true;
        }
        return ensureSession();
    }

    /**
     * Logs the user out: clears local data, stored oauth2 credentials and keys.
     */
    public static void clearDatabases() throws BleException {
        // The alarm enabled by performLogin is switched off before any local data is removed.
        AlarmReceiver.disable(AppUtil.getContext());

        // Send undelivered data
        AppUtil.getMainHandler().post(() -> sendMaintenanceData());

        // Tidy local cached data
        PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
        // The resend task posted above is only queued, not run here, so it may run after these
        // clears have happened.
        preferenceStore.clearResourceData();
        preferenceStore.clearAllData();

        // Written as the text false, which isLoggedIn then reads directly without consulting the
        // store.
        Preferences.getInstance().putString("login.status", false + "");

        // Clear old oauth2 creds
        Preferences.getInstance().putString("oauth2.authDomain", null);
        // With the stored auth token null, refreshWithOAuth2 throws "OAuth2 credentials not
        // available" until the next OAuth2 login.
        Preferences.getInstance().putString("oauth2.authToken", null);
        Preferences.getInstance().putString("oauth2.refreshToken", null);
        Preferences.getInstance().putString("oauth2.grantType", null);
        Preferences.getInstance().putString("oauth2.redirectUri", null);

        // Delete keys
        try {
            // A key deletion failure is raised only after all local data and preferences have been
            // cleared. registerDevice makes a new registration only when the crypto layer reports
            // no keys.
            Crypto crypto = CryptoFactory.getInstance();
            crypto.deleteKeys();
        } catch (CryptoException ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            throw new BleException(ex).setResult(ex.getMessage());
        }
    }

    /**
     * Grace period for offline use: an expired token is accepted for up to 48 hours, 48 * 3600 *
     * 1000 = 172800000 ms, which fits in an int. A token that has not expired yet gives a negative
     * gap and also passes, while a token with no readable expiry fails.
     */
    private static boolean isTokenUsableOffline() {
        Date expiry = getAuthTokenExpiry();
        Date now = new Date(System.currentTimeMillis());
        if (expiry != null && now.getTime() - expiry.getTime() < 48 * 3600 * 1000) {
            // Continuing with expired token for up to 48 hours (might be due to lack of internet)
            AppUtil.logInfo("MainLogic", "Network is not available -> token refresh not possible, treating token as valid for now!");
            return true;
        } else {
            // Not continuing with expired token
            AppUtil.logInfo("MainLogic", "Network is not available -> token has expired over two days ago, treating token as expired!");
            return false;
        }
    }

    /**
     * On failure, the stored token is cleared and the event is tracked. Login status and oauth2
     * values stay untouched, so isLoggedIn can still read true.
     */
    public static boolean ensureSession() {
        if (refreshToken()) {
            return true;
        } else {
            clearAuthState();
            Tracker.track("AUTH_TOKEN_EXPIRED");
            return false;
        }
    }

    /**
     * Returns the server result. A non-success result comes back as is through the exception's
     * result, and the preset failure code remains when an exception occurs before any result
     * arrives.
     */
    public static String continueReservation(byte[] resourceId) {
        String result = "RESULT_CONTINUE_RESOURCE_RESERVATION_FAILED";
        try {
            DefaultApiTask serverRequests = new DefaultApiTask();
            result = serverRequests.continueReservation(AppUtil.toBase64String(resourceId));
            if (!result.equals("RESULT_CONTINUE_RESOURCE_RESERVATION_SUCCESSFUL")) {
                AppUtil.logInfo("MainLogic", "Result: " + result);
                throw new BleException("Continue resource reservation failed").setResult(result);
            }
        } catch (BleException ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            result = ex.getResult();
        } catch (Exception ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Removes the local test installation record for the resource; no server call is made.
     */
    public static boolean finalizeInstallation(String resourceId) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
        return preferenceStore.deleteTestingInstallation(resourceId);
    }

    /**
     * Tries to refresh auth token using the stored oauth2 credentials.
     * @throws BleException if credentials are missing or the refresh fails.
     */
    private static void refreshWithOAuth2() throws BleException {
        // Reads the five values saved by handleOAuth2Login. Only the auth token is checked for
        // null, and the others are sent as stored, even if they are null.
        AppUtil.logInfo("MainLogic", "refreshWithOAuth2()");
        String authDomain = Preferences.getInstance().getString("oauth2.authDomain");
        String authToken = Preferences.getInstance().getString("oauth2.authToken");
        String refreshToken = Preferences.getInstance().getString("oauth2.refreshToken");
        String grantType = Preferences.getInstance().getString("oauth2.grantType");
        String redirectUri = Preferences.getInstance().getString("oauth2.redirectUri");
        if (authToken != null) {
            // The refresh request runs on the calling thread, so callers such as authExpiryTask on
            // the main handler wait until the server answers.
            handleOAuth2Login(true, authDomain, authToken, refreshToken, grantType, redirectUri);
        } else {
            throw new BleException("OAuth2 credentials not available");
        }
    }

    /**
     * Removes the stored resource update request with the given id.
     * Returns true if it was removed, otherwise false.
     */
    public static boolean finalizeResourceUpdate(long resourceConfigId) {
        // Local deletion only; the store's boolean is passed straight back.
        PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
        return preferenceStore.deleteResourceUpdateRequest(resourceConfigId);
    }


    /**
     * Registers this device with backend server by sending the certificate, attestation and
     * device details, and configures the key store with the server response.
     * @throws BleException if registration fails.
     */
    public static void registerDevice() throws BleException {
        // The device id sent to the server is the fixed string returned by getDeviceId.
        String imei = getDeviceId();
        Crypto crypto;
        String crt;
        String attest;
        try {
            crypto = CryptoFactory.getInstance();
            // Registration happens once per key set: when keys are present, the method returns
            // without any request.
            if (crypto.hasKeys()) {
                AppUtil.logInfo("MainLogic", "Device is already registered, not registering again");
                return;
            } else {
                Certificate certChain2 = crypto.getCertificate();
                String certChain1 = crypto.getAttestation();
                // A missing attestation is sent as an empty string rather than omitted.
                attest = certChain1 != null ? certChain1 : "";
                // The certificate is sent as its encoded bytes in Base64 with Android's DEFAULT
                // flags, which insert line breaks, while the response below is decoded with
                // NO_WRAP.
                crt = Base64.encodeToString(certChain2.getEncoded(), Base64.DEFAULT);
            }
        } catch (CryptoException | CertificateEncodingException ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            throw new BleException(ex).setResult(ex.getMessage());
        }
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        try {
            DefaultApiTask serverRequests = new DefaultApiTask();
            // Besides certificate and attestation, the request carries the device id,
            // manufacturer, model and SDK level from Build, plus two fixed strings.
            String response = serverRequests.registerDevice(crt, attest, imei, manufacturer, model, sdkVersion, "GOOGLE_PLATFORM", "n/a");
            // The server answer is treated as Base64 CA certificate data and handed to the crypto
            // layer. Invalid Base64 makes Base64.decode throw IllegalArgumentException, which the
            // last catch wraps.
            byte[] caCerts = Base64.decode(response, Base64.NO_WRAP);
            try {
                crypto.configure(caCerts);
            } catch (CryptoException ex) {
                throw new BleException(ex).setResult(ex.getMessage());
            }
        } catch (BleException ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            throw ex;
        } catch (Throwable throwable) {
            AppUtil.logError("MainLogic", throwable.getMessage(), throwable);
            throw new BleException(throwable).setResult(throwable.getMessage());
        }
    }

    /**
     * Used to register BroadcastReceiver to listen for connectivity change events so that
     * maintenance data can be synced once internet connection is available.
     */
    private static void registerConnectivityReceiver() {
        // CONNECTIVITY_ACTION broadcasts go to a new SendUndeliveredMaintenanceData instance, the
        // same class whose resend passes sendMaintenanceData runs.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        AppUtil.getContext().registerReceiver(new SendUndeliveredMaintenanceData(), intentFilter);
    }

    /**
     * Fetches location list for reservations. Returns the server response or a result code
     * on failure.
     */
    public static String getReservationLocations(int locationId) {
        // When offline, returns RESULT_NO_INTERNET without sending a request. Otherwise callers
        // get the location payload as text on success and a result code on failure.
        if (!AppUtil.isNetworkConnected(AppUtil.getContext())) {
            // No internet. Returning failed delivery as a result without sending any request to server.
            return "RESULT_NO_INTERNET";
        }
        String result;
        try {
            DefaultApiTask serverRequests;
            serverRequests = new DefaultApiTask();
            result = serverRequests.fetchReservationLocations(locationId);
            // The four listed strings are the failure codes, and any other text is returned as the
            // payload.
            if (result.equals("RESULT_GET_LOCATION_LIST_FOR_RESERVATION_FAILED") ||
                    result.equals("ERROR_GET_LOCATION_LIST_FOR_RESERVATION") ||
                    result.equals("RESULT_AUTH_TOKEN_EXPIRED") || result.equals("RESULT_ACCESS_FORBIDDEN")) {
                AppUtil.logInfo("MainLogic", "Result: " + result);
                throw new BleException("Getting list of reservation location failed").setResult(result);
            } else {
                return result;
            }
        } catch (BleException ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            return ex.getResult();
        } catch (Throwable t) {
            // Unexpected throwables are printed rather than logged through AppUtil, and reported
            // as RESULT_SERVER_COMMUNICATION_ERROR.
            t.printStackTrace();
            return "RESULT_SERVER_COMMUNICATION_ERROR";
        }
    }

    /**
     * Same pattern as continueReservation: the resource bytes are sent as Base64 text, and the
     * return value is the server result, or the preset failure code when an exception comes first.
     */
    public static String releaseReservation(byte[] resourceData) {
        String result = "RESULT_RELEASE_RESOURCE_RESERVATION_FAILED";
        try {
            DefaultApiTask serverRequests = new DefaultApiTask();
            result = serverRequests.releaseReservation(AppUtil.toBase64String(resourceData));
            if (!result.equals("RESULT_RELEASE_RESOURCE_RESERVATION_SUCCESSFUL")) {
                AppUtil.logInfo("MainLogic", "Result: " + result);
                throw new BleException("Release resource reservation failed").setResult(result);
            }
        } catch (BleException ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            result = ex.getResult();
        } catch (Exception ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Fetches reservation resources by category.
     * Returns null on failure.
     */
    public static JSONArray getReservationResourcesByCategory(int locationId, int accountId, int categoryId) {
        // Offline is raised as a BleException inside the try, so like every other failure it is
        // logged and ends in a null return. Callers cannot tell offline apart from a server error.
        try {
            if (!AppUtil.isNetworkConnected(AppUtil.getContext())) {
                // No internet. Returning failed delivery as a result without sending any request to server.
                throw new BleException("Getting list of reservation resource by category failed").setResult("RESULT_NO_INTERNET");
            }
            String result;
            DefaultApiTask serverRequests;
            serverRequests = new DefaultApiTask();
            result = serverRequests.fetchReservationResourcesByCategory(locationId, accountId, categoryId);
            if (result.equals("RESULT_GET_RESERVATION_RESOURCES_FAILED") ||
                    result.equals("ERROR_GET_RESERVATION_RESOURCES_LIST") ||
                    result.equals("RESULT_AUTH_TOKEN_EXPIRED") || result.equals("RESULT_ACCESS_FORBIDDEN")) {
                AppUtil.logInfo("MainLogic", "Result: " + result);
                throw new BleException("Getting list of reservation resource by category failed").setResult(result);
            } else {
                // A non-failure result must parse as a JSON array; a JSONException lands in the
                // Throwable catch and also gives null.
                return new JSONArray(result);
            }
        } catch (BleException ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches reservation resources by floor.
     * Returns null on failure.
     */
    public static JSONArray getReservationResourcesByFloor(int locationId, int accountId, int floorId) {
        // Same flow as the category variant, with floorId as the filter and null on every failure.
        try {
            if (!AppUtil.isNetworkConnected(AppUtil.getContext())) {
                // No internet. Returning failed delivery as a result without sending any request to server.
                throw new BleException("Getting list of reservation resource by floor failed").setResult("RESULT_NO_INTERNET");
            }
            String result;
            DefaultApiTask serverRequests;
            serverRequests = new DefaultApiTask();
            result = serverRequests.fetchReservationResourcesByFloor(locationId, accountId, floorId);
            if (result.equals("RESULT_GET_RESERVATION_RESOURCES_FAILED") ||
                    result.equals("ERROR_GET_RESERVATION_RESOURCES_LIST") ||
                    result.equals("RESULT_AUTH_TOKEN_EXPIRED") || result.equals("RESULT_ACCESS_FORBIDDEN")) {
                AppUtil.logInfo("MainLogic", "Result: " + result);
                throw new BleException("Getting list of reservation resource by floor failed").setResult(result);
            } else {
                return new JSONArray(result);
            }
        } catch (BleException ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Executes confirm reservation keeping/cancel functionality
     *
     * @param resourceId resource id
     * @param success    true when access to the resource was granted
     */
    public static String confirmReservation(byte[] resourceId, boolean success) {
        // The success flag is sent together with the Base64 text of the resource id; when offline,
        // no request is made.
        if (!AppUtil.isNetworkConnected(AppUtil.getContext())) {
            // No internet. Returning failed delivery as a result without sending any request to server.
            return "RESULT_NO_INTERNET";
        }
        String result = "RESULT_CONFIRM_RESOURCE_RESERVATION_FAILED";
        try {
            DefaultApiTask serverRequests = new DefaultApiTask();
            result = serverRequests.confirmReservation(AppUtil.toBase64String(resourceId), success);
            if (!result.equals("RESULT_CONFIRM_RESOURCE_RESERVATION_SUCCESSFUL")) {
                AppUtil.logInfo("MainLogic", "Result: " + result);
                throw new BleException("Confirm resource reservation failed").setResult(result);
            }
        } catch (BleException ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            result = ex.getResult();
        } catch (Exception ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Reads a stored account by id without a request; store failures become a BleException.
     */
    public static AccountInfo getRoomById(int roomId) throws BleException {
        try {
            PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
            return preferenceStore.getUserAccount(roomId);
        } catch (Exception ex) {
            throw new BleException(ex).setResult(ex.getMessage());
        }
    }

    /**
     * Request to reserve a resource
     *
     * @param resourceId resource id
     * @param reservationStart   reservation start date
     * @param reservationEnd     reservation end date
     */
    public static String reserveResource(byte[] resourceId, Date reservationStart, Date reservationEnd) {
        // Both dates are sent as epoch milliseconds from getTime(). A null date throws
        // NullPointerException before any request and ends as RESULT_SERVER_COMMUNICATION_ERROR.
        if (!AppUtil.isNetworkConnected(AppUtil.getContext())) {
            // No internet. Returning failed delivery as a result without sending any request to server.
            return "RESULT_NO_INTERNET";
        }
        try {
            DefaultApiTask serverRequests = new DefaultApiTask();
            String result = serverRequests.reserveResource(AppUtil.toBase64String(resourceId), reservationStart.getTime(), reservationEnd.getTime());
            if (result.equals("RESULT_RESOURCE_RESERVATION_FAILED") ||
                    result.equals("ERROR_RESOURCE_RESERVATION") ||
                    result.equals("RESULT_AUTH_TOKEN_EXPIRED") || result.equals("RESULT_ACCESS_FORBIDDEN")) {
                AppUtil.logInfo("MainLogic", "Result: " + result);
                throw new BleException("Resource reservation failed").setResult(result);
            } else {
                return result;
            }
        } catch (BleException ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            return ex.getResult();
        } catch (Throwable t) {
            t.printStackTrace();
            return "RESULT_SERVER_COMMUNICATION_ERROR";
        }

    }

    /**
     * Returns the stored rooms.
     *
     * @throws BleException if reading the stored data fails.
     */
    public static List<AccountInfo> getAllRooms() throws BleException {
        // Local read only; any store exception is wrapped with its message as the result.
        try {
            PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
            return preferenceStore.getUserAccounts();
        } catch (Exception ex) {
            throw new BleException(ex).setResult(ex.getMessage());
        }
    }

    /**
     * Returns application version name from manifest.
     */
    public static String getAppVersionName() {
        // Looks up the version name of this app's own package, and any failure gives "n/a".
        try {
            return AppUtil.getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            return "n/a";
        }
    }

    /**
     * Event handler that marks the resource's device info as delivered and sends it to server.
     */
    public static void handleDeliveredEvent(ResourceInfo notification) {
        // The resource id keys a stored ResourceQuery. When maintenance data is present it is
        // stored on that entry as a hex receipt, the entry is marked DELIVERED locally, and the
        // same object is then sent to the server.
        String deviceSerialNumber = notification.getResourceId();
        PreferenceStore prefStore = PreferenceStore.getInstance(AppUtil.getContext());
        ResourceQuery deviceInfoData = prefStore.getResourceBlackList(deviceSerialNumber);
        if (notification.getMaintenanceData() != null) {
            deviceInfoData.setReceipt(AppUtil.bytesToHex(notification.getMaintenanceData()));
        }
        prefStore.updateResourceBlackList(deviceInfoData, "DELIVERED");

        DefaultApiTask serverRequests = new DefaultApiTask();
        // The callback returns null and the server's answer is not used, so the local DELIVERED
        // status stays whatever the request reports.
        serverRequests.sendBlackListDelivered(deviceInfoData, new IdentityTransform() {
            @Override
            public String onValue(String value) {
                return null;
            }
        });
    }

    /**
     * Returns auth token expiry timestamp which is read from JWT claims in auth token string.
     * @return expiry timestamp or null if expiry time cannot be determined.
     */
    public static Date getAuthTokenExpiry() {
        // Reads the exp claim from the middle segment of a three-part dotted token. exp is in
        // seconds, so exp 100 gives new Date(100000). A missing or zero exp, a token of another
        // shape, or any parsing error returns null.
        try {
            PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
            String authToken = preferenceStore.getAuthTokenJson();
            if (authToken != null) {
                // The dot is escaped because split takes a regular expression, where an unescaped
                // dot would match every character.
                String[] segments = authToken.split("\\.");
                if (segments != null) {
                    if (segments.length == 3) {
                        String body = segments[1];
                        // Decoding is left to AppUtil.base64ToBytes, and the bytes become a String
                        // in the platform default charset before JSON parsing.
                        byte[] claims = AppUtil.base64ToBytes(body);
                        JSONObject json = new JSONObject(new String(claims));
                        long exp = json.optLong("exp", 0);
                        if (exp == 0) {
                            return null;
                        }
                        Date date = new Date(exp * 1000);
                        AppUtil.logInfo("MainLogic", "Auth token expiry time: " + date);
                        return date;
                    }
                }
            }
        } catch (Exception ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Returns application user agent string.
     */
    public static String getUserAgent() {
        // Built once from the app name and version name; later calls return the cached text even
        // if the version name now differs.
        if (appVersion == null) {
            appVersion = AppUtil.getAppName() + " App Version " + getAppVersionName() + "(Android SDK 2.7.5 (2022-08-27))";
        }
        return appVersion;
    }

    /**
     * Sends all stored maintenance entries for the event's resource in chunks, each posted on the
     * EventListener handler one second after the previous one.
     */
    public static void sendEventLogs(EventLog eventLog) {
        AppUtil.logInfo("MainLogic", "Event handler triggered. Sending event log to server...");
        PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
        List<EventLog> undeliveredEventLogList = preferenceStore.getMaintenanceData(eventLog.getResourceId());
        int i;
        // Chunk count: i is size / 100 in integer division, and the loop runs f from 0 to i, so a
        // list of 250 entries gives i = 2 and three passes.
        if (undeliveredEventLogList.size() / 100 > 0) {
            i = undeliveredEventLogList.size() / 100;
        } else {
            i = 0;
        }
        AppUtil.logInfo("MainLogic", "undeliveredEventLogList size is " + undeliveredEventLogList.size());
        for (int f = 0; f <= i; f++) {
            int fromIndex;
            // Ranges traced for 250 entries: f = 0 takes [0, 99), f = 1 takes [99, 199) and f = 2
            // takes [199, 250). For exactly 100 entries the two passes take [0, 99) and [99, 100).
            if (f > 0) {
                fromIndex = (f * 100) - 1;
            } else {
                fromIndex = 0;
            }
            List<EventLog> limit;
            if (undeliveredEventLogList.size() > (f * 100) + 99) {
                limit = undeliveredEventLogList.subList(fromIndex, (f * 100) + 99);
            } else {
                limit = undeliveredEventLogList.subList(fromIndex, undeliveredEventLogList.size());
            }
            // Empty ranges are not posted: an empty list makes one pass over [0, 0) and sends
            // nothing. The delay f * 1000 ms spaces chunks one second apart.
            if (limit.size() > 0) {
                int delay = f * 1000;
                AppUtil.getHandler("EventListener").postDelayed(() -> sendEventList(limit), delay);
            }
        }

    }

    /**
     * Fetches users resource reservation(s).
     * @param update if true, fetch data from backend. otherwise return cached list.
     * @throws BleException if the server request fails or access is denied.
     */
    public static List<DbResource> fetchReservationList(boolean update) throws BleException {
        // Only the reservation fetch runs here, without the access and account checks of
        // getResources.
        String status1;
        if (update) {
            try {
                DefaultApiTask serverRequests = new DefaultApiTask();
                status1 = serverRequests.fetchCurrentReservationsNow();
                AppUtil.logInfo("MainLogic", "Current Reservation list from server: " + status1);
                if ("RESULT_ACCESS_FORBIDDEN".equals(status1)) {
                    throw new BleException("RESULT_ACCESS_FORBIDDEN").setResult(status1);
                }
                if ("RESULT_AUTH_TOKEN_EXPIRED".equals(status1)) {
                    throw new BleException("RESULT_AUTH_TOKEN_EXPIRED").setResult(status1);
                }
            } catch (Throwable throwable) {
                AppUtil.logError("MainLogic", throwable.getMessage(), throwable);
                throw new BleException(throwable).setResult(throwable.getMessage());
            }
        }
        PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
        // The list comes from the store's reserved resources rather than from all user resources.
        return preferenceStore.getReservedResources();
    }

    /**
     * Saves new event data from the notification and schedules sending. The recent-entry check
     * runs before new entries are saved, so entries saved in this call never count as recent.
     */
    public static void processEventLogs(EventLog eventLog, String[] undeliveredEventLogList2, ResourceInfo notification) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
        List<EventLog> undeliveredEventLogList;
        undeliveredEventLogList = preferenceStore.getMaintenanceData(notification.getResourceId());
        // Data strings already stored for the resource are collected, so incoming data that
        // matches one of them is not saved again.
        List<String> undeliveredEventList = new ArrayList<>();
        for (EventLog undeliveredLog : undeliveredEventLogList) {
            undeliveredEventList.add(undeliveredLog.getData());
        }
        //recent log => do not send to server
        boolean recentLog = false;
        long timestamp2 = new Date().getTime();


            for (EventLog latestLog : undeliveredEventLogList) {
                if (latestLog.getDeliveryStatus().equals("SCHEDULED_TO_SEND_TO_SERVER")) {
                    long dif = timestamp2 - latestLog.getTimestamp();
                    // A scheduled entry counts as recent when its timestamp is non-zero and the
                    // difference is non-zero and below 20000 ms. With now 100000 and a timestamp
                    // of 85000, the difference 15000 marks it recent. One recent entry suppresses
                    // both delayed tasks below.
                    if (dif != 0 && latestLog.getTimestamp() != 0 && dif < 20000) {
                        // An event log was scheduled less than 20 seconds ago
                        AppUtil.logInfo("MainLogic", "Latest event log sent to server " + dif / 1000 + " seconds ago");
                        recentLog = true;
                    }
                }
            }

        if (undeliveredEventLogList2 != null) {
            for (String undeliveredEventData : undeliveredEventLogList2) {
                // Each new string is written through the same eventLog object by replacing its
                // data, with status SCHEDULED_TO_SEND_TO_SERVER and the current time.
                if (!undeliveredEventList.contains(undeliveredEventData)) {
                    eventLog.setData(undeliveredEventData);
                    preferenceStore.saveResourceMaintenanceData(eventLog, "SCHEDULED_TO_SEND_TO_SERVER", "NO_STATUS_CODE", new Date().getTime());
                }
            }
        }

        if (!recentLog) {
            AppUtil.logInfo("MainLogic", "Trigger event handler to send event log to server after 3 seconds");
            // After 3 seconds, retryEventSend calls sendEventLogs, which sends every stored entry
            // for the resource, not only those added here.
            AppUtil.getHandler("EventListener").postDelayed(() -> retryEventSend(eventLog), 3000);
            try {
                UserProfile userData = getUserProfile(false); // Read user data, fetched only when missing
                String role = userData.getRole();
                // Only admin users report reservation status, and only when the scan record yields
                // a status other than RESERVATION_STATUS_ASSIGNED. That report runs 4 seconds
                // later, one second after the event send. A null role throws NullPointerException,
                // which the catch rethrows.
                if (role.equals("ROLE_ADMIN") && notification.getScanRecord() != null
                        && AppUtil.parseReservationStatus(notification.getScanRecord()) != null
                        && !AppUtil.parseReservationStatus(notification.getScanRecord()).equals("RESERVATION_STATUS_ASSIGNED")) {
                    // Allow resource status for only admin user
                    AppUtil.getHandler("EventListener").postDelayed(() -> retryReservationStatus(notification), 4000);
                }
            } catch (Exception e) {
                // getUserProfile throws BleException without declaring it
                if (!(e instanceof BleException)) {
                    throw e;
                }
                AppUtil.logInfo("MainLogic", String.valueOf(e));
                e.printStackTrace();
            }
        }
    }

    // Manual refresh of reservation list
    public static List<ResourceMessage> getInstallationRequests(boolean fetch) throws BleException {
        // With fetch true the request runs and aborts on the two auth codes; the returned list
        // comes from the store in every case.
        try {
            String result;
            if (fetch) {
                DefaultApiTask serverRequests = new DefaultApiTask();
                result = serverRequests.fetchInstallationList();
                if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {
                    throw new BleException("RESULT_ACCESS_FORBIDDEN").setResult(result);
                }
                if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
                    throw new BleException("RESULT_AUTH_TOKEN_EXPIRED").setResult(result);
                }
            }
            PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
            return preferenceStore.getInstallationRequests();
        } catch (RuntimeException ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            throw new BleException(ex).setResult(ex.getMessage());
        }
    }

    /**
     * Returns the server result unless it is one of the two auth codes, which throw instead.
     */
    public static String setInstallationResult(int installationRequestId, String serialNumber, boolean success, String resultMessage) throws BleException {
        try {
            String result;
            DefaultApiTask serverRequests = new DefaultApiTask();
            result = serverRequests.sendInstallationResult(installationRequestId, serialNumber, success, resultMessage);
            if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {
                throw new BleException("RESULT_ACCESS_FORBIDDEN").setResult(result);
            }
            if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
                throw new BleException("RESULT_AUTH_TOKEN_EXPIRED").setResult(result);
            }
            return result;
        } catch (RuntimeException ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            throw new BleException(ex).setResult(ex.getMessage());
        }
    }

    /**
     * Fetches the list of NFC URLs from server.
     *
     * @throws BleException if fetching fails.
     */
    public static List<String[]> getNfcUrls() throws BleException {
        // The list passed to fetchNfcUrls is returned as is after a success result, so its entries
        // come from that call. Any other result throws with that result attached.
        List<String[]> nfcUrls = new LinkedList<>();
        DefaultApiTask serverRequests;
        serverRequests = new DefaultApiTask();
        String result = serverRequests.fetchNfcUrls(nfcUrls);
        switch (result) {
            case "RESULT_GET_NFC_URLS_SUCCESSFUL":
                break;
            default:
                throw new BleException("Fetching of NFC URLs failed").setResult(result);
        }
        return nfcUrls;
    }

    /**
     * @return application package name.
     */
    public static String getPackageName() {
        // Falls back to "n/a" if reading the package name throws.
        try {
            return AppUtil.getContext().getPackageName();
        } catch (Exception ex) {
            AppUtil.logError("MainLogic", ex.getMessage(), ex);
            return "n/a";
        }
    }

    /**
     * Marks the stored pin entry DELIVERED before the request is sent. The callback returns null,
     * and the server's answer is not used.
     */
    public static void acknowledgeEvent(String pinOptionId, String userMessage) {
        PreferenceStore prefStore = PreferenceStore.getInstance(AppUtil.getContext());
        ResourceAuth resourcePinData = prefStore.getResourcePinCode(pinOptionId);
        prefStore.updateResourcePinCode(resourcePinData, "DELIVERED");

        DefaultApiTask serverRequests = new DefaultApiTask();
        serverRequests.sendPinNotification(resourcePinData, userMessage, new IdentityTransform() {
            @Override
            public String onValue(String value) {
                return null;
            }
        });
    }

    /**
     * Local read of access logs by user email; hasPrimaryFlag builds on it.
     */
    public static List<ResourceStatus> getEventsForUser(String userEmail) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
        return preferenceStore.getResourceAccessLogs(userEmail);
    }

    /**
     * A plain static flag with no synchronisation; isRetrying returns the last value set here.
     */
    public static void setRetrying(boolean flag) {
        retrying = flag;
    }

    /**
     * Passes location id 0 as the default to getReservationLocations, including its offline and
     * failure result codes.
     */
    public static String getDefaultReservationLocations() {
        return getReservationLocations(0);
    }

    /**
     * Returns the request's result string directly, while the callback ignores its value.
     */
    public static String fetchSetTimeCommand(String resourceId) {
        DefaultApiTask serverRequests = new DefaultApiTask();
        String result = serverRequests.fetchSetTimeCommand(resourceId, new IdentityTransform() {
            @Override
            public String onValue(String value) {
                return null;
            }
        });
        return result;
    }


    /* ================================================================================
     *
     * Private helpers.
     *
     * ================================================================================
     * */

    private static void onFirstAttestation(String attestation) {
        // Both attestation callbacks only log, and the attestation string itself is not used here.
        AppUtil.logInfo("MainLogic", "Device attestation generated");
    }

    private static void onRetryAttestation(String attestation) {
        AppUtil.logInfo("MainLogic", "Device attestation generated");
    }

    /**
     * Clears the stored auth token. Server interaction is not performed.
     */
    public static void clearAuthState() {
        // Keeps the stored user email and writes a null token for it. Login status and oauth2
        // values are left untouched.
        PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
        String userEmail = preferenceStore.getUserEmail();
        preferenceStore.saveUserCredentials(userEmail, null);
    }

    /**
     * Sends one chunk of EventLog entries prepared by sendEventLogs; the callback discards the
     * result.
     */
    private static void sendEventList(List<EventLog> exceptionIds) {
        DefaultApiTask serverRequests = new DefaultApiTask();
        serverRequests.sendMaintenance(exceptionIds, new IdentityTransform() {
            @Override
            public String onValue(String value) {
                return null;
            }
        });
    }

    /**
     * Delayed task posted by processEventLogs. It reruns the full chunked send for the event's
     * resource.
     */
    private static void retryEventSend(EventLog eventLog) {
        sendEventLogs(eventLog);
    }

    /**
     * Delayed task posted by processEventLogs; it reads the id and scan record from the
     * notification when it runs.
     */
    private static void retryReservationStatus(ResourceInfo notification) {
        reportReservationStatus(notification.getResourceId(), notification.getScanRecord());
    }

    /**
     * Entry point for a first OAuth2 login from performLogin. The only difference from a refresh
     * is the false flag.
     */
    private static void loginWithPassword(String authDomain, String authToken, String refreshToken, String grantType, String redirectUri)
    throws BleException {
        handleOAuth2Login(false, authDomain, authToken, refreshToken, grantType, redirectUri);
    }

    /**
     * Returns a fixed string, which registerDevice sends as the device id.
     */
    @SuppressLint("MissingPermission")
    private static String getDeviceId() {
        return "imeiNumberNotNeeded";
    }

    /**
     * Sends a stored ResourceQuery without changing its local status, unlike handleDeliveredEvent,
     * which marks it DELIVERED first.
     */
    public static void sendDeliveredEvent(ResourceQuery deviceInfoData) {
        DefaultApiTask serverRequests = new DefaultApiTask();
        serverRequests.sendBlackListDelivered(deviceInfoData, new IdentityTransform() {
            @Override
            public String onValue(String value) {
                return null;
            }
        });
    }

    /**
     * Sends resource details as device info; the callback discards the answer.
     */
    public static void sendNotificationResponse(ResourceDetails resourceDetails) {
        DefaultApiTask serverRequests = new DefaultApiTask();
        serverRequests.sendDeviceInfo(resourceDetails, new IdentityTransform() {
            @Override
            public String onValue(String value) {
                return null;
            }
        });
    }

    /**
     * Like acknowledgeEvent, but the caller supplies the pin entry and the stored entry is neither
     * read nor updated.
     */
    public static void sendReceipt(ResourceAuth resourcePinData, String userMessage) {
        DefaultApiTask serverRequests = new DefaultApiTask();
        serverRequests.sendPinNotification(resourcePinData, userMessage, new IdentityTransform() {
            @Override
            public String onValue(String value) {
                return null;
            }
        });
    }

}
