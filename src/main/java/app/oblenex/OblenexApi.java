/*
 * Gives an Android app a single entry point to log in, list resources, open BLE or NFC sessions
 * and run installation and resource-update tasks. Public methods check the initialized and
 * connected flags and post the work to a named service handler. The handler rechecks those flags,
 * holds mOperationLock for server calls and reports results on the main looper. mConnection tracks
 * the one BLE session with its timeout and retries, and a static cache maps resource IDs to shared
 * ScanResult2 objects. Installation and update tasks swap in their own exchange listener and
 * restore the default when they finish. getInstance with a license must come first, then connect.
 */
package app.oblenex;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.api.ServerUrls;

import app.ble.util.AppUtil;
import app.ble.util.EventBus;
import app.ble.util.Preferences;

import app.database.AccountInfo;
import app.database.ResourceStatus;
import app.database.ResourceMessage;
import app.database.DbResource;
import app.database.ResourceFlags;
import app.database.ResourceConfig;
import app.database.PreferenceStore;
import app.database.ResourceDetails;
import app.database.ResourceConfig2;
import app.database.TokenInfo;

import app.logic.BleException;
import app.logic.MainLogic;

import app.registry.ComponentRegistry;

import app.resource.ApduCallback;
import app.resource.BasicListener;
import app.resource.ResourceEventHandler;

import ble.BleResourceService;

import ble.resource.BleResourceInfo;
import ble.resource.ResourceBundle;
import ble.resource.ResourceInfo;
import ble.resource.ResourceInfoImpl;

import fi.oblenex.service.server.communication.AlarmReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

/**
 * The private constructor is reached only through getInstance, which keeps the one instance in the
 * static oblenexApi field. The static helpers near the end take that instance as an explicit
 * argument, so nested and anonymous classes can reach private members.
 */
public final class OblenexApi {
    private static final String TAG = "OblenexService";

    /**
     * Stays null until the first getInstance(context, license) finishes constructing. If the
     * constructor throws, it remains null and the next call tries again, so the no-argument
     * getInstance can return null.
     */
    private static OblenexApi oblenexApi;
    /**
     * Set by the constructor from the context passed to getInstance, before any initialization
     * step runs, because PreferenceStore lookups and MainLogic.initialize read it.
     */
    private static Context appContext;
    /**
     * Keys are resource ID strings. A cached ScanResult2 is returned again for every later lookup
     * of the same ID, so callers share one object whose info is updated in place. The cache is
     * cleared whenever a list is fetched from the server, and statuses are set to 0 when Bluetooth
     * is off or a background scan starts.
     */
    private static HashMap<String, ScanResult2> resourceCache = new HashMap<>();
    /**
     * Filled on the first getInstance. errorName looks codes up here, so before that every code
     * prints as unknown.
     */
    private static HashMap<Integer, String> errorMessages = new HashMap<>();
    /**
     * Null until registerBackgroundScanCallback first creates it. After that it is only cleared,
     * never set back to null, and its presence makes startBackgroundScanInternal reject a direct
     * callback. Access to its contents synchronizes on the map object.
     */
    private static Map<BackgroundScanCallback, BackgroundScanRegistration> backgroundScanCallbacks = null;
    /**
     * Defaults to 4. initializeLicense may replace it from the "retry.count.threshold" preference
     * without a range check, while setConfiguration accepts only 0 to 4. Other classes read it
     * through getRetryCountThreshold.
     */
    private int retryCountThreshold = 4;
    private int bleRetryLimit = 2;
    private String mLicense = null;

    /**
     * Set true only by initialize and never cleared, so a second initialization attempt fails with
     * 14 (ERROR_ALREADY_INITIALIZED).
     */
    private boolean mInitialized = false;
    /**
     * True after a successful login in connectInternal, or when MainLogic reports a logged-in user
     * during initialize. disconnectInternal clears it in its finally block, even when clearing the
     * databases fails.
     */
    private boolean mConnected = false;

    /**
     * A cached view of whether background scanning runs. isBackgroundScanActive drops it to false
     * when the BLE service has stopped scanning on its own.
     */
    private boolean backgroundScanActive = false;
    /**
     * Either 0 or 1, checked in startBackgroundScanInternal before it is stored.
     */
    private int backgroundScanMode = 1;
    /**
     * Reset to defaultNfcCallback by setupCallbacks and by disconnectInternal, so an app callback
     * set earlier does not outlive a logout.
     */
    private NfcResourceCallback nfcCallback = null;
    private BackgroundScanCallback mBackgroundScanCallback = null;

    /**
     * Only tryLock is used, so server-backed operations never wait: a second one fails at once
     * with 26 (ERROR_ANOTHER_OPERATION_ONGOING). Because the lock is reentrant, initialize, which
     * holds it, can call disconnectInternal, whose tryLock then succeeds on the same thread.
     */
    private ReentrantLock mOperationLock = new ReentrantLock();
    /**
     * Together with mIsConnecting, this keeps scheduleNotifier from posting the notifier task more
     * than once. mIsConnecting is set inside the task and can be changed from outside only through
     * setConnecting.
     */
    private Runnable mPendingConnectTask = null;
    private boolean mIsConnecting = false;
    /**
     * Starts as an already expired placeholder, so every isExpired check in this class has a
     * non-null connection. connectToResourceInternal and scanForResourcesInternal replace it with
     * a fresh session.
     */
    private ResourceConnection mConnection = new ResourceConnection();
    /**
     * At most one installation and one resource update may be registered at a time. The task
     * listeners' finish methods and the finalize methods set these back to null.
     */
    private Connection mInstallTask = null;
    private ReservationRequest mResourceUpdateTask = null;
    /**
     * Written by scanForResourcesInternal. Mode 1 means only addresses of resources in the local
     * list were scanned; any other value means a scan of all devices.
     */
    private int mScanMode = 0;
    private PreferenceStore mStore = null;
    /**
     * Kept after the task finishes, so the cancel methods can ask whether the current listener is
     * already finished before doing anything.
     */
    private InstallationListener mInstallHandler = null;
    private ResourceUpdateListener mResourceUpdateHandler = null;

    /**
     * The default exchange listener. It is registered by setupCallbacks and registered again
     * whenever a task listener finishes; task listeners also forward connection and status events
     * to it.
     */
    private ApduCallback.ExchangeCallback mListener = new ResourceListener(this);
    /**
     * Used until the app sets its own NFC callback. Each method only logs the resource ID in
     * Base64 and the outcome.
     */
    private NfcResourceCallback defaultNfcCallback = new NfcResourceCallback() {
        @Override
        public void onAccessGranted(ScanResult2 resource) {
            AppUtil.logInfo(TAG, "Using default NFC resource callback, access granted for "
                    + AppUtil.bytesToBase64(resource.getIdBytes()));
        }

        @Override
        public void onAccessDenied(ScanResult2 resource, int errorCode) {
            AppUtil.logInfo(TAG, "Using default NFC resource callback, access denied for "
                    + AppUtil.bytesToBase64(resource.getIdBytes())
                    + ", reason: " + errorCode);
        }

        @Override
        public void onAccessError(ScanResult2 resource, int errorCode) {
            AppUtil.logInfo(TAG, "Using default NFC resource callback, access error for "
                    + AppUtil.bytesToBase64(resource.getIdBytes())
                    + ", error: " + errorNameForward(errorCode));
        }
    };

    Runnable pendingTask = null;

    /**
     * The default reaction to an expired auth token is to log the user out through
     * runTokenRenewal. setAuthTokenListener falls back to this listener when given null.
     */
    private final AuthTokenListener authTokenListener = new AuthTokenListener() {
        @Override
        public void onAuthenticationTokenExpired(OblenexApi oblenexApi) {
            runTokenRenewal(oblenexApi);
        }
    };

    /**
     * A CodedException from the license, permission or initialization checks propagates out of
     * getInstance, so no instance is stored.
     */
    private OblenexApi(Context context, String license) throws CodedException {
        appContext = context;
        initializeLicense(license);
    }

    /**
     * Posts, at most once, a task that reads a class name stored under the "Notifier" preference,
     * creates that class by reflection and calls onNotify with this instance. The early return
     * stops repeated calls from stacking tasks while one is pending or running.
     */
    private synchronized void scheduleNotifier(final Context ctxt) {
        if (mIsConnecting || mPendingConnectTask != null) {
            return;
        }
        mPendingConnectTask = new Runnable() {
            @Override
            public void run() {
                // Re-checks mIsConnecting under the task's own monitor before setting it, so the
                // notifier body runs at most once even if the same task is run more than once.
                synchronized (mPendingConnectTask) {
                    if (mIsConnecting) {
                        return;
                    }
                    mIsConnecting = true;

                    try {
                        String notifierClassName = Preferences.getInstance().get("Notifier");
                        if (notifierClassName != null) {
                            AppUtil.logInfo(TAG, "Creating class: " + notifierClassName);
                            // newInstance needs a public no-argument constructor, which
                            // setNotifierClass checks when the name is stored. A missing class, a
                            // failed cast or an exception from onNotify is logged and swallowed.
                            Notifier notifier = (Notifier) Class.forName(notifierClassName).newInstance();
                            notifier.onNotify(ctxt, OblenexApi.this);
                        }
                    } catch(Exception e) {
                        AppUtil.logError(TAG, e.getMessage(), e);
                    }

                }
            }
        };

        // Posting to the main looper makes onNotify run on the UI thread. When getInstance is
        // called on the main thread, the task runs only after the current message completes, by
        // which time initialize has finished.
        getMainLooperHandler().post(mPendingConnectTask);
    }

    /**
     * Runs on the service handler and repeats the checks of processResourceUpdateTask, because
     * state can change between posting and running. The same request may be submitted again unless
     * it is in state 2; a different request while one is registered is refused. The request is
     * stored before its listener is registered, so the listener's finish clears it.
     */
    private void processResourceUpdateInternal(ReservationRequest request) throws CodedException {
        AppUtil.logInfo(TAG, "processOblenexResourceUpdateTaskInternal()");

        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(15);
        }

        // An unexpired mConnection means a BLE session or scan is still live, so the update is
        // refused with 16 (ERROR_BLE_ALREADY_ACTIVE).
        if (!ResourceConnection.isExpired(mConnection)) {
            throw new CodedException("Cannot start installation while connection to a resource is active")
                    .setCode(16);
        }

        ReservationRequest current = mResourceUpdateTask;
        if (current == request) {
            if (current.getState() == 2) {
                throw new CodedException("Resource update is ongoing").setCode(52);
            }

        }
        else if (current != null) {
            throw new CodedException("Another resource update process is active").setCode(32);
        }
        mResourceUpdateTask = request;
        registerListener(mResourceUpdateHandler = new ResourceUpdateListener(this, request, mListener));

        // A request that carries a resource connects over BLE by its address. Without one, nothing
        // is started here, and the registered listener handles the resource when it is presented
        // over NFC.
        ScanResult2 resource = request.getResource();
        if (resource != null) {
            AppUtil.logInfo(TAG, "Doing resource update over BLE, connecting to resource...");
            BleResourceService.connect(resource.getAddress());
        } else {
            AppUtil.logInfo(TAG, "Doing resource update over NFC, waiting for resource...");
        }

    }

    /**
     * Finalizes through MainLogic using the installation's resource ID encoded as Base64.
     * mInstallTask is cleared before the result is checked, so a new installation can begin
     * whether or not finalizing succeeded. The task ends in state 7 on success and state 6 on
     * failure, and no error code is set on the thrown exception.
     */
    private void finalizeInstallInternal(Connection task) throws CodedException {
        AppUtil.logInfo(TAG, "finalizeOblenexInstallTaskInternal()");

        boolean finalized = MainLogic.finalizeInstallation(AppUtil.toBase64String(task.getInstallationInfo().getResourceId()));
        mInstallTask = null;

        if (!finalized) {
            task.setState(6);
            throw new CodedException("Failed to finalize resource installation");
        }
        task.setState(7);
    }

    /**
     * Sets status 0 on every cached resource, so statuses from an earlier scan are not carried
     * into the next one. Callers use it when Bluetooth is off and right after a background scan
     * starts.
     */
    private static void resetResourceStates() {
        for (ScanResult2 resource : resourceCache.values()) {
            resource.setStatus(0);
        }
    }

    /**
     * Same pattern as finalizeInstallInternal, keyed by the owner's ticket ID: the update slot is
     * freed first, then the request is set to state 7 or 6.
     */
    private void finalizeResourceUpdateInternal(ReservationRequest request) throws CodedException {
        AppUtil.logInfo(TAG, "finalizeOblenexResourceUpdateTaskInternal()");
        boolean finalized = MainLogic.finalizeResourceUpdate(request.getOwner().getTicketId());
        mResourceUpdateTask = null;
        if (!finalized) {
            request.setState(6);
            throw new CodedException("Failed to finalize resource update");
        }
        request.setState(7);
    }

    /**
     * Running inline when already on the main looper keeps the caller's order of effects. From any
     * other thread the runnable is posted, and this method returns before it runs.
     */
    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getMainLooperHandler().post(runnable);
        }
    }

    /**
     * Every lock-taking operation has this shape: state checks, tryLock, work, then unlock in
     * finally. tryLock sits before the try, so a failed attempt never reaches the finally and
     * never unlocks a lock it does not hold. A BleException maps through errorCodeForResult with
     * 11 as the default; anything else becomes 1.
     */
    private List<ResourceMessage> getInstallationListInternal(boolean fromServer) throws CodedException {
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(4);
        }
        if (!mOperationLock.tryLock()) {
            throw new CodedException("Another operation already ongoing").setCode(26);
        }
        try {
            if (fromServer) {
                AppUtil.logInfo(TAG, "Getting installation request list from server...");
            } else {
                AppUtil.logInfo(TAG, "Getting installation list...");
            }
            List<ResourceMessage> list = MainLogic.getInstallationRequests(fromServer);
            if (fromServer) {
                // Clearing after a server fetch forces later lookups to build new ScanResult2
                // objects from fresh rows. Objects handed out earlier are no longer updated by
                // lookups.
                resourceCache.clear();
            }
            AppUtil.logInfo(TAG, "Got installation resource list!");
            return list;
        } catch (BleException e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw new CodedException(e).setCode(errorCodeForResult(e.getResult(), 11));
        } catch (Throwable e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw new CodedException(e).setCode(1);
        } finally {
            mOperationLock.unlock();
        }
    }

    /**
     * Passing the row on means a cache miss builds the object without another database query. On a
     * cache hit, the cached object receives this newer row.
     */
    private static ScanResult2 resourceFromDb(DbResource dbResource) throws BleException {
        if (dbResource == null) {
            return null;
        }
        ScanResult2 resource = resourceById(dbResource.getResourceIdBase64(), dbResource);
        if (resource != null) {
            resource.setDbResource(dbResource);
        }
        return resource;
    }

    /**
     * Looks up by resource ID when present, otherwise by the serial text through the serial-to-ID
     * mapping in PreferenceStore, then merges the given info into the found object. Returns null
     * if neither key resolves to a known resource.
     */
    private static ScanResult2 resourceFromInfo(ResourceInfo info) throws BleException {
        ScanResult2 resource = null;
        if (info == null) {
            return null;
        }
        String resourceId = info.getResourceId();
        String serialNumber = info.getResourceIdText();
        if (resourceId != null) {
            resource = resourceById(resourceId);
        } else if (serialNumber != null) {
            resource = resourceBySerial(serialNumber);
        }
        if (resource != null) {
            resource.updateInfo(info);
        }
        return resource;
    }

    /**
     * Wraps the listener in a new BasicListener, registers the wrapper and hands it to the BLE
     * service. Task listeners call this again with mListener from their finish method, which gives
     * events back to the default listener.
     */
    private void registerListener(ApduCallback.ExchangeCallback listener) {
        BasicListener wrapper = new BasicListener(listener);
        ComponentRegistry.getInstance().register(wrapper);
        BleResourceService.setListener(wrapper);
    }

    /**
     * Maps the serial to an ID through PreferenceStore and reuses resourceById, so the result
     * comes from the same cache.
     */
    private static ScanResult2 resourceBySerial(String serialNumber) throws BleException {
        if (serialNumber == null) {
            return null;
        }
        return resourceById(PreferenceStore.getInstance(appContext).getResourceIdBySerial(serialNumber));
    }

    /**
     * Called once from initializeLicense, before initialize. The alarm receiver is enabled only
     * while MainLogic reports a logged-in user. scheduleNotifier runs last, after the listeners
     * are registered.
     */
    private void setupCallbacks() {
        AppUtil.logInfo(TAG, "Setting up OblenexService callbacks...");
        mStore = PreferenceStore.getInstance(AppUtil.getContext());
        nfcCallback = defaultNfcCallback;
        registerListener(mListener);
        setAuthTokenListener(authTokenListener);
        if (MainLogic.isLoggedIn()) {
            AlarmReceiver.enable(AppUtil.getContext());
        } else {
            AlarmReceiver.disable(AppUtil.getContext());
        }
        scheduleNotifier(appContext);
    }

    /**
     * Checks the cache first. On a miss, the supplied row is used, or MainLogic is asked for one,
     * and the new object is cached. An ID with no row returns null and is not cached, so it is
     * looked up again next time. Example: two calls for the same unknown ID both query MainLogic
     * and both return null.
     */
    private static ScanResult2 resourceById(String resourceId, DbResource dbResource) throws BleException {
        if (resourceId == null) {
            return null;
        }
        ScanResult2 resource = resourceCache.get(resourceId);
        if (resource == null) {
            if (dbResource == null) {
                dbResource = MainLogic.getResource(resourceId);
            }
            if (dbResource == null) {
                return null;
            }
            resource = new ScanResult2(dbResource);
            resourceCache.put(resourceId, resource);
        }
        return resource;
    }

    /**
     * Synchronized on BleResourceService.class, the same monitor stopBackgroundScanInternal uses,
     * so a start and a stop cannot interleave.
     */
    private void startBackgroundScanInternal(BackgroundScanCallback callback, int scanMode) throws CodedException {
        synchronized (BleResourceService.class) {
            // With Bluetooth off, the flag is cleared first, so the checkBluetooth failure that
            // follows leaves the state showing no scan.
            if (!AppUtil.isBluetoothEnabled()) {
                backgroundScanActive = false;
                resetResourceStates();
            }
            checkBluetooth();
            if (!mInitialized) {
                throw new CodedException("Not initialized").setCode(13);
            }
            if (!mConnected) {
                throw new CodedException("Not connected").setCode(15);
            }
            if (isBackgroundScanActive()) {
                throw new CodedException("Background scan already active").setCode(-7);
            }
            // Exactly one source of callbacks is allowed: either a direct callback or the map
            // built by registerBackgroundScanCallback. Example: registerBackgroundScanCallback
            // creates the map and calls startBackgroundScan(null), which passes both checks; a
            // later direct call with a callback fails the second check.
            if (callback == null && backgroundScanCallbacks == null) {
                throw new CodedException("BackgroundScanCallback cannot be null").setCode(18);
            }
            if (callback != null && backgroundScanCallbacks != null) {
                throw new CodedException("Development error: startBackgroundScan method cannot be used after registerBackgroundScanCallback has been used");
            }
            // Any mode other than 0 or 1 fails with 30 (ERROR_UNKNOWN_BACKGROUND_SCAN_MODE) before
            // the scan starts, so nothing is stored.
            if (scanMode != 0 && scanMode != 1) {
                throw new CodedException("Unknown background scan mode").setCode(30);
            }
            AppUtil.logInfo(TAG, "Starting background scan...");
            mBackgroundScanCallback = callback;
            backgroundScanActive = true;
            backgroundScanMode = scanMode;
            BleResourceService.startBackgroundScan();
            // Statuses are cleared after starting, so cached resources begin the new scan with
            // status 0.
            resetResourceStates();
        }
    }

    /**
     * Swallows the lookup's BleException and returns null, for callers that cannot propagate it.
     */
    private static ScanResult2 resourceFromInfoSafe(ResourceInfo info) {
        try {
            return resourceFromInfo(info);
        } catch (BleException e) {
            AppUtil.logError(TAG, "Ignored exception: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Stopping notifies every registered background callback with 56
     * (ERROR_BACKGROUND_SCAN_STOPPED) on the main looper, then empties the map. Callers must
     * therefore register again after any stop, including one caused by logout.
     */
    private void stopBackgroundScanInternal(boolean immediate) throws CodedException {
        synchronized (BleResourceService.class) {
            if (!AppUtil.isBluetoothEnabled()) {
                backgroundScanActive = false;
                resetResourceStates();
            }
            checkBluetooth();
            if (!mInitialized) {
                throw new CodedException("Not initialized").setCode(13);
            }
            if (!mConnected) {
                throw new CodedException("Not connected").setCode(15);
            }
            if (!isBackgroundScanActive()) {
                throw new CodedException("Background scan not active").setCode(24);
            }
            AppUtil.logInfo(TAG, "Stopping background scan...");
            backgroundScanActive = false;
            BleResourceService.stopBackgroundScan(immediate);
            // The map is read once into a local. Iteration and clearing synchronize on the map
            // itself, the same monitor that register and unregister use.
            Map<BackgroundScanCallback, BackgroundScanRegistration> callbacks = backgroundScanCallbacks;
            if (callbacks != null && callbacks.size() > 0) {
                synchronized (backgroundScanCallbacks) {
                    for (BackgroundScanRegistration registration : backgroundScanCallbacks.values()) {
                        if (BackgroundScanRegistration.getCallback(registration) != null) {
                            // Each notification is posted rather than called directly, so app code
                            // runs on the main thread and outside both monitors held here.
                            getMainLooperHandler().post(() -> notifyBackgroundScanStopped(registration));
                        }
                    }
                    backgroundScanCallbacks.clear();
                }
            }
        }
    }

    /**
     * Same lock pattern as getInstallationListInternal. Resources come from MainLogic, the cache
     * is cleared on a server fetch, and the result is an unmodifiable view of a new list.
     */
    private List<ScanResult2> getResourceListInternal(boolean fromServer) throws CodedException {
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(4);
        }
        if (!mOperationLock.tryLock()) {
            throw new CodedException("Another operation already ongoing").setCode(26);
        }
        try {
            if (fromServer) {
                AppUtil.logInfo(TAG, "Getting resource list from server...");
            } else {
                AppUtil.logInfo(TAG, "Getting resource list...");
            }
            List<DbResource> dbResources = MainLogic.getResources(fromServer);
            // The cache is cleared before converting, so the conversion below fills it with
            // objects built from the rows just fetched.
            if (fromServer) {
                resourceCache.clear();
            }
            List<ScanResult2> list = Collections.unmodifiableList(toResourceList(dbResources));
            AppUtil.logInfo(TAG, "Got resource list!");
            return list;
        } catch (BleException e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw new CodedException(e).setCode(errorCodeForResult(e.getResult(), 11));
        } catch (Throwable e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw new CodedException(e).setCode(1);
        } finally {
            mOperationLock.unlock();
        }
    }

    /**
     * Same lock pattern. A server fetch of resource types also clears the resource cache.
     */
    private List<ResourceFlags> getResourceTypeListInternal(boolean fromServer) throws CodedException {
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(4);
        }
        if (!mOperationLock.tryLock()) {
            throw new CodedException("Another operation already ongoing").setCode(26);
        }
        try {
            if (fromServer) {
                AppUtil.logInfo(TAG, "Getting resource type list from server...");
            } else {
                AppUtil.logInfo(TAG, "Getting resource type list...");
            }
            List<ResourceFlags> list = MainLogic.getResourceTypes(fromServer);
            if (fromServer) {
                resourceCache.clear();
            }
            AppUtil.logInfo(TAG, "Got resource type list!");
            return list;
        } catch (BleException e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw new CodedException(e).setCode(errorCodeForResult(e.getResult(), 11));
        } catch (Throwable e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw new CodedException(e).setCode(1);
        } finally {
            mOperationLock.unlock();
        }
    }

    /**
     * The wrapper's delegate is sent to MainLogic, and the returned delegate is stored back into
     * the same wrapper, so the caller's object is changed and returned. A BleException defaults to
     * 10 (ERROR_CHANGE_USER_PROFILE_FAILED).
     */
    private ResourceWrapper2 updateUserProfileInternal(ResourceWrapper2 profile) throws CodedException {
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(4);
        }
        if (!mOperationLock.tryLock()) {
            throw new CodedException("Another operation already ongoing").setCode(26);
        }
        try {
            if (false) {
                throw (BleException) null;
            }
            AppUtil.logInfo(TAG, "Updating user profile...");
            profile.withDelegate(MainLogic.updateUserProfile(profile.getDelegate()));
            AppUtil.logInfo(TAG, "User profile updated!");
            return profile;
        } catch (BleException e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw new CodedException(e).setCode(errorCodeForResult(e.getResult(), 10));
        } catch (Throwable e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw new CodedException(e).setCode(1);
        } finally {
            mOperationLock.unlock();
        }
    }

    /**
     * Wraps the profile from MainLogic in a new ResourceWrapper2. A BleException defaults to 9
     * (ERROR_GET_USER_PROFILE_FAILED).
     */
    private ResourceWrapper2 getUserProfileInternal(boolean fromServer) throws CodedException {
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(4);
        }
        if (!mOperationLock.tryLock()) {
            throw new CodedException("Another operation already ongoing").setCode(26);
        }
        try {
            if (false) {
                throw (BleException) null;
            }
            AppUtil.logInfo(TAG, "Getting user profile...");
            ResourceWrapper2 profile = new ResourceWrapper2(MainLogic.getUserProfile(fromServer));
            AppUtil.logInfo(TAG, "Got user profile!");
            return profile;
        } catch (BleException e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw new CodedException(e).setCode(errorCodeForResult(e.getResult(), 9));
        } catch (Throwable e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw new CodedException(e).setCode(1);
        } finally {
            mOperationLock.unlock();
        }
    }

    /**
     * Formats a known code as its name followed by the code in parentheses, and an unknown one
     * with a fixed prefix. Example: 26 gives "ERROR_ANOTHER_OPERATION_ONGOING(26)", and 999 gives
     * "Unknown error code: 999".
     */
    private static final String errorName(int errorCode) {
        String name = errorMessages.get(errorCode);
        if (name == null) {
            return "Unknown error code: " + errorCode;
        }
        return name + "(" + errorCode + ")";
    }

    /**
     * The context and license matter only on the call that creates the instance. Later calls
     * return the existing instance and ignore both.
     */
    public static final OblenexApi getInstance(Context context, String license) throws CodedException {
        if (oblenexApi == null) {
            // Error names are loaded before construction, so failures during construction can
            // already be named in logs.
            initErrorMessages();
            // AppUtil needs the application context before the constructor runs, because
            // setupCallbacks reads it through AppUtil.getContext().
            AppUtil.setContext(context.getApplicationContext());
            oblenexApi = new OblenexApi(context, license);
        }
        return oblenexApi;
    }

    /**
     * With retry false, a new ResourceConnection is created, which starts its own timeout, and an
     * unexpired previous session is refused with 16. With retry true, the current mConnection is
     * reused, keeping its callback, retry count and keepConnected flag. The expiry check is
     * skipped in that case because the session being retried is still live. Either way, the BLE
     * connect starts by the resource's address.
     */
    private void connectToResourceInternal(ScanResult2 resource, BleResourceCallback callback, boolean keepConnected,
            boolean retry) throws CodedException {
        if (!AppUtil.isBluetoothEnabled()) {
            resetResourceStates();
        }
        checkBluetooth();
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(15);
        }
        if (resource == null) {
            throw new CodedException("OblenexResource cannot be null").setCode(28);
        }
        if (callback == null) {
            throw new CodedException("BLEResourceCallback cannot be null").setCode(18);
        }
        if (!retry && !ResourceConnection.isExpired(mConnection)) {
            throw new CodedException("Cannot start BLE connection while previous is still active").setCode(16);
        }
        // Refuses with 26 while any server-backed operation holds mOperationLock. The lock is only
        // inspected, not taken, so the BLE session does not block later server calls.
        checkNoOperationOngoing();
        AppUtil.logInfo(TAG, "Connecting to resource...");
        if (!retry) {
            // setScanning returns the new connection, which becomes mConnection before
            // keepConnected is applied to it.
            ResourceConnection.setKeepConnected(
                    mConnection = ResourceConnection.setScanning(new ResourceConnection(resource, callback), false),
                    keepConnected);
        } else {
            // Clears the retrying flag on the connection and in MainLogic before reconnecting.
            ResourceConnection.setRetrying(mConnection, false);
        }
        BleResourceService.connect(resource.getAddress());
    }

    /**
     * A non-null license is persisted under "oblenex.license", so later launches can pass null and
     * reuse it; with none given or stored, construction fails. The permission and device-lock
     * checks come before setupCallbacks, so a failure there leaves no listeners registered.
     */
    private void initializeLicense(String license) throws CodedException {
        if (mInitialized) {
            throw new CodedException("Already initialized").setCode(14);
        }
        if (license == null) {
            license = Preferences.getInstance().get("oblenex.license");
        } else {
            Preferences.getInstance().set("oblenex.license", license);
        }
        if (license == null) {
            throw new CodedException("License cannot be null");
        }
        AppUtil.logInfo(TAG, "==============================================");
        AppUtil.logInfo(TAG, "Initializing OblenexService instance...");
        AppUtil.logInfo(TAG, "Acme SDK version: " + getVersion());
        // Missing Play Services only produces a warning; initialization continues.
        if (!AppUtil.isGooglePlayServicesAvailable()) {
            AppUtil.logInfo(TAG, "WARNING: Google Play Services is not available!");
        }
        if (!AppUtil.hasNfcPermission()) {
            throw new CodedException("Application does not have NFC permission").setCode(20);
        }
        // From API level 31, the Bluetooth scan and connect runtime permissions are required.
        // Below that level, the fine location permission is checked instead.
        if (Build.VERSION.SDK_INT >= 31) {
            if (!AppUtil.hasBluetoothScanPermission()) {
                throw new CodedException("Application does not have BLUETOOTH_SCAN permission").setCode(59);
            }
            if (!AppUtil.hasBluetoothConnectPermission()) {
                throw new CodedException("Application does not have BLUETOOTH_CONNECT permission").setCode(60);
            }
        } else if (!AppUtil.hasFineLocationPermission()) {
            throw new CodedException("Application does not have ACCESS_FINE_LOCATION permission").setCode(19);
        }
        // Fails with 25 (ERROR_SECURE_DEVICE_LOCK_NOT_ENABLED) when the device has no secure lock
        // screen.
        if (!AppUtil.isSecureLockEnabled()) {
            throw new CodedException("Device does not have secure device lock enabled (PIN, passhrase, etc.)").setCode(25);
        }
        // Informational only: when AppUtil can read the logcat buffer size and its value is under
        // 4096, a hint to enlarge the buffer is logged.
        String bufferSize = AppUtil.getLogBufferSizeText();
        if (bufferSize != null) {
            if (AppUtil.getLogBufferSize() < 4096) {
                AppUtil.logInfo(TAG, "NOTE: Logcat ring buffer size is " + bufferSize + ", recommended size is 4Mb.");
                AppUtil.logInfo(TAG,
                        "      To increase ring buffer size, open 'Settings' app, and go to 'Developer options'.");
                AppUtil.logInfo(TAG, "      Them select 'Logger buffer size' to be either 4Mb or 16Mb.");
            } else {
                AppUtil.logInfo(TAG, "Logcat ring buffer is " + bufferSize + ".");
            }
        }
        // Stores the license; the log line prints a mask instead of its value.
        setLicense(license);
        AppUtil.logInfo(TAG, "Server URL: " + ServerUrls.getBaseUrl());
        AppUtil.logInfo(TAG, "OAUTH2 URL: " + ServerUrls.buildOauthUrl("/login").toString());
        setupCallbacks();
        AppUtil.onInitialized();
        try {
            // Any parse failure, including a missing preference, keeps the previous value. No 0 to
            // 4 range check is applied here.
            retryCountThreshold = Integer.parseInt(Preferences.getInstance().get("retry.count.threshold"));
        } catch (Exception e) {
            // Missing or invalid value keeps the default threshold
        }
        // Reached only after every check above has passed. A failure inside initialize still
        // leaves the listeners registered by setupCallbacks in place.
        initialize();
    }

    /**
     * Holds mOperationLock for the whole sequence. A BleException becomes 12
     * (ERROR_INITIALIZATION_FAILED) with a fixed message, a CodedException from disconnectInternal
     * is rethrown unchanged, and any other failure becomes 1.
     */
    private void initialize() throws CodedException {
        if (mInitialized) {
            throw new CodedException("Already initialized").setCode(14);
        }
        if (!mOperationLock.tryLock()) {
            throw new CodedException("Another operation already ongoing").setCode(26);
        }
        try {
            if (false) {
                throw (BleException) null;
            }
            AppUtil.logInfo(TAG, "Initializing...");
            MainLogic.initialize(appContext);
            // Set right after MainLogic.initialize, so the disconnectInternal call below passes
            // its own initialized check.
            mInitialized = true;
            AppUtil.logInfo(TAG, "Initialized!");
            // mConnected takes MainLogic's login state whether or not a logout is required. Only
            // when both hold does disconnectInternal clear the data and set mConnected back to
            // false; its tryLock succeeds because this thread already holds the reentrant lock.
            if ((mConnected = MainLogic.isLoggedIn()) && MainLogic.isLogoutRequired()) {
                disconnectInternal();
            }
            if (mConnected) {
                AppUtil.logInfo(TAG, "Connected!");
            }
            // A scan that was already running is restarted once MainLogic is initialized.
            if (BleResourceService.isScanning()) {
                BleResourceService.restartScan();
            }
        } catch (BleException e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw new CodedException("Initialization failed").setCode(12);
        } catch (CodedException e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw e;
        } catch (Throwable e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw new CodedException(e).setCode(1);
        } finally {
            mOperationLock.unlock();
        }
    }

    /**
     * Same lock pattern. A BleException defaults to 8 (ERROR_CHANGE_PASSWORD_FAILED).
     */
    private void changePasswordInternal(String oldPassword, String newPassword) throws CodedException {
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(4);
        }
        if (!mOperationLock.tryLock()) {
            throw new CodedException("Another operation already ongoing").setCode(26);
        }
        try {
            AppUtil.logInfo(TAG, "Changing password...");
            MainLogic.changePassword(oldPassword, newPassword);
            AppUtil.logInfo(TAG, "Password changed!");
        } catch (BleException e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw new CodedException(e).setCode(errorCodeForResult(e.getResult(), 8));
        } catch (Throwable e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw new CodedException(e).setCode(1);
        } finally {
            mOperationLock.unlock();
        }
    }

    /**
     * Checks in a fixed order, each with its own code: hardware 22, enabled -2, then scan 59 and
     * connect 60 permissions on API 31 and up. Below API 31 it checks fine location 19 and the
     * location service 50, which BLE scanning needs on those levels.
     */
    private void checkBluetooth() throws CodedException {
        if (!AppUtil.isBluetoothAvailable()) {
            throw new CodedException("Bluetooth not supported by the device").setCode(22);
        }
        if (!AppUtil.isBluetoothEnabled()) {
            throw new CodedException("Bluetooth not enabled").setCode(-2);
        }
        if (Build.VERSION.SDK_INT >= 31) {
            if (!AppUtil.hasBluetoothScanPermission()) {
                throw new CodedException("Application does not have BLUETOOTH_SCAN permission").setCode(59);
            }
            if (!AppUtil.hasBluetoothConnectPermission()) {
                throw new CodedException("Application does not have BLUETOOTH_CONNECT permission").setCode(60);
            }
        } else {
            if (!AppUtil.hasFineLocationPermission()) {
                throw new CodedException("Application does not have ACCESS_FINE_LOCATION permission").setCode(19);
            }
            if (!AppUtil.isLocationEnabled()) {
                throw new CodedException("Device does not have Location service enabled").setCode(50);
            }
        }
    }

    /**
     * Used by BLE paths that do not take the lock. isLocked is true whichever thread holds the
     * lock, including the caller, so a scan or connect started from inside a locked operation is
     * refused too.
     */
    private void checkNoOperationOngoing() throws CodedException {
        if (mOperationLock.isLocked()) {
            throw new CodedException("Another operation already ongoing").setCode(26);
        }
    }

    /**
     * Handles only BLE infos with a live session. A session opened with keepConnected is closed
     * here, which marks it expired and removes its timeout. Only callbacks implementing
     * MaintenanceResourceCallback are told; NFC infos and plain callbacks return without a
     * notification.
     */
    private void notifyMaintenanceComplete(final ResourceInfo info) {
        MaintenanceResourceCallback maintenanceCallback;
        if (info.isBle()) {
            if (ResourceConnection.isExpired(mConnection)) {
                return;
            }
            if (ResourceConnection.isKeepConnected(mConnection)) {
                ResourceConnection.close(mConnection);
            }
            if (ResourceConnection.getCallback(mConnection) instanceof MaintenanceResourceCallback) {
                maintenanceCallback = (MaintenanceResourceCallback) ResourceConnection.getCallback(mConnection);
            } else {
                maintenanceCallback = null;
            }
        } else {
            maintenanceCallback = null;
        }
        if (maintenanceCallback == null) {
            return;
        }
        final MaintenanceResourceCallback callback = maintenanceCallback;
        // The resource lookup and the app callback both run on the main looper. A lookup failure
        // or an exception thrown by the app is logged and dropped.
        getMainLooperHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtil.logInfo(TAG, "onMaintenanceComplete()");
                    ScanResult2 resource = resourceFromInfoForward(info);
                    callback.onMaintenanceComplete(resource);
                } catch (BleException e) {
                    AppUtil.logError(TAG, e.getMessage(), e);
                } catch (Throwable e) {
                    AppUtil.logError(TAG, "Exception from calling app: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Acts only when a listener exists and is not finished. The task is read before finish,
     * because finish sets mInstallTask to null; the app then gets 37
     * (ERROR_INSTALLATION_TASK_CANCELLED). connectToResource and scanForResources call this first,
     * so starting either one cancels a pending installation.
     */
    private void cancelInstallTask() {
        InstallationListener handler = mInstallHandler;
        if (handler != null && !InstallationListener.isFinished(handler)) {
            AppUtil.logInfo(TAG, "Installation task was active, cancelling it...");
            Connection task = mInstallTask;
            task.setState(3);
            InstallationListener.finish(mInstallHandler);
            runOnMainThread(() -> notifyInstallCancelled(task));
        }
    }

    private void setLicense(String license) {
        mLicense = license;
        AppUtil.logInfo(TAG, "License: ****");
        AppUtil.logInfo(TAG, "WARNING: License is not checked!");
    }

    /**
     * Returns false when the info or its token is missing; otherwise returns whether the token
     * type is REGULAR_TOKEN.
     */
    private static boolean hasRegularToken(ResourceInfo info) {
        if (info == null) {
            return false;
        }
        TokenInfo tokenInfo = info.getToken();
        if (tokenInfo == null) {
            return false;
        }
        return tokenInfo.getType() == TokenInfo.TokenType.REGULAR_TOKEN;
    }

    /**
     * Fails with 23 (ERROR_NFC_NOT_AVAILABLE) when the device has no NFC.
     */
    private void checkNfc() throws CodedException {
        if (!AppUtil.isNfcAvailable()) {
            throw new CodedException("NFC not supported by the device").setCode(23);
        }
    }

    /**
     * An exception from the app is logged and dropped, so it does not escape into the code that
     * scheduled this call.
     */
    private static void notifyInstallCancelled(Connection task) {
        try {
            task.getErrorListener().onError(task, 37);
        } catch (Throwable e) {
            AppUtil.logError(TAG, "Received exception from SDK user, ignored: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Mirrors cancelInstallTask for updates: state 3, finish, then 53
     * (ERROR_RESOURCE_UPDATE_TASK_CANCELLED), with the request captured before finish clears it.
     */
    private void cancelResourceUpdateTask() {
        ResourceUpdateListener handler = mResourceUpdateHandler;
        if (handler != null && !ResourceUpdateListener.isFinished(handler)) {
            AppUtil.logInfo(TAG, "Resource update task was active, cancelling it...");
            ReservationRequest request = mResourceUpdateTask;
            request.setState(3);
            ResourceUpdateListener.finish(mResourceUpdateHandler);
            runOnMainThread(() -> notifyResourceUpdateCancelled(request));
        }
    }

    private static void notifyResourceUpdateCancelled(ReservationRequest request) {
        try {
            request.getErrorListener().onError(request, 53);
        } catch (Throwable e) {
            AppUtil.logError(TAG, "Received exception from SDK user, ignored: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Negative codes carry BLE and resource-side names, 1 to 60 carry SDK and server names, and
     * 257 and above carry REASON_ names, plus 273. Entries are keyed, so their order does not
     * matter, and running this again overwrites the same keys.
     */
    private static final void initErrorMessages() {
        errorMessages.put(-1, "ERROR_BLUETOOTH_NO_PERMISSION");
        errorMessages.put(-2, "ERROR_BLUETOOTH_NOT_ENABLED");
        errorMessages.put(-3, "ERROR_BLE_SCAN_FAILED");
        errorMessages.put(-4, "ERROR_BAD_RESOURCE");
        errorMessages.put(-5, "ERROR_GATT_ERROR");
        errorMessages.put(-6, "ERROR_DEVICE_CONNECTION_ACTIVE");
        errorMessages.put(-7, "ERROR_BLE_SCAN_ALREADY_ACTIVE");
        errorMessages.put(-8, "ERROR_BLE_NOT_RESOURCE");
        errorMessages.put(-9, "ERROR_NFC_NO_PERMISSION");
        errorMessages.put(-10, "ERROR_BLUETOOTH_WAS_DISABLED");
        errorMessages.put(-11, "ERROR_BAD_MAC_ADDRESS");
        errorMessages.put(-12, "ERROR_RESOURCE_OUT_OF_RANGE");
        errorMessages.put(-13, "ERROR_RESOURCE_DISCONNECTED");
        errorMessages.put(-14, "ERROR_RESOURCE_TIMEOUT");
        errorMessages.put(-15, "ERROR_GATT_READ_FAILURE");
        errorMessages.put(-255, "ERROR_RESOURCE_UNKNOWN_ERROR");
        errorMessages.put(1, "ERROR_UNKNOWN");
        errorMessages.put(2, "ERROR_NO_INTERNET");
        errorMessages.put(4, "ERROR_NOT_LOGGED_IN");
        errorMessages.put(5, "ERROR_ALREADY_LOGGED_IN");
        errorMessages.put(6, "ERROR_LOGIN_FAILED");
        errorMessages.put(7, "ERROR_LOGOUT_FAILED");
        errorMessages.put(8, "ERROR_CHANGE_PASSWORD_FAILED");
        errorMessages.put(9, "ERROR_GET_USER_PROFILE_FAILED");
        errorMessages.put(10, "ERROR_CHANGE_USER_PROFILE_FAILED");
        errorMessages.put(11, "ERROR_GET_RESOURCE_LIST_FAILED");
        errorMessages.put(12, "ERROR_INITIALIZATION_FAILED");
        errorMessages.put(13, "ERROR_NOT_INITIALIZED");
        errorMessages.put(14, "ERROR_ALREADY_INITIALIZED");
        errorMessages.put(15, "ERROR_NOT_CONNECTED");
        errorMessages.put(16, "ERROR_BLE_ALREADY_ACTIVE");
        errorMessages.put(17, "ERROR_LOGIN_FAILED_DUE_TO_SERVER_ERROR");
        errorMessages.put(58, "ERROR_LOGIN_FAILED_BECAUSE_USER_DOES_NOT_EXISTS");
        errorMessages.put(18, "ERROR_CALLBACK_NULL");
        errorMessages.put(19, "ERROR_NO_LOCATION_PERMISSION");
        errorMessages.put(20, "ERROR_NO_NFC_PERMISSION");
        errorMessages.put(21, "ERROR_NO_READ_DEVICE_STATE_PERMISSION");
        errorMessages.put(22, "ERROR_BLUETOOTH_NOT_AVAILABLE");
        errorMessages.put(23, "ERROR_NFC_NOT_AVAILABLE");
        errorMessages.put(24, "ERROR_BLE_SCAN_NOT_ACTIVE");
        errorMessages.put(25, "ERROR_SECURE_DEVICE_LOCK_NOT_ENABLED");
        errorMessages.put(26, "ERROR_ANOTHER_OPERATION_ONGOING");
        errorMessages.put(27, "ERROR_TIMEOUT");
        errorMessages.put(28, "ERROR_RESOURCE_NULL");
        errorMessages.put(29, "ERROR_AUTH_TOKEN_EXPIRED");
        errorMessages.put(30, "ERROR_UNKNOWN_BACKGROUND_SCAN_MODE");
        errorMessages.put(31, "ERROR_INSTALLATION_NOT_ACTIVE");
        errorMessages.put(32, "ERROR_INSTALLATION_ACTIVE");
        errorMessages.put(33, "ERROR_INSTALLATION_FAILED");
        errorMessages.put(34, "ERROR_RESOURCE_ALREADY_INSTALLED");
        errorMessages.put(38, "ERROR_SERVER_RESPONSE_RESOURCE_ALREADY_INSTALLED");
        errorMessages.put(39, "ERROR_SERVER_RESPONSE_INTERNAL_ERROR");
        errorMessages.put(40, "ERROR_SERVER_RESPONSE_FAILED_TO_ADD_NEW_RESOURCE_IN_SERVER");
        errorMessages.put(41, "ERROR_SERVER_RESPONSE_SERIAL_NUMBER_ALREADY_EXISTS");
        errorMessages.put(35, "ERROR_INSTALLATION_TASK_NOT_PENDING");
        errorMessages.put(36, "ERROR_WRONG_INSTALLATION_TASK_CANCELLED");
        errorMessages.put(37, "ERROR_INSTALLATION_TASK_CANCELLED");
        errorMessages.put(42, "ERROR_SERVER_RESPONSE_CANCEL_RESOURCE_RESERVATION_FAILED");
        errorMessages.put(43, "ERROR_CANCEL_RESOURCE_RESERVATION_SERVER_COMMUNICATION");
        errorMessages.put(44, "ERROR_SERVER_RESPONSE_RESOURCE_RESERVATION_FAILED");
        errorMessages.put(45, "ERROR_RESOURCE_RESERVATION_SERVER_COMMUNICATION");
        errorMessages.put(46, "ERROR_SERVER_RESPONSE_GET_LOCATION_LIST_FAILED");
        errorMessages.put(47, "ERROR_GET_LOCATION_LIST_SERVER_COMMUNICATION");
        errorMessages.put(48, "ERROR_REFRESH_FAILED");
        errorMessages.put(49, "ERROR_INSTALLATION_TEST_FAILED");
        errorMessages.put(50, "ERROR_LOCATION_SERVICE_DISABLED");
        errorMessages.put(51, "ERROR_RESOURCE_UPDATE_FAILED");
        errorMessages.put(52, "ERROR_RESOURCE_UPDATE_ACTIVE");
        errorMessages.put(53, "ERROR_RESOURCE_UPDATE_TASK_CANCELLED");
        errorMessages.put(54, "ERROR_RESOURCE_UPDATE_NOT_ACTIVE");
        errorMessages.put(55, "ERROR_WRONG_RESOURCE_UPDATE_TASK_CANCELLED");
        errorMessages.put(56, "ERROR_BACKGROUND_SCAN_STOPPED");
        errorMessages.put(57, "ERROR_ACCESS_FORBIDDEN");
        errorMessages.put(257, "REASON_BAD_DATA");
        errorMessages.put(258, "REASON_WRONG_SIGNATURE");
        errorMessages.put(259, "REASON_WRONG_DELEGATION");
        errorMessages.put(260, "REASON_DELEGATION_USED");
        errorMessages.put(262, "REASON_TOKEN_BLACKLISTED");
        errorMessages.put(263, "REASON_WRONG_TIME_WINDOW");
        errorMessages.put(264, "REASON_CREATIONTIME_IN_FUTURE");
        errorMessages.put(266, "REASON_RESOURCE_ALREADY_RESERVED");
        errorMessages.put(267, "REASON_ILLEGAL_USER_ROLE");
        errorMessages.put(268, "REASON_PERIPHERAL_FAILURE");
        errorMessages.put(269, "REASON_PERIPHERAL_COMMUNICATION_FAILURE");
        errorMessages.put(270, "REASON_OPERATION_FAILED_BATTERY_CRITICAL");
        errorMessages.put(271, "REASON_OPERATION_DENIED_BY_REGULAR_SCHEDULE");
        errorMessages.put(272, "REASON_OPERATION_DENIED_BY_EXCEPTION_SCHEDULE");
        errorMessages.put(516, "REASON_NO_VALID_TOKEN");
        errorMessages.put(273, "ERROR_RESOURCE_REQUIRES_APP_UPDATE");
        errorMessages.put(59, "ERROR_NO_BLUETOOTH_SCAN_PERMISSION");
        errorMessages.put(60, "ERROR_NO_BLUETOOTH_CONNECT_PERMISSION");
    }

    /**
     * Logs in and syncs through MainLogic while holding the lock; mConnected becomes true only if
     * that call returns normally. On a BleException, the databases are cleared so a failed login
     * leaves no partly synced data. A failure of that clearing is only logged.
     */
    private void connectInternal(String url, Credentials credentials) throws CodedException {
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (mConnected) {
            throw new CodedException("Already connected").setCode(5);
        }
        if (!mOperationLock.tryLock()) {
            throw new CodedException("Another operation already ongoing").setCode(26);
        }
        try {
            AppUtil.logInfo(TAG, "Connecting...");
            MainLogic.loginAndSync(url, credentials.getLoginOptions());
            mConnected = true;
            AppUtil.logInfo(TAG, "Connected!");
        } catch (BleException e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            try {
                AppUtil.logInfo(TAG, "Login failed, clearing databases just in case...");
                MainLogic.clearDatabases();
            } catch (Throwable clearError) {
                AppUtil.logInfo(TAG,
                        "Clearing databases failed, but this ignored: (message: " + e.getMessage() + ")");
            }
            // Each result string chooses the default passed to errorCodeForResult, which still
            // maps token expiry to 29 and forbidden access to 57. Example:
            // "RESULT_SERVER_COMMUNICATION_ERROR" matches neither, so the code is 17. An unmatched
            // result reaches the last line and gets 6 (ERROR_LOGIN_FAILED).
            if ("RESULT_SERVER_COMMUNICATION_ERROR".equals(e.getResult())) {
                throw new CodedException(e).setCode(errorCodeForResult(e.getResult(), 17));
            }
            if ("RESULT_OAUTH_LOGIN_FAILED_BECAUSE_USER_DOES_NOT_EXISTS".equals(e.getResult())) {
                throw new CodedException(e).setCode(errorCodeForResult(e.getResult(), 58));
            }
            // "Bad key" maps to 12 directly, bypassing errorCodeForResult.
            if ("Bad key".equals(e.getResult())) {
                throw new CodedException(e).setCode(12);
            }
            throw new CodedException(e).setCode(errorCodeForResult(e.getResult(), 6));
        } catch (Throwable e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw new CodedException(e).setCode(1);
        } finally {
            mOperationLock.unlock();
        }
    }

    /**
     * Rows whose lookup throws are logged and left out. A row without a resource ID adds a null
     * entry, because resourceById returns null for a null ID.
     */
    private List<ScanResult2> toResourceList(List<DbResource> list) {
        List<ScanResult2> resources = new LinkedList<>();
        Iterator<DbResource> iterator = list.iterator();
        while (iterator.hasNext()) {
            try {
                resources.add(resourceFromDb(iterator.next()));
            } catch (BleException e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }
        return resources;
    }

    /**
     * Posts the token check's outcome to the main looper: onSuccess when the token is valid,
     * otherwise onError with 29 (ERROR_AUTH_TOKEN_EXPIRED).
     */
    private void checkAuthTokenInternal(ResultCallback callback) {
        if (isAuthTokenValid()) {
            getMainLooperHandler().post(() -> notifySuccess(callback));
        } else {
            getMainLooperHandler().post(() -> notifyTokenExpired(callback));
        }
    }

    /**
     * Wraps each message in an InstallationRequest, keeping the input order; the same pattern
     * serves resource types and access events below.
     */
    private List<InstallationRequest> toInstallationList(List<ResourceMessage> list) {
        List<InstallationRequest> installations = new LinkedList<>();
        Iterator<ResourceMessage> iterator = list.iterator();
        while (iterator.hasNext()) {
            installations.add(new InstallationRequest(iterator.next()));
        }
        return installations;
    }

    /**
     * Logs the user out. A failure, such as 26 when another operation holds the lock, is only
     * logged.
     */
    private static void runTokenRenewal(OblenexApi api) {
        try {
            api.disconnect();
        } catch (CodedException e) {
            AppUtil.logError(TAG, e.getMessage(), e);
        }
    }

    private List<DeviceInfo> toResourceTypeList(List<ResourceFlags> list) {
        List<DeviceInfo> types = new LinkedList<>();
        Iterator<ResourceFlags> iterator = list.iterator();
        while (iterator.hasNext()) {
            types.add(new DeviceInfo(iterator.next()));
        }
        return types;
    }

    /**
     * Skips the listener when MainLogic has no logged-in user, so an expiry event after logout
     * does nothing. The listener receives the static singleton.
     */
    private static void onAuthTokenExpired(AuthTokenListener listener) {
        if (MainLogic.isLoggedIn()) {
            AppUtil.logInfo(TAG, "Calling onAuthenticationTokenExpired callback");
            listener.onAuthenticationTokenExpired(oblenexApi);
        } else {
            AppUtil.logInfo(TAG, "Not calling onAuthenticationTokenExpired callback as user it not logged in");
        }
    }

    private List<Access> toAccessList(List<ResourceStatus> list) {
        List<Access> accesses = new LinkedList<>();
        Iterator<ResourceStatus> iterator = list.iterator();
        while (iterator.hasNext()) {
            accesses.add(new Access(iterator.next()));
        }
        return accesses;
    }

    /**
     * Exceptions from the app callback are logged and dropped.
     */
    private static void notifyBackgroundScanStopped(BackgroundScanRegistration registration) {
        try {
            BackgroundScanRegistration.getCallback(registration).onError(56);
        } catch (Throwable e) {
            AppUtil.logError(TAG, "Exception from calling app: " + e.getMessage(), e);
        }
    }

    /**
     * Service tokens return at once. Otherwise each part of the result goes to
     * ResourceEventHandler: error notifications go to defaultOnMaintenanceFailed, each updated
     * flag in the bundle triggers its own handler call, and info with a manufacturer also triggers
     * onResourceInfo. One call can therefore fire several handlers.
     */
    public static void defaultOnMaintenanceComplete(ResourceInfo info, ResourceBundle bundle) {
        AppUtil.logInfo(TAG, "defaultOnMaintenanceComplete() ");
        if (AppUtil.isServiceToken(info.getToken())) {
            return;
        }
        ResourceEventHandler handler = ResourceEventHandler.getInstance();
        if (info.getErrorNotification() != null) {
            defaultOnMaintenanceFailed(info);
        }
        if (bundle != null) {
            if (bundle.isTimeUpdated()) {
                handler.onTimeUpdated(info);
            }
            if (bundle.isKeyUpdated()) {
                handler.onKeyUpdated(info);
            }
            if (bundle.isConfigUpdated()) {
                handler.onConfigUpdated(info);
            }
        }
        if (info.getManufacturer() != null) {
            handler.onResourceInfo(info);
        }
    }

    /**
     * Returns early with a log line when the info carries no notifications.
     */
    private static void defaultOnMaintenanceFailed(ResourceInfo info) {
        AppUtil.logInfo(TAG, "defaultOnMaintenanceFailed()");
        byte[] notifications = info.getErrorNotification();
        if (notifications == null) {
            AppUtil.logInfo(TAG, "No error notifications!");
            return;
        }
        for (int i = 0; i < notifications.length; i++) {
            byte notification = notifications[i];
        }
    }

    /**
     * Resets the NFC callback, then stops a running background scan, which notifies and clears
     * registered background callbacks, then clears the databases. mConnected is cleared in
     * finally, so the API reports logged out even when a step fails. A BleException defaults to 7
     * (ERROR_LOGOUT_FAILED).
     */
    private void disconnectInternal() throws CodedException {
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(4);
        }
        if (!mOperationLock.tryLock()) {
            throw new CodedException("Another operation already ongoing").setCode(26);
        }
        try {
            AppUtil.logInfo(TAG, "Disconnecting...");
            nfcCallback = defaultNfcCallback;
            if (isBackgroundScanActive()) {
                stopBackgroundScan();
            }
            MainLogic.clearDatabases();
            AppUtil.logInfo(TAG, "Disconnected!");
        } catch (BleException e) {
            throw new CodedException(e).setCode(errorCodeForResult(e.getResult(), 7));
        } catch (CodedException e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw e;
        } catch (Throwable e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            throw new CodedException(e).setCode(1);
        } finally {
            mConnected = false;
            mOperationLock.unlock();
        }
    }

    /**
     * Requires the concrete ResourceInfoImpl. For BLE infos it copies the session's retry count.
     * It sets the maintenance flag from the session only when the info has none yet, so a flag
     * already set on the info is kept.
     */
    private void applyConnectionState(ResourceInfo info) {
        ResourceInfoImpl infoImpl = (ResourceInfoImpl) info;
        if (info.isBle()) {
            infoImpl.setRetryCount(ResourceConnection.getRetryCount(mConnection));
            if (!infoImpl.isMaintenanceFlagSet()) {
                infoImpl.setMaintenanceFlag(ResourceConnection.isMaintenanceFlag(mConnection));
            }
        }
    }

    /**
     * Mirrors processResourceUpdateInternal for installations: state checks, the single-task rule
     * with 32, the slot stored before the InstallationListener is registered, then a BLE connect
     * or a wait for NFC.
     */
    private void processResourceInstallTaskInternal(Connection task) throws CodedException {
        AppUtil.logInfo(TAG, "processOblenexInstallTaskInternal()");
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(15);
        }
        if (!ResourceConnection.isExpired(mConnection)) {
            throw new CodedException("Cannot start installation while connection to a resource is active").setCode(16);
        }
        Connection current = mInstallTask;
        if (current == task) {
            if (current.getState() == 2) {
                throw new CodedException("Installation is ongoing").setCode(32);
            }
        } else if (current != null) {
            throw new CodedException("Another installation process is active").setCode(32);
        }
        mInstallTask = task;
        registerListener(mInstallHandler = new InstallationListener(this, task, mListener));
        ScanResult2 resource = task.getResource();
        if (resource != null) {
            AppUtil.logInfo(TAG, "Doing installation over BLE, connecting to resource...");
            BleResourceService.connect(resource.getAddress());
        } else {
            AppUtil.logInfo(TAG, "Doing installation over NFC, waiting for resource...");
        }
    }

    /**
     * Repeats the public method's checks on the service thread, then starts a fresh session marked
     * as scanning, whose 60-second timeout starts now.
     */
    private void scanForResourcesInternal(final BleResourceCallback callback, int scanMode) throws CodedException {
        if (!AppUtil.isBluetoothEnabled()) {
            resetResourceStates();
        }
        checkBluetooth();
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(15);
        }
        if (callback == null) {
            throw new CodedException("BLEResourceCallback cannot be null").setCode(18);
        }
        if (isBackgroundScanActive()) {
            throw new CodedException("Background scan is already active").setCode(-7);
        }
        if (!ResourceConnection.isExpired(mConnection)) {
            throw new CodedException("Cannot start BLE connection while previous is still active").setCode(16);
        }
        checkNoOperationOngoing();
        AppUtil.logInfo(TAG, "Starting scan for resources...");
        mConnection = ResourceConnection.setScanning(new ResourceConnection(callback), true);
        try {
            mScanMode = scanMode;
            // Mode 1 scans only the addresses of resources in the local list; that fetch takes
            // mOperationLock and can fail with its own code. Other modes scan all devices.
            // Example: three local resources, one of them without an address, give a two-address
            // scan.
            if (scanMode == 1) {
                List<ScanResult2> resources = getResourceListInternal(false);
                ArrayList<String> addresses = new ArrayList<>();
                for (ScanResult2 resource : resources) {
                    if (resource.getAddress() != null) {
                        addresses.add(resource.getAddress());
                    }
                }
                BleResourceService.startScan(addresses);
            } else {
                BleResourceService.startScanAll();
            }
        } catch (final CodedException e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            // A failed list fetch reaches the app as onAccessError with no resource, on the main
            // looper, rather than as an exception.
            getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onAccessError(null, e.getCode());
                }
            });
        }
    }

    /**
     * Finalizing runs on the service handler. On success, onFinalized is called on that thread,
     * not on the main looper. On failure, the task's error listener is called on the main looper
     * with the exception's code, and an exception from the app is logged.
     */
    protected void finalizeOblenexInstallTask(final Connection task, final Connection.FinalizeCallback callback) {
        AppUtil.logInfo(TAG, "finalizeOblenexInstallTask()");
        getServiceHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    finalizeInstallInternal(OblenexApi.this, task);
                    callback.onFinalized(task);
                } catch (final CodedException e) {
                    AppUtil.logError(TAG, e.getMessage(), e);
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                task.getErrorListener().onError(task, e.getCode());
                            } catch (Throwable t) {
                                AppUtil.logError(TAG,
                                        "Received exception from SDK user, ignored: " + t.getLocalizedMessage(), t);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Creates the map on first use and starts a background scan in mode 1 if none is active; the
     * mode given here is only stored with the registration. If starting the scan throws, the
     * callback is not stored. Registering the same callback again replaces its entry.
     */
    public void registerBackgroundScanCallback(BackgroundScanCallback callback, int scanMode) throws CodedException {
        AppUtil.logInfo(TAG, "registerBackgroundScanCallback(..)");
        if (backgroundScanCallbacks == null) {
            backgroundScanCallbacks = new HashMap<>();
        }
        if (!isBackgroundScanActive()) {
            startBackgroundScan(null);
        }
        synchronized (backgroundScanCallbacks) {
            backgroundScanCallbacks.put(callback, new BackgroundScanRegistration(callback, scanMode));
        }
    }

    /**
     * After finalizing, onFinished waits until the BLE service stops connecting: the first check
     * comes 500 ms later and then every 100 ms. Example: a connect still in progress for 720 ms
     * gives checks at 500, 600 and 700 ms, and onFinished at about 800 ms on the main looper. When
     * the service is already idle, onFinished runs at once on the service thread.
     */
    protected void finalizeOblenexResourceUpdateTask(final ReservationRequest request,
            final ReservationRequest.OnFinishedCallback callback) {
        AppUtil.logInfo(TAG, "finalizeOblenexResourceUpdateTask()");
        getServiceHandler().post(new Runnable() {
            // Re-posts the idleness check until the BLE service is idle
            private void waitUntilIdle(ReservationRequest.OnFinishedCallback finalizeCallback, ReservationRequest task) {
                if (BleResourceService.isConnecting()) {
                    getMainLooperHandlerForward().postDelayed(() -> waitUntilIdle(finalizeCallback, task), 100L);
                } else {
                    finalizeCallback.onFinished(task);
                }
            }

            @Override
            public void run() {
                try {
                    finalizeResourceUpdateInternal(OblenexApi.this, request);
                    if (BleResourceService.isConnecting()) {
                        getMainLooperHandlerForward().postDelayed(() -> waitUntilIdle(callback, request), 500L);
                    } else {
                        callback.onFinished(request);
                    }
                } catch (final CodedException e) {
                    AppUtil.logError(TAG, e.getMessage(), e);
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                request.getErrorListener().onError(request, e.getCode());
                            } catch (Throwable t) {
                                AppUtil.logError(TAG,
                                        "Received exception from SDK user, ignored: " + t.getLocalizedMessage(), t);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Needs no state checks. Any failure, including a missing profile, gives an empty list.
     * Returns an unmodifiable view.
     */
    public List<Access> getAccessList() {
        List<ResourceStatus> list;
        try {
            list = MainLogic.getEventsForUser(MainLogic.getUserProfile(false).getEmail());
        } catch (Exception e) {
            e.printStackTrace();
            list = new LinkedList<>();
        }
        return Collections.unmodifiableList(toAccessList(list));
    }

    /**
     * A null listener falls back to the built-in one, which logs out. Each call subscribes a
     * handler to the "AUTH_TOKEN_EXPIRED" event.
     */
    public void setAuthTokenListener(AuthTokenListener listener) {
        AuthTokenListener tokenListener = listener == null ? authTokenListener : listener;
        EventBus.subscribe("AUTH_TOKEN_EXPIRED", () -> onAuthTokenExpired(tokenListener));
    }

    /**
     * The pre-checks throw synchronously on the caller's thread. The fetch runs on the service
     * handler, where the lock can still cause 26, and either outcome is delivered on the main
     * looper.
     */
    public void getInstallationList(final boolean fromServer, final InstallationListCallback callback) throws CodedException {
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(4);
        }
        getServiceHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The conversion into InstallationRequest objects happens on the service
                    // thread, before the result is posted.
                    final List<InstallationRequest> list = toInstallationList(OblenexApi.this, getInstallationListInternal(OblenexApi.this, fromServer));
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(list);
                        }
                    });
                } catch (final CodedException e) {
                    AppUtil.logError(TAG, e.getMessage(), e);
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getCode());
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies each property into Preferences. A disabled configuration writes only keys that are
     * not set yet, keeping stored values; an enabled one overwrites them. Example: a disabled
     * configuration carrying a key that is already stored leaves that key unchanged.
     */
    public void setConfiguration(Settings2 configuration) {
        Properties properties = configuration.getProperties();
        Iterator<String> iterator = properties.stringPropertyNames().iterator();
        Preferences preferences = Preferences.getInstance();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!configuration.isEnabled() && preferences.get(key) != null) {
                continue;
            }
            preferences.set(key, properties.getProperty(key));
        }
        // The retry threshold field changes only for an enabled configuration with a value from 0
        // to 4. Other values, or text that fails to parse, leave it unchanged.
        if (configuration.isEnabled() && properties.containsKey("retry.count.threshold")) {
            try {
                int threshold = Integer.parseInt(properties.getProperty("retry.count.threshold"));
                if (threshold >= 0 && threshold <= 4) {
                    retryCountThreshold = threshold;
                }
            } catch (Exception e) {
                // Invalid value keeps the current threshold
            }
        }
    }

    /**
     * The NFC hardware check runs before the state checks, so a device without NFC fails with 23
     * whatever the state. The callback stays in place until disconnectInternal restores the
     * default.
     */
    public void setNfcResourceCallback(NfcResourceCallback callback) throws CodedException {
        checkNfc();
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(15);
        }
        if (callback == null) {
            throw new CodedException("NFCResourceCallback cannot be null").setCode(18);
        }
        nfcCallback = callback;
    }

    /**
     * getConstructor finds only public constructors, and getInterfaces lists only interfaces the
     * class itself declares. A subclass of a Notifier implementation, or a class implementing a
     * sub-interface, is therefore rejected. On rejection the stored name is cleared; a class
     * without a public no-argument constructor fails before that and leaves any earlier name in
     * place.
     */
    public void setNotifierClass(Class notifierClass) {
        boolean implementsNotifier = false;
        try {
            notifierClass.getConstructor();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Class does not have default constructor, most probably is anonymous class");
        }
        Class[] interfaces = notifierClass.getInterfaces();
        for (Class implemented : interfaces) {
            if (implemented.equals(Notifier.class)) {
                implementsNotifier = true;
                break;
            }
        }
        if (!implementsNotifier) {
            Preferences.getInstance().set("Notifier", null);
            throw new IllegalArgumentException("Class is not OblenexService.Notifier as interface");
        }
        Preferences.getInstance().set("Notifier", notifierClass.getName());
    }

    /**
     * A synchronous read from the local database only, with no initialized check and no lock. A
     * BleException gives an empty list, and converting still fills the resource cache.
     */
    public List<ScanResult2> getResourceList() throws CodedException {
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(4);
        }
        List<DbResource> list;
        try {
            list = MainLogic.getResources(false);
        } catch (BleException e) {
            e.printStackTrace();
            list = new LinkedList<>();
        }
        return Collections.unmodifiableList(toResourceList(list));
    }

    /**
     * Fetches the resource list and then the user profile from the server on the service handler,
     * each taking the lock on its own. The first failure skips the rest and is reported on the
     * main looper.
     */
    public void refresh(final ResultCallback callback) throws CodedException {
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(4);
        }
        getServiceHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    getResourceListInternal(OblenexApi.this, true);
                    getUserProfileInternal(OblenexApi.this, true);
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } catch (final CodedException e) {
                    AppUtil.logError(TAG, e.getMessage(), e);
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getCode());
                        }
                    });
                }
            }
        });
    }

    /**
     * Same shape as getInstallationList; types are wrapped as DeviceInfo before they are posted.
     */
    public void getResourceTypeList(final boolean fromServer, final ResourceTypeListCallback callback) throws CodedException {
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(4);
        }
        getServiceHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<DeviceInfo> list = toResourceTypeList(OblenexApi.this, getResourceTypeListInternal(OblenexApi.this, fromServer));
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(list);
                        }
                    });
                } catch (final CodedException e) {
                    AppUtil.logError(TAG, e.getMessage(), e);
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getCode());
                        }
                    });
                }
            }
        });
    }

    /**
     * An unknown callback, or a map that was never created, is a no-op. Removing the last
     * registration while a scan runs stops the scan.
     */
    public void unregisterBackgroundScanCallback(BackgroundScanCallback callback) throws CodedException {
        AppUtil.logInfo(TAG, "unregisterBackgroundScanCallback(..)");
        Map<BackgroundScanCallback, BackgroundScanRegistration> callbacks = backgroundScanCallbacks;
        if (callbacks != null) {
            synchronized (callbacks) {
                backgroundScanCallbacks.remove(callback);
            }
            if (backgroundScanCallbacks.size() == 0 && isBackgroundScanActive()) {
                stopBackgroundScan();
            }
        }
    }

    /**
     * Same shape as the other async methods. The updated wrapper passed to onSuccess is the same
     * profile object the caller passed in.
     */
    public void updateUserProfile(final ResourceWrapper2 profile, final UserProfileCallback callback) throws CodedException {
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(4);
        }
        getServiceHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    final ResourceWrapper2 updated = updateUserProfileInternal(OblenexApi.this, profile);
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(updated);
                        }
                    });
                } catch (final CodedException e) {
                    AppUtil.logError(TAG, e.getMessage(), e);
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getCode());
                        }
                    });
                }
            }
        });
    }

    /**
     * Reports the same flag as isConnected.
     */
    public boolean isLoggedIn() {
        return mConnected;
    }

    /** The signed-in user's stored profile. */
    public ResourceWrapper2 getCurrentUser() throws CodedException {
        // Delegates to getUserProfile, so it reads the local copy and returns null when that read
        // throws a BleException.
        return getUserProfile();
    }

    /** The user's accounts with their roles and support contacts. */
    public List<ResourceWrapper> getAdminInfos() throws CodedException {
        // If reading accounts throws a BleException, the exception is printed and the list keeps
        // whatever was added before it. The result is unmodifiable.
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(4);
        }
        List<ResourceWrapper> list = new LinkedList<>();
        try {
            for (app.database.AccountInfo account : MainLogic.getAllRooms()) {
                list.add(new ResourceWrapper(account));
            }
        } catch (BleException e) {
            e.printStackTrace();
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Reads the locally stored profile. The state checks sit inside the try, but only BleException
     * is caught, so their CodedExceptions still reach the caller; a BleException gives null.
     */
    public ResourceWrapper2 getUserProfile() throws CodedException {
        ResourceWrapper2 profile;
        try {
            if (false) {
                throw (BleException) null;
            }
            if (!mInitialized) {
                throw new CodedException("Not initialized").setCode(13);
            }
            if (!mConnected) {
                throw new CodedException("Not connected").setCode(4);
            }
            profile = new ResourceWrapper2(MainLogic.getUserProfile(false));
        } catch (BleException e) {
            e.printStackTrace();
            profile = null;
        }
        return profile;
    }

    /**
     * Bluetooth is checked and a pending installation is cancelled before the state checks, so a
     * call that then fails has still cancelled it. The connection itself runs later in
     * ConnectResourceTask on the service handler.
     */
    public void connectToResource(ScanResult2 resource, BleResourceCallback callback) throws CodedException {
        checkBluetooth();
        cancelInstallTask();
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(15);
        }
        if (!ResourceConnection.isExpired(mConnection)) {
            throw new CodedException("Cannot start BLE connection while previous is still active").setCode(16);
        }
        if (callback == null) {
            throw new CodedException("BLEResourceCallback cannot be null").setCode(18);
        }
        getServiceHandler().post(new ConnectResourceTask(this, resource, callback));
    }

    /**
     * Only the active task may be cancelled: no active task gives 31, and a different task gives
     * 36.
     */
    protected void cancelOblenexInstallTask(Connection task) throws CodedException {
        AppUtil.logInfo(TAG, "cancelOblenexInstallTask()");
        Connection current = mInstallTask;
        if (current == null) {
            throw new CodedException("Acme install task is not active").setCode(31);
        }
        if (task != current) {
            throw new CodedException("Acme install task to be cancelled is not the active one").setCode(36);
        }
        AppUtil.logInfo(TAG, "Cancelling installation task!");
        cancelInstallTask();
    }

    /**
     * Same rule for resource updates, using 54 and 55.
     */
    protected void cancelOblenexResourceUpdateTask(ReservationRequest request) throws CodedException {
        AppUtil.logInfo(TAG, "cancelOblenexResourceUpdateTask()");
        ReservationRequest current = mResourceUpdateTask;
        if (current == null) {
            throw new CodedException("Acme resource update task is not active").setCode(54);
        }
        if (request != current) {
            throw new CodedException("Acme resource update task to be cancelled is not the active one").setCode(55);
        }
        AppUtil.logInfo(TAG, "Cancelling resource update task!");
        cancelResourceUpdateTask();
    }

    /**
     * Same shape as the other async methods; the change itself runs under mOperationLock.
     */
    public void changePassword(final String oldPassword, final String newPassword, final ResultCallback callback)
            throws CodedException {
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(4);
        }
        getServiceHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    changePasswordInternal(OblenexApi.this, oldPassword, newPassword);
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } catch (final CodedException e) {
                    AppUtil.logError(TAG, e.getMessage(), e);
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getCode());
                        }
                    });
                }
            }
        });
    }

    /**
     * Has a side effect: when the BLE service no longer scans, the cached flag is cleared here.
     */
    public boolean isBackgroundScanActive() {
        if (backgroundScanActive && !BleResourceService.isScanning()) {
            backgroundScanActive = false;
        }
        return backgroundScanActive;
    }

    /**
     * True while a session is unexpired or any thread holds mOperationLock; false only when both
     * are clear.
     */
    public boolean isBusy() {
        boolean busy = true;
        try {
            ResourceConnection connection = mConnection;
            if (connection != null && !ResourceConnection.isExpired(connection)) {
                return true;
            }
            checkNoOperationOngoing();
            busy = false;
        } catch (CodedException e) {
            // Another operation holds the lock
        }
        return busy;
    }

    /**
     * Only the pre-checks run on the caller's thread. The login, and the database clearing after a
     * failed login, run on the service handler.
     */
    public void connect(final Credentials credentials, final ResultCallback callback) throws CodedException {
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (mConnected) {
            throw new CodedException("Already connected").setCode(5);
        }
        getServiceHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    connectInternal(OblenexApi.this, "url", credentials);
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } catch (final CodedException e) {
                    AppUtil.logError(TAG, e.getMessage(), e);
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getCode());
                        }
                    });
                }
            }
        });
    }

    /**
     * Checks run synchronously, so obvious misuse throws to the caller. The same checks run again
     * on the service handler, and errors found there reach the task's error listener on the main
     * looper.
     */
    protected void processResourceInstallTask(final Connection task) throws CodedException {
        AppUtil.logInfo(TAG, "processOblenexInstallTask()");
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(15);
        }
        if (!ResourceConnection.isExpired(mConnection)) {
            throw new CodedException("Cannot start installation while connection to a resource is active").setCode(16);
        }
        Connection current = mInstallTask;
        if (current == task) {
            if (current.getState() == 2) {
                throw new CodedException("Installation is ongoing").setCode(32);
            }
        } else if (current != null) {
            throw new CodedException("Another installation process is active").setCode(32);
        }
        getServiceHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    processResourceInstallTaskInternal(OblenexApi.this, task);
                } catch (final CodedException e) {
                    AppUtil.logError(TAG, e.getMessage(), e);
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                task.getErrorListener().onError(task, e.getCode());
                            } catch (Throwable t) {
                                AppUtil.logError(TAG,
                                        "Received exception from SDK user, ignored: " + t.getLocalizedMessage(), t);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Cancels a pending installation before any state check, then validates synchronously and
     * starts the scan on the service handler. Errors found there arrive as onAccessError with no
     * resource.
     */
    public void scanForResources(final BleResourceCallback callback, final int scanMode) throws CodedException {
        checkBluetooth();
        cancelInstallTask();
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(15);
        }
        if (callback == null) {
            throw new CodedException("BLEResourceCallback cannot be null").setCode(18);
        }
        if (isBackgroundScanActive()) {
            throw new CodedException("Background scan is already active").setCode(-7);
        }
        if (!ResourceConnection.isExpired(mConnection)) {
            throw new CodedException("Cannot start BLE connection while previous is still active").setCode(16);
        }
        getServiceHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    scanForResourcesInternal(OblenexApi.this, callback, scanMode);
                } catch (final CodedException e) {
                    AppUtil.logError(TAG, e.getMessage(), e);
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAccessError(null, e.getCode());
                        }
                    });
                }
            }
        });
    }

    /**
     * Same shape as processResourceInstallTask, applied to resource update requests.
     */
    protected void processResourceUpdateTask(final ReservationRequest request) throws CodedException {
        AppUtil.logInfo(TAG, "processOblenexResourceUpdateTask()");
        if (!mInitialized) {
            throw new CodedException("Not initialized").setCode(13);
        }
        if (!mConnected) {
            throw new CodedException("Not connected").setCode(15);
        }
        if (!ResourceConnection.isExpired(mConnection)) {
            throw new CodedException("Cannot start resource update while connection to a resource is active").setCode(16);
        }
        ReservationRequest current = mResourceUpdateTask;
        if (current == request) {
            if (current.getState() == 2) {
                throw new CodedException("Resource update is ongoing").setCode(52);
            }
        } else if (current != null) {
            throw new CodedException("Another resource update process is active").setCode(52);
        }
        getServiceHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    processResourceUpdateInternal(OblenexApi.this, request);
                } catch (final CodedException e) {
                    AppUtil.logError(TAG, e.getMessage(), e);
                    getMainLooperHandlerForward().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                request.getErrorListener().onError(request, e.getCode());
                            } catch (Throwable t) {
                                AppUtil.logError(TAG,
                                        "Received exception from SDK user, ignored: " + t.getLocalizedMessage(), t);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The package-level forwarders from here on take the instance explicitly, so nested, anonymous
     * and other package classes can call private members.
     */
    static List<InstallationRequest> toInstallationList(OblenexApi api, List<ResourceMessage> list) {
        return api.toInstallationList(list);
    }

    static List<DeviceInfo> toResourceTypeList(OblenexApi api, List<ResourceFlags> list) {
        return api.toResourceTypeList(list);
    }

    static void scanForResourcesInternal(OblenexApi api, BleResourceCallback callback, int scanMode) throws CodedException {
        api.scanForResourcesInternal(callback, scanMode);
    }

    static void finalizeInstallInternal(OblenexApi api, Connection task) throws CodedException {
        api.finalizeInstallInternal(task);
    }

    static void finalizeResourceUpdateInternal(OblenexApi api, ReservationRequest request) throws CodedException {
        api.finalizeResourceUpdateInternal(request);
    }

    static List<ResourceMessage> getInstallationListInternal(OblenexApi api, boolean fromServer) throws CodedException {
        return api.getInstallationListInternal(fromServer);
    }

    static List<ScanResult2> getResourceListInternal(OblenexApi api, boolean fromServer) throws CodedException {
        return api.getResourceListInternal(fromServer);
    }

    static List<ResourceFlags> getResourceTypeListInternal(OblenexApi api, boolean fromServer) throws CodedException {
        return api.getResourceTypeListInternal(fromServer);
    }

    static ResourceWrapper2 getUserProfileInternal(OblenexApi api, boolean fromServer) throws CodedException {
        return api.getUserProfileInternal(fromServer);
    }

    static ResourceConnection currentConnection(OblenexApi api) {
        return api.currentConnection();
    }

    static void applyConnectionState(OblenexApi api, ResourceInfo info) {
        api.applyConnectionState(info);
    }

    static void processResourceInstallTaskInternal(OblenexApi api, Connection task) throws CodedException {
        api.processResourceInstallTaskInternal(task);
    }

    private static ScanResult2 resourceById(String resourceId) throws BleException {
        return resourceById(resourceId, null);
    }

    private void startBackgroundScan(BackgroundScanCallback callback) throws CodedException {
        startBackgroundScanInternal(callback, 1);
    }

    static void processResourceUpdateInternal(OblenexApi api, ReservationRequest request) throws CodedException {
        api.processResourceUpdateInternal(request);
    }

    static void registerListener(OblenexApi api, ApduCallback.ExchangeCallback listener) {
        api.registerListener(listener);
    }

    static void stopBackgroundScanInternal(OblenexApi api, boolean immediate) throws CodedException {
        api.stopBackgroundScanInternal(immediate);
    }

    static ResourceWrapper2 updateUserProfileInternal(OblenexApi api, ResourceWrapper2 profile) throws CodedException {
        return api.updateUserProfileInternal(profile);
    }

    /**
     * Returns the live map, which is null until the first registration.
     */
    static Map getBackgroundScanCallbacks() {
        return backgroundScanCallbacks;
    }

    static void defaultOnMaintenanceFailedForward(ResourceInfo info) {
        defaultOnMaintenanceFailed(info);
    }

    static ScanResult2 resourceFromInfoForward(ResourceInfo info) throws BleException {
        return resourceFromInfo(info);
    }

    /**
     * Returns the handler AppUtil keeps under this name; every asynchronous public method posts
     * its work to it.
     */
    private static Handler getServiceHandler() {
        return AppUtil.getHandler("OblenexServiceHandler");
    }

    static ScanResult2 resourceBySerialForward(String serialNumber) throws BleException {
        return resourceBySerial(serialNumber);
    }

    /**
     * Searches only cached resources, comparing addresses without regard to case. There is no
     * database lookup, and a null address returns null.
     */
    static ScanResult2 resourceByAddressForward(String address) throws BleException {
        for (ScanResult2 resource : resourceCache.values()) {
            if (address != null && address.equalsIgnoreCase(resource.getAddress())) {
                return resource;
            }
        }
        return null;
    }

    static ScanResult2 resourceByIdForward(String resourceId) throws BleException {
        return resourceById(resourceId);
    }

    static ScanResult2 resourceFromInfoSafeForward(ResourceInfo info) {
        return resourceFromInfoSafe(info);
    }

    private ResourceConnection currentConnection() {
        return mConnection;
    }

    static String errorNameForward(int errorCode) {
        return errorName(errorCode);
    }

    static Handler getMainLooperHandlerForward() {
        return getMainLooperHandler();
    }

    static boolean hasRegularTokenForward(ResourceInfo info) {
        return hasRegularToken(info);
    }

    /**
     * Only two result strings get their own codes; anything else, including null, gets the
     * caller's default. Example: "RESULT_AUTH_TOKEN_EXPIRED" with default 11 gives 29,
     * "RESULT_ACCESS_FORBIDDEN" gives 57, and "RESULT_NO_INTERNET" gives 11.
     */
    private int errorCodeForResult(String result, int defaultCode) {
        if (result == null) {
            return defaultCode;
        }
        if (!result.equals("RESULT_AUTH_TOKEN_EXPIRED")) {
            if (!result.equals("RESULT_ACCESS_FORBIDDEN")) {
                return defaultCode;
            }
            return 57;
        }
        return 29;
    }

    static void runOnMainThreadForward(Runnable runnable) {
        runOnMainThread(runnable);
    }

    /**
     * Uses keepConnected false and starts a fresh, non-retry session.
     */
    private void connectToResourceInternal(ScanResult2 resource, BleResourceCallback callback) throws CodedException {
        connectToResourceInternal(resource, callback, false, false);
    }

    /**
     * Null until the first getInstance(context, license) succeeds.
     */
    protected static final OblenexApi getInstance() {
        return oblenexApi;
    }

    private static Handler getMainLooperHandler() {
        return AppUtil.getMainHandler();
    }

    private boolean isAuthTokenValid() {
        return MainLogic.isAuthTokenValid();
    }

    static int getRetryCountThreshold(OblenexApi api) {
        return api.retryCountThreshold;
    }

    static PreferenceStore getStore(OblenexApi api) {
        return api.mStore;
    }

    static BackgroundScanCallback getBackgroundScanCallback(OblenexApi api) {
        return api.mBackgroundScanCallback;
    }

    static int getBackgroundScanMode(OblenexApi api) {
        return api.backgroundScanMode;
    }

    static ResourceConnection getConnection(OblenexApi api) {
        return api.mConnection;
    }

    static ApduCallback.ExchangeCallback getExchangeListener(OblenexApi api) {
        return api.mListener;
    }

    static boolean isConnecting(OblenexApi api) {
        return api.mIsConnecting;
    }

    private static void notifySuccess(ResultCallback callback) {
        callback.onSuccess();
    }

    static NfcResourceCallback getNfcCallback(OblenexApi api) {
        return api.nfcCallback;
    }

    private static void notifyTokenExpired(ResultCallback callback) {
        callback.onError(29);
    }

    static Runnable getPendingConnectTask(OblenexApi api) {
        return api.mPendingConnectTask;
    }

    static int getScanMode(OblenexApi api) {
        return api.mScanMode;
    }

    static void setInstallTask(OblenexApi api, Connection task) {
        api.mInstallTask = task;
    }

    static void setResourceUpdateTask(OblenexApi api, ReservationRequest request) {
        api.mResourceUpdateTask = request;
    }

    static void setConnecting(OblenexApi api, boolean connecting) {
        api.mIsConnecting = connecting;
    }

    static void connectToResourceInternal(OblenexApi api, ScanResult2 resource, BleResourceCallback callback)
            throws CodedException {
        api.connectToResourceInternal(resource, callback);
    }

    static void connectToResourceInternal(OblenexApi api, ScanResult2 resource, BleResourceCallback callback,
            boolean keepConnected, boolean retry) throws CodedException {
        api.connectToResourceInternal(resource, callback, keepConnected, retry);
    }

    static void changePasswordInternal(OblenexApi api, String oldPassword, String newPassword) throws CodedException {
        api.changePasswordInternal(oldPassword, newPassword);
    }

    static void notifyMaintenanceComplete(OblenexApi api, ResourceInfo info) {
        api.notifyMaintenanceComplete(info);
    }

    static void connectInternal(OblenexApi api, String url, Credentials credentials) throws CodedException {
        api.connectInternal(url, credentials);
    }

    /**
     * Registers with background scan mode 1.
     */
    public void registerBackgroundScanCallback(BackgroundScanCallback callback) throws CodedException {
        registerBackgroundScanCallback(callback, 1);
    }

    /**
     * Stops without the immediate flag.
     */
    public void stopBackgroundScan() throws CodedException {
        stopBackgroundScanInternal(false);
    }

    protected Connection getInstallTask() {
        return mInstallTask;
    }

    protected ReservationRequest getResourceUpdateTask() {
        return mResourceUpdateTask;
    }

    public String getVersion() {
        return "2.7.5 (2022-08-27)";
    }

    /**
     * The check runs on the service handler, and its result reaches the callback on the main
     * looper.
     */
    public void checkAuthToken(ResultCallback callback) {
        getServiceHandler().post(() -> checkAuthTokenInternal(callback));
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void disconnect() throws CodedException {
        disconnectInternal();
    }

    /**
     * Defaults to scan mode 1, which scans only resources from the local list.
     */
    public void scanForResources(BleResourceCallback callback) throws CodedException {
        scanForResources(callback, 1);
    }

    /**
     * Pairs a background callback with the mode it was registered with; the mode is read elsewhere
     * through getMode.
     */
    static class BackgroundScanRegistration {
        private BackgroundScanCallback callback;
        private int mode;

        private BackgroundScanRegistration(BackgroundScanCallback callback, int mode) {
            this.callback = callback;
            this.mode = mode;
        }

        static BackgroundScanCallback getCallback(BackgroundScanRegistration registration) {
            return registration.callback;
        }

        static int getMode(BackgroundScanRegistration registration) {
            return registration.mode;
        }
    }

    /**
     * An inner class, so its tasks can call methods of the enclosing instance. One object exists
     * per BLE session or scan, holding the callback, the retry bookkeeping and the 60-second
     * timeout; static accessors expose its private members.
     */
    class ResourceConnection {
        private boolean expired;
        private ScanResult2 resource = null;
        private BleResourceCallback callback = null;
        /**
         * The elapsed-realtime timestamp when the session began; isExpired measures from it.
         */
        private long startTime = 0L;
        private boolean scanning;
        private int retryCount;
        /**
         * The timestamp of the last retry, reset by retryTask; timeSinceLastRetry measures from
         * it.
         */
        private long lastRetryTime;
        private boolean retrying;
        private boolean noMaintenance;
        /**
         * Set by scheduleRetry on a -14 failure and never cleared for this session; it switches
         * getRetryDelay to the longer delays.
         */
        private boolean timeoutOccurred;
        private boolean maintenanceFlag;
        private boolean keepConnected;
        private Runnable timeoutTask;
        private Runnable retryTask;

        /**
         * The placeholder is marked expired after the main constructor has posted its timeout, so
         * when that timeout fires, isExpired is true and it does nothing.
         */
        private ResourceConnection() {
            this(null, null);
            expired = true;
        }

        // A connection expires when closed or three minutes after it was created
        private boolean isExpired() {
            if (expired) {
                return true;
            }
            return elapsedTime() > 180000L;
        }

        /**
         * Only one retry is queued at a time: a pending one is removed first. The delay uses the
         * current retry count, which this method does not increase. Example: a first failure with
         * -14 at count 0 sets timeoutOccurred and waits 10000 ms, whereas the same count without a
         * timeout would wait 100 ms.
         */
        private void scheduleRetry(int errorCode) {
            Handler handler = OblenexApi.getMainLooperHandlerForward();
            handler.removeCallbacks(retryTask);
            if (errorCode == -14) {
                timeoutOccurred = true;
            }
            long delay = getRetryDelay(getRetryCount());
            handler.postDelayed(retryTask, delay);
            AppUtil.logInfo(TAG, "Retry scheduled to occur after " + delay + "ms");
            setRetrying(true);
        }

        /**
         * Only the timeout task is removed here; a retry already posted stays queued.
         */
        private ResourceConnection close() {
            expired = true;
            OblenexApi.getMainLooperHandlerForward().removeCallbacks(timeoutTask);
            return this;
        }

        /**
         * The flag is kept both here and in MainLogic.
         */
        private void setRetrying(boolean retrying) {
            this.retrying = retrying;
            MainLogic.setRetrying(retrying);
        }

        /**
         * Returns true for every code when the "aggressive.retry" preference is set. Otherwise
         * codes -15, -10, -8, -4, -2 and 273 are not retried. Example: -14
         * (ERROR_RESOURCE_TIMEOUT) is retried, and -2 (ERROR_BLUETOOTH_NOT_ENABLED) is not.
         */
        private boolean shouldRetry(int errorCode) {
            if (Preferences.getInstance().getBoolean("aggressive.retry")) {
                return true;
            }
            if (errorCode != -15 && errorCode != -10 && errorCode != -8 && errorCode != -4 && errorCode != -2
                    && errorCode != 273) {
                return true;
            }
            AppUtil.logInfo(TAG, "RETRY: Error code " + OblenexApi.errorNameForward(errorCode) + " -> no retry");
            return false;
        }

        private ResourceConnection(BleResourceCallback callback) {
            this(null, callback);
        }

        /**
         * Resets all retry state, records the start time, clears MainLogic's retrying flag and
         * posts the 60-second timeout. A session still unexpired after 60 seconds is ended by that
         * timeout, well before the 180-second expiry.
         */
        private ResourceConnection(ScanResult2 resource, BleResourceCallback callback) {
            expired = false;
            scanning = false;
            retryCount = 0;
            lastRetryTime = AppUtil.getElapsedRealtime();
            retrying = false;
            noMaintenance = false;
            timeoutOccurred = false;
            maintenanceFlag = false;
            keepConnected = false;
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    // A session already closed or expired is left alone. Otherwise the session is
                    // closed and the callback gets 27 (ERROR_TIMEOUT), on the main looper where
                    // this task runs.
                    if (!isExpired(ResourceConnection.this)) {
                        close(ResourceConnection.this);
                        callbackOf(ResourceConnection.this).onAccessError(resourceOf(ResourceConnection.this), 27);
                    }
                }
            };
            // scheduleRetry posts this task to the main looper, so reconnecting runs there. It
            // resets the retry time and reconnects with retry set, reusing this session. If that
            // throws, the session is closed and the code is reported to the callback through a
            // further post.
            retryTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        String suffix = isNoMaintenance(ResourceConnection.this) ? ", no maintenance" : "";
                        AppUtil.logInfo(TAG, "RETRY NOW: " + getRetryCount(ResourceConnection.this) + "/"
                                + OblenexApi.getRetryCountThreshold(OblenexApi.this) + suffix);
                        resetRetryTime(ResourceConnection.this);
                        OblenexApi.connectToResourceInternal(OblenexApi.this, getResource(ResourceConnection.this),
                                getCallback(ResourceConnection.this), keepConnectedOf(ResourceConnection.this), true);
                    } catch (final CodedException e) {
                        AppUtil.logError(TAG, e.getMessage(), e);
                        close(ResourceConnection.this);
                        e.getCode();
                        OblenexApi.getMainLooperHandlerForward().post(() -> reportRetryFailure(e));
                    }
                }

                private void reportRetryFailure(CodedException e) {
                    getCallback(ResourceConnection.this).onAccessError(getResource(ResourceConnection.this), e.getCode());
                }
            };
            this.resource = resource;
            this.callback = callback;
            startTime = AppUtil.getElapsedRealtime();
            MainLogic.setRetrying(false);
            OblenexApi.getMainLooperHandlerForward().postDelayed(timeoutTask, 60000L);
        }

        private ScanResult2 getResource() {
            return resource;
        }

        // Waits longer between retries after a resource timeout
        private long getRetryDelay(int retryCount) {
            // Example without a timeout: counts 0 and 1 wait 100 ms, 2 waits 150 ms, 3 waits 250
            // ms, and any other count waits 500 ms. After a timeout, counts 0 and 1 wait 10000 ms
            // and any other count waits 2000 ms.
            if (timeoutOccurred) {
                if (retryCount != 0 && retryCount != 1) {
                    return 2000L;
                }
                return 10000L;
            }
            if (retryCount != 0 && retryCount != 1) {
                if (retryCount != 2) {
                    if (retryCount != 3) {
                        return 500L;
                    }
                    return 250L;
                }
                return 150L;
            }
            return 100L;
        }

        private long timeSinceLastRetry() {
            return AppUtil.getElapsedRealtime() - lastRetryTime;
        }

        private int getRetryCount() {
            return retryCount;
        }

        private boolean isMaintenanceFlag() {
            return maintenanceFlag;
        }

        private boolean isKeepConnected() {
            return keepConnected;
        }

        private boolean isRetrying() {
            return retrying;
        }

        private void resetRetryTime() {
            lastRetryTime = AppUtil.getElapsedRealtime();
        }

        private void setResource(ScanResult2 resource) {
            this.resource = resource;
        }

        private void setMaintenanceFlag(boolean maintenanceFlag) {
            this.maintenanceFlag = maintenanceFlag;
        }

        private ResourceConnection setKeepConnected(boolean keepConnected) {
            this.keepConnected = keepConnected;
            return this;
        }

        private ResourceConnection setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        private ResourceConnection setScanning(boolean scanning) {
            this.scanning = scanning;
            return this;
        }

        private void setNoMaintenance(boolean noMaintenance) {
            this.noMaintenance = noMaintenance;
        }

        private boolean isNoMaintenance() {
            return noMaintenance;
        }

        static BleResourceCallback callbackOf(ResourceConnection connection) {
            return connection.callback;
        }

        static boolean keepConnectedOf(ResourceConnection connection) {
            return connection.keepConnected;
        }

        static ScanResult2 resourceOf(ResourceConnection connection) {
            return connection.resource;
        }

        static boolean shouldRetry(ResourceConnection connection, int errorCode) {
            return connection.shouldRetry(errorCode);
        }

        static BleResourceCallback getCallback(ResourceConnection connection) {
            return connection.getCallback();
        }

        static ScanResult2 getResource(ResourceConnection connection) {
            return connection.getResource();
        }

        static long timeSinceLastRetry(ResourceConnection connection) {
            return connection.timeSinceLastRetry();
        }

        static int getRetryCount(ResourceConnection connection) {
            return connection.getRetryCount();
        }

        static boolean isExpired(ResourceConnection connection) {
            return connection.isExpired();
        }

        static boolean isMaintenanceFlag(ResourceConnection connection) {
            return connection.isMaintenanceFlag();
        }

        static boolean isKeepConnected(ResourceConnection connection) {
            return connection.isKeepConnected();
        }

        static boolean isRetrying(ResourceConnection connection) {
            return connection.isRetrying();
        }

        static void resetRetryTime(ResourceConnection connection) {
            connection.resetRetryTime();
        }

        static void scheduleRetry(ResourceConnection connection, int errorCode) {
            connection.scheduleRetry(errorCode);
        }

        static void setResource(ResourceConnection connection, ScanResult2 resource) {
            connection.setResource(resource);
        }

        static ResourceConnection close(ResourceConnection connection) {
            return connection.close();
        }

        static void setMaintenanceFlag(ResourceConnection connection, boolean maintenanceFlag) {
            connection.setMaintenanceFlag(maintenanceFlag);
        }

        static ResourceConnection setKeepConnected(ResourceConnection connection, boolean keepConnected) {
            return connection.setKeepConnected(keepConnected);
        }

        static ResourceConnection setRetryCount(ResourceConnection connection, int retryCount) {
            return connection.setRetryCount(retryCount);
        }

        static void setRetrying(ResourceConnection connection, boolean retrying) {
            connection.setRetrying(retrying);
        }

        static ResourceConnection setScanning(ResourceConnection connection, boolean scanning) {
            return connection.setScanning(scanning);
        }

        static void setNoMaintenance(ResourceConnection connection, boolean noMaintenance) {
            connection.setNoMaintenance(noMaintenance);
        }

        static boolean isNoMaintenance(ResourceConnection connection) {
            return connection.isNoMaintenance();
        }

        /**
         * Milliseconds since startTime on AppUtil's elapsed-realtime clock.
         */
        private long elapsedTime() {
            return AppUtil.getElapsedRealtime() - startTime;
        }

        private BleResourceCallback getCallback() {
            return callback;
        }
    }

    /**
     * Configures and drives ACRA. init posts the setup to a handler named "ACRA" at most once:
     * initTask is non-null while setup is pending, and initialized becomes true once it has run,
     * with or without a report URI. sendReport reaches ACRA only after that.
     */
    public static final class ErrorReport {
        private static Runnable initTask;
        private static boolean initialized;

        public static final void init(final Context context, final Class buildConfigClass) {
            if (!initialized && initTask == null) {
                AppUtil.getHandler("ACRA").post(initTask = new Runnable() {
                    @Override
                    public void run() {
                        CoreConfigurationBuilder builder = new CoreConfigurationBuilder((Application) context.getApplicationContext());
                        // Reports include the last 1000 logcat lines with timestamps.
                        builder.setLogcatArguments("-t", "1000", "-v", "time");
                        builder.setBuildConfigClass(buildConfigClass);
                        // The report URI comes from the app's manifest meta-data. Without it, no
                        // sender is configured and setup ends early.
                        String uri = AppUtil.getMetaDataString(context, "oblenex.error.report.uri");
                        if (uri == null) {
                            AppUtil.logInfo(TAG,
                                    "Error report URI not specified, error report sending disabled!");
                            ErrorReport.setInitialized(true);
                            return;
                        }
                        AppUtil.logInfo(TAG, "Error report URI: " + uri);
                        Map<String, String> headers = new HashMap<>();
                        headers.put("X-Oblenex-ApiKey", "YOUR_API_KEY");
                        builder.setReportFormat(StringFormat.JSON);
                        // Reports are sent as JSON by HTTP POST to that URI, with an API key
                        // header.
                        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class).setHttpMethod(HttpSender.Method.POST).setHttpHeaders(headers).setUri(uri).setEnabled(true);
                        // The report dialog uses resource IDs taken from ErrorReportResources.
                        builder.getPluginConfigurationBuilder(DialogConfigurationBuilder.class).setResText(ErrorReportResources.text).setResTitle(ErrorReportResources.title)
                                .setResCommentPrompt(ErrorReportResources.comment).setResIcon(ErrorReportResources.icon)
                                .setResPositiveButtonText(ErrorReportResources.positiveButton).setResNegativeButtonText(ErrorReportResources.negativeButton)
                                .setEnabled(true);
                        ACRA.init((Application) context.getApplicationContext(), builder, true);
                        ACRA.DEV_LOGGING = true;
                        ErrorReport.setInitialized(true);
                        // Clearing initTask marks setup as no longer pending; the initialized flag
                        // still stops a second init.
                        ErrorReport.setInitTask(null);
                    }
                });
            }
        }

        /**
         * Wraps the text as the OBLENEX_MESSAGE property.
         */
        public static final void sendMessage(String message, boolean crash) {
            Properties properties = new Properties();
            properties.setProperty("OBLENEX_MESSAGE", message);
            sendReport(properties, crash);
        }

        /**
         * When logged in, the user's email and the current resource ID in hex are added; if either
         * lookup fails, that key is left out. Example: the placeholder connection has no resource,
         * so getIdBytes throws and no OBLENEX_RESOURCE key is added. Nothing is sent before init
         * has completed.
         */
        public static final void sendReport(Properties properties, boolean crash) {
            if (properties != null && MainLogic.isLoggedIn()) {
                try {
                    properties.setProperty("OBLENEX_USER", MainLogic.getUserProfile(false).getEmail());
                } catch (Throwable e) {
                    // The report is sent without the user
                }
                try {
                    ResourceConnection connection = OblenexApi.currentConnection(OblenexApi.getInstance());
                    if (connection != null) {
                        properties.setProperty("OBLENEX_RESOURCE",
                                AppUtil.bytesToHex(ResourceConnection.getResource(connection).getIdBytes()));
                    }
                } catch (Throwable e) {
                    // The report is sent without the resource
                }
            }
            if (initialized) {
                ErrorReporter errorReporter = ACRA.getErrorReporter();
                if (properties != null) {
                    for (String key : properties.stringPropertyNames()) {
                        errorReporter.putCustomData(key, properties.getProperty(key));
                    }
                }
                // crash selects handleException; otherwise handleSilentException sends without
                // notifying the user. Both carry a fixed "User initiated" exception.
                if (crash) {
                    errorReporter.handleException(new Exception("User initiated"));
                } else {
                    errorReporter.handleSilentException(new Exception("User initiated"));
                }
            }
        }

        static void setInitTask(Runnable task) {
            initTask = task;
        }

        static void setInitialized(boolean value) {
            initialized = value;
        }

        public static final String getErrorName(int errorCode) {
            return OblenexApi.errorNameForward(errorCode);
        }

        /**
         * With null properties, no user, resource or custom data is added, because that step needs
         * a properties object.
         */
        public static final void sendReport() {
            sendReport(null);
        }

        public static final void sendReport(Properties properties) {
            sendReport(properties, false);
        }
    }

    public interface AuthTokenListener {
        void onAuthenticationTokenExpired(OblenexApi oblenexApi);
    }

    /**
     * Implemented by the class named through setNotifierClass. It is created by reflection, so it
     * needs a public no-argument constructor.
     */
    public interface Notifier {
        void onNotify(Context context, OblenexApi oblenexApi);
    }

    public interface InstallationListCallback {
        void onError(int errorCode);

        void onSuccess(List<InstallationRequest> installations);
    }

    public interface ResourceTypeListCallback {
        void onError(int errorCode);

        void onSuccess(List<DeviceInfo> resourceTypes);
    }

    public interface UserProfileCallback {
        void onError(int errorCode);

        void onSuccess(ResourceWrapper2 profile);
    }

    /**
     * Errors arrive as codes named in errorMessages.
     */
    public interface ResultCallback {
        void onError(int errorCode);

        void onSuccess();
    }

    public interface ResourceCallback {
        void onResult(ScanResult2 resource);
    }

    /**
     * onError receives 56 when background scanning stops.
     */
    public interface BackgroundScanCallback {
        void onError(int errorCode);

        void onResourceFound(ScanResult2 resource);

        void onResourceLost(ScanResult2 resource);
    }

    /**
     * Each callback interface extends the next: NfcResourceCallback, BleResourceCallback,
     * MaintenanceResourceCallback, then this one. notifyMaintenanceComplete only calls callbacks
     * that are at least MaintenanceResourceCallback.
     */
    public interface FullResourceCallback extends MaintenanceResourceCallback {
        void onResourceConnecting(ScanResult2 resource);

        void onResourceConnected(ScanResult2 resource);

        void onResourceDisconnected(ScanResult2 resource);
    }

    public interface MaintenanceResourceCallback extends BleResourceCallback {
        void onMaintenanceComplete(ScanResult2 resource);
    }

    public interface BleResourceCallback extends NfcResourceCallback {
        void onResourceNotFound(ScanResult2 resource);

        void onResourcesFound(List<ScanResult2> resources, ResourceCallback selectionCallback);
    }

    public interface NfcResourceCallback {
        void onAccessGranted(ScanResult2 resource);

        void onAccessDenied(ScanResult2 resource, int errorCode);

        void onAccessError(ScanResult2 resource, int errorCode);
    }

    /**
     * Replaces the default exchange listener for one resource update. The finished flag keeps a
     * result from being reported twice: the first outcome sets the request's state, calls finish
     * and reports on the main looper. Connection and status events are passed to the default
     * listener.
     */
    private static class ResourceUpdateListener implements ApduCallback.ExchangeCallback {
        private boolean finished = false;
        private OblenexApi service;
        private ReservationRequest task;
        private ApduCallback.ExchangeCallback delegate;

        private ResourceUpdateListener(OblenexApi service, ReservationRequest task, ApduCallback.ExchangeCallback delegate) {
            this.service = service;
            this.task = task;
            this.delegate = delegate;
        }

        /**
         * Reports 51 (ERROR_RESOURCE_UPDATE_FAILED).
         */
        private void notifyUpdateFailed() {
            try {
                task.getErrorListener().onError(task, 51);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        private void notifySuccess() {
            try {
                task.getSuccessListener().onSucceeded(task);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        private void notifyError(int errorCode) {
            try {
                task.getErrorListener().onError(task, errorCode);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        /**
         * The first byte names the failed step, as the logs show, and maps to a progress index: 53
         * to 3, 54 to 4, 56 to 6, 57 to 5. Each is recorded in MainLogic under the ticket with
         * status 3 and then reported. Other bytes are ignored; an empty array throws, and the
         * exception is logged.
         */
        private void handleStepFailed(byte[] data) {
            try {
                switch (data[0]) {
                    case 53:
                        AppUtil.logInfo(TAG, "failed: SET_TIME, calling ProgressListener.onProgressChange()...");
                        MainLogic.setResourceUpdateProgress(task.getOwner().getTicketId(), 3, 3);
                        task.getProgressListener().onProgress(task, 3, 3);
                        break;
                    case 54:
                        AppUtil.logInfo(TAG, "failed: DESFIRE, calling ProgressListener.onProgressChange()...");
                        MainLogic.setResourceUpdateProgress(task.getOwner().getTicketId(), 4, 3);
                        task.getProgressListener().onProgress(task, 4, 3);
                        break;
                    case 56:
                        AppUtil.logInfo(TAG,
                                "failed: RESOURCE_CONFIG, calling ProgressListener.onProgressChange()...");
                        MainLogic.setResourceUpdateProgress(task.getOwner().getTicketId(), 6, 3);
                        task.getProgressListener().onProgress(task, 6, 3);
                        break;
                    case 57:
                        AppUtil.logInfo(TAG,
                                "failed: BLE_CONFIG, calling ProgressListener.onProgressChange()...");
                        MainLogic.setResourceUpdateProgress(task.getOwner().getTicketId(), 5, 3);
                        task.getProgressListener().onProgress(task, 5, 3);
                        break;
                    default:
                        break;
                }
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        /**
         * Progress step 7 tracks fetching the configuration: status 1 when it starts, 2 when it is
         * received, and 3 when it fails or is rejected.
         */
        private void notifyConfigStarted() {
            try {
                task.getProgressListener().onProgress(task, 7, 1);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        /**
         * Reports progress 7 with status 3, then error 1 (ERROR_UNKNOWN). Each call is guarded on
         * its own, so the second still runs if the first throws.
         */
        private void notifyConfigFailed() {
            try {
                task.getProgressListener().onProgress(task, 7, 3);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
            try {
                task.getErrorListener().onError(task, 1);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        /**
         * Maps the rejection's result name to a code: forbidden gives 57, token expired 29, no
         * internet 2, and anything else 1. A null name makes the string switch throw; the catch
         * logs it, and no error reaches the listener.
         */
        private void notifyConfigRejected(ResourceConfig2 config) {
            try {
                task.getProgressListener().onProgress(task, 7, 3);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
            try {
                String result = config.getName();
                switch (result) {
                    case "RESULT_ACCESS_FORBIDDEN":
                        task.getErrorListener().onError(task, 57);
                        break;
                    case "RESULT_AUTH_TOKEN_EXPIRED":
                        task.getErrorListener().onError(task, 29);
                        break;
                    case "RESULT_NO_INTERNET":
                        task.getErrorListener().onError(task, 2);
                        break;
                    default:
                        task.getErrorListener().onError(task, 1);
                        break;
                }
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        private void notifyConfigReceived() {
            try {
                task.getProgressListener().onProgress(task, 7, 2);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        /**
         * Uses the same step mapping as handleStepFailed, with status 2.
         */
        private void handleStepSucceeded(byte[] data) {
            try {
                switch (data[0]) {
                    case 53:
                        AppUtil.logInfo(TAG, "success: SET_TIME");
                        MainLogic.setResourceUpdateProgress(task.getOwner().getTicketId(), 3, 2);
                        task.getProgressListener().onProgress(task, 3, 2);
                        break;
                    case 54:
                        AppUtil.logInfo(TAG, "success: DESFIRE");
                        MainLogic.setResourceUpdateProgress(task.getOwner().getTicketId(), 4, 2);
                        task.getProgressListener().onProgress(task, 4, 2);
                        break;
                    case 56:
                        AppUtil.logInfo(TAG, "success: RESOURCE_CONFIG");
                        MainLogic.setResourceUpdateProgress(task.getOwner().getTicketId(), 6, 2);
                        task.getProgressListener().onProgress(task, 6, 2);
                        break;
                    case 57:
                        AppUtil.logInfo(TAG, "success: BLE_CONFIG");
                        MainLogic.setResourceUpdateProgress(task.getOwner().getTicketId(), 5, 2);
                        task.getProgressListener().onProgress(task, 5, 2);
                        break;
                    default:
                        break;
                }
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        /**
         * Reports -13 (ERROR_RESOURCE_DISCONNECTED).
         */
        private void notifyDisconnected() {
            try {
                task.getErrorListener().onError(task, -13);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        /**
         * Reports -12 (ERROR_RESOURCE_OUT_OF_RANGE).
         */
        private void notifyNotFound() {
            try {
                task.getErrorListener().onError(task, -12);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        /**
         * Marks the listener finished, hands events back to the default listener and frees the
         * service's update slot. mResourceUpdateHandler still points here, which is how the cancel
         * path sees the listener as finished.
         */
        private void finish() {
            AppUtil.logInfo(TAG, "resource update -> onFinished()");
            finished = true;
            OblenexApi.registerListener(service, OblenexApi.getExchangeListener(service));
            OblenexApi.setResourceUpdateTask(service, null);
        }

        /**
         * Access denied ends the update: the resource is created or refreshed from the info, the
         * ticket is set to "PENDING", the state becomes 4 and the app gets 51. A failed status
         * write is only logged.
         */
        @Override
        public void onAccessDenied(ResourceInfo info) {
            AppUtil.logInfo(TAG, "resource update -> onAccessDenied()");
            if (isFinished()) {
                AppUtil.logInfo(TAG,
                        "Resource update has been finished previously due to an error, ignore access denied functionality");
                return;
            }
            if (task.getResource() == null) {
                task.setResource(new ScanResult2(info));
            }
            task.getResource().updateInfo(info);
            try {
                MainLogic.setResourceUpdateStatus(task.getOwner().getTicketId(), "PENDING");
            } catch (BleException e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
            task.setState(4);
            finish();
            OblenexApi.runOnMainThreadForward(() -> notifyUpdateFailed());
        }

        /**
         * Unlike the other outcomes, this does not check finished, so it reports -12 even after an
         * earlier outcome.
         */
        @Override
        public void onResourceNotFound(ResourceInfo info) {
            AppUtil.logInfo(TAG, "resource update -> onResourceNotFound()");
            task.setState(4);
            finish();
            OblenexApi.runOnMainThreadForward(() -> notifyNotFound());
        }

        /**
         * The Bluetooth-level codes -10, -3 and -2 go to the default listener without ending the
         * update when there is no info or the info comes from a background scan; -7 always does.
         * Any other code ends an unfinished update with state 4 and passes the code on. Example:
         * -2 with a foreground info ends the update and reports -2.
         */
        @Override
        public void onError(int errorCode, ResourceInfo info) {
            AppUtil.logInfo(TAG, "resource update -> onError()");
            if (errorCode == -10 || errorCode == -3 || errorCode == -2) {
                if (info == null || info.isBackgroundScan()) {
                    delegate.onError(errorCode, info);
                    return;
                }
            } else if (errorCode == -7) {
                delegate.onError(errorCode, info);
                return;
            }
            if (isFinished()) {
                AppUtil.logInfo(TAG,
                        "Resource update has been finished previously due to an error, ignoring this error");
                return;
            }
            task.setState(4);
            finish();
            OblenexApi.runOnMainThreadForward(() -> notifyError(errorCode));
        }

        /**
         * Uses the shared default handling of maintenance results.
         */
        @Override
        public void onMaintenanceComplete(ResourceInfo info, ResourceBundle bundle) {
            AppUtil.logInfo(TAG, "resource update -> onMaintenanceComplete()");
            OblenexApi.defaultOnMaintenanceComplete(info, bundle);
        }

        /**
         * Called when a maintenance session begins. finished is reset so this session's outcome is
         * reported, and the request moves to state 2 unless it is in state 3 or 5. All flags are
         * requested.
         */
        @Override
        public ble.resource.ResourceFlags onResourceMaintenance(ResourceInfo info) {
            AppUtil.logInfo(TAG, "resource update -> onResourceMaintenance()");
            finished = false;
            ReservationRequest request = task;
            if (request != null) {
                int state = request.getState();
                if (state != 3 && state != 5) {
                    task.setState(2);
                }
            }
            return new ble.resource.ResourceFlags.ResourceFlagsBuilder().setAll().build();
        }

        /**
         * An unsupported protocol version ends the update with 273
         * (ERROR_RESOURCE_REQUIRES_APP_UPDATE) and aborts the bundle. Requests in state 5 or 3 get
         * an empty bundle, as the logs explain. Otherwise the configuration is fetched from
         * MainLogic for the ticket and resource, and each part is added unless its status is 2 or
         * its data is null.
         */
        @Override
        public ResourceBundle onResourceConfiguration(ResourceInfo info) {
            AppUtil.logInfo(TAG, "resource update -> onResourceConfiguration()");
            ResourceBundle.ResourceBundleBuilder builder = new ResourceBundle.ResourceBundleBuilder();
            if (!AppUtil.isProtocolVersionSupported(info.getProtocolVersion(), true)) {
                AppUtil.logInfo(TAG,
                        "This version Acme SDK does not support this resource protocol version: " + info.getProtocolVersion()
                        + ", update required!");
                onError(273, info);
                return builder.setAborted().build();
            }
            if (task.getState() == 5) {
                AppUtil.logInfo(TAG,
                        "Resource update was successful, we will just run regular opening procedure");
                return builder.build();
            }
            if (task.getState() == 3) {
                AppUtil.logInfo(TAG, "Resource update was cancelled, we should not be here");
                return builder.build();
            }
            ResourceDetails details = new ResourceDetails();
            details.setResourceId(AppUtil.bytesToHex(task.getOwner().getResourceId()));
            details.setMacAddress(info.getMacAddress());
            details.setSerialNumber(info.getResourceIdText());
            details.setFirmwareInfo(AppUtil.bytesToHex(info.getManufacturer()));
            details.setBuildHash(AppUtil.bytesToHex(info.getModel()));
            details.setProtocolVersion(info.getProtocolVersion());
            OblenexApi.runOnMainThreadForward(() -> notifyConfigStarted());
            ResourceConfig2 config = MainLogic.getResourceUpdateConfig(task.getOwner().getTicketId(), info.getResourceId());
            // Checked again after the fetch. If an outcome finished the update meanwhile, an empty
            // bundle is returned and no configuration progress is reported.
            if (isFinished()) {
                AppUtil.logInfo(TAG,
                        "Resource update has been finished previously due to an error, skipping resource update functionality");
                return builder.build();
            }
            // A missing configuration ends the update with progress 7 failed and error 1. A
            // configuration that is not enabled ends it with a code taken from its result name.
            if (config == null) {
                finish();
                OblenexApi.runOnMainThreadForward(() -> notifyConfigFailed());
                return builder.build();
            }
            if (!config.isEnabled()) {
                finish();
                OblenexApi.runOnMainThreadForward(() -> notifyConfigRejected(config));
                return builder.build();
            }
            OblenexApi.runOnMainThreadForward(() -> notifyConfigReceived());
            AppUtil.logInfo(TAG, "Resource config received from database");
            AppUtil.logInfo(TAG, "Set time status: " + config.getSetTimeStatus() + " Set time value: "
                    + AppUtil.bytesToBase64(config.getSetTime()));
            AppUtil.logInfo(TAG, "BLE config status: " + config.getBleStatus() + " BLE config value: "
                    + AppUtil.bytesToBase64(config.getBleConfig()));
            AppUtil.logInfo(TAG,
                    "Desfire config status: " + config.getDesfireStatus() + " Desfire config value: "
                    + AppUtil.bytesToBase64(config.getDesfireConfig()));
            if (config.getSetTimeStatus() != 2) {
                byte[] data = config.getSetTime();
                if (data != null) {
                    builder.setSetTimeCommand(data);
                }
            }
            if (config.getBleStatus() != 2) {
                byte[] data = config.getBleConfig();
                if (data != null) {
                    builder.setBleConfig(data);
                }
            }
            if (config.getDesfireStatus() != 2) {
                byte[] data = config.getDesfireConfig();
                if (data != null) {
                    builder.setDesfireConfig(data);
                }
            }
            if (config.getResourceConfigStatus() != 2) {
                List<ResourceConfig2.ConfigEntry> entries = config.getResourceConfig();
                if (entries != null) {
                    // The "installation.omit.resource.config" preference also skips the resource
                    // configuration during updates.
                    if (Preferences.getInstance().getBoolean("installation.omit.resource.config")) {
                        AppUtil.logInfo(TAG, "WARNING: ResourceConfig TLV will not be used during installation!");
                    } else {
                        Iterator<ResourceConfig2.ConfigEntry> iterator = entries.iterator();
                        try {
                            // Each entry's key bytes are appended in list order into one array,
                            // and an empty result is not set on the bundle. Example: entries with
                            // 3-byte and 5-byte keys give one 8-byte configuration.
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            while (iterator.hasNext()) {
                                stream.write(iterator.next().getKey());
                            }
                            if (stream.size() > 0) {
                                builder.setResourceConfig(stream.toByteArray());
                            }
                        } catch (IOException e) {
                            AppUtil.logInfo(TAG,
                                    "WARNING: ResourceConfig not done due to IOException: " + e.getMessage());
                        }
                    }
                }
            }
            // A test token is included when present.
            byte[] testToken = config.getTestToken();
            if (testToken != null) {
                builder.setTestToken(testToken);
            }
            builder.setClosed(true);
            // Step results reported by the resource are moved to the main looper before progress
            // is recorded and reported.
            builder.setStepSucceededListener(data -> onStepSucceeded(data));
            builder.setStepFailedListener(data -> onStepFailed(data));
            return builder.build();
        }

        /**
         * On success, the ticket is set to "COMPLETE" in MainLogic and to "TESTING" for both
         * status and test status in PreferenceStore, then the state becomes 5 and the success
         * listener runs. If the MainLogic write throws, the local writes after it are skipped, but
         * success is still reported.
         */
        @Override
        public void onAccessGranted(ResourceInfo info) {
            AppUtil.logInfo(TAG, "resource update -> onAccessGranted()");
            if (isFinished()) {
                AppUtil.logInfo(TAG,
                        "Resource update has been finished previously due to an error, ignore access granted functionality");
                return;
            }
            if (task.getResource() == null) {
                task.setResource(new ScanResult2(info));
            }
            task.getResource().updateInfo(info);
            try {
                MainLogic.setResourceUpdateStatus(task.getOwner().getTicketId(), "COMPLETE");
                PreferenceStore.getInstance(AppUtil.getContext()).setResourceUpdateStatus(task.getOwner().getTicketId(), "TESTING");
                PreferenceStore.getInstance(AppUtil.getContext()).setResourceUpdateTestStatus(task.getOwner().getTicketId(), "TESTING");
            } catch (BleException e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
            task.setState(5);
            finish();
            OblenexApi.runOnMainThreadForward(() -> notifySuccess());
        }

        /**
         * Reports -13 only when no outcome has finished the update yet.
         */
        @Override
        public void onResourceDisconnected(BleResourceInfo resourceInfo) {
            AppUtil.logInfo(TAG, "resource update -> onResourceDisconnected()");
            if (!finished) {
                finish();
                OblenexApi.runOnMainThreadForward(() -> notifyDisconnected());
            }
        }

        static boolean isFinished(ResourceUpdateListener listener) {
            return listener.isFinished();
        }

        static void finish(ResourceUpdateListener listener) {
            listener.finish();
        }

        private boolean isFinished() {
            return finished;
        }

        private void onStepFailed(byte[] data) {
            OblenexApi.runOnMainThreadForward(() -> handleStepFailed(data));
        }

        private void onStepSucceeded(byte[] data) {
            OblenexApi.runOnMainThreadForward(() -> handleStepSucceeded(data));
        }

        /**
         * Connection errors, connects and status changes are passed to the default listener
         * unchanged.
         */
        @Override
        public void onConnectionError(BleResourceInfo resourceInfo, int errorCode) {
            delegate.onConnectionError(resourceInfo, errorCode);
        }

        @Override
        public void onResourceDiscovered(BleResourceInfo resourceInfo) {}

        @Override
        public void onResourceConnected(BleResourceInfo resourceInfo) {
            delegate.onResourceConnected(resourceInfo);
        }

        @Override
        public void onResourceIdentified(BleResourceInfo resourceInfo) {}

        @Override
        public void onStatusChanged(BleResourceInfo resourceInfo, int status) {
            delegate.onStatusChanged(resourceInfo, status);
        }

        @Override
        public void onSelectResource(BleResourceInfo[] resourceInfos, ApduCallback.ResourceSelector selector) {
            AppUtil.logInfo(TAG, "resource update -> onSelectResource()");
        }
    }

    /**
     * Replaces the default exchange listener for one installation. It mirrors
     * ResourceUpdateListener, adding a key update step, stored installation results, an
     * already-installed check and a special case for one manufacturer and model pair.
     */
    private static class InstallationListener implements ApduCallback.ExchangeCallback {
        private boolean finished = false;
        private OblenexApi service;
        private Connection task;
        private ApduCallback.ExchangeCallback delegate;

        private InstallationListener(OblenexApi service, Connection task, ApduCallback.ExchangeCallback delegate) {
            this.service = service;
            this.task = task;
            this.delegate = delegate;
        }

        /**
         * An exact, case-sensitive match of the installation request's manufacturer and model
         * against fixed strings.
         */
        private boolean isCidronVg3(InstallationRequest info) {
            String manufacturer = info.getManufacturer();
            String model = info.getModelNumber();
            return "Cidron".equals(manufacturer) && "VG3".equals(model);
        }

        /**
         * Reports 33 (ERROR_INSTALLATION_FAILED).
         */
        private void notifyInstallFailed() {
            try {
                task.getErrorListener().onError(task, 33);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        /**
         * Reports 49 (ERROR_INSTALLATION_TEST_FAILED).
         */
        private void notifyTestFailed() {
            try {
                task.getErrorListener().onError(task, 49);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        private void notifySuccess() {
            try {
                task.getSuccessListener().onComplete(task);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        private void notifyError(int errorCode) {
            try {
                task.getErrorListener().onError(task, errorCode);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        /**
         * Uses the update listener's mapping plus 49 to step 2. Progress is recorded in MainLogic
         * under the Base64 resource ID with status 2.
         */
        private void handleStepSucceeded(byte[] data) {
            try {
                switch (data[0]) {
                    case 49:
                        AppUtil.logInfo(TAG, "success: KEY_UPDATE");
                        MainLogic.setInstallationProgress(AppUtil.toBase64String(task.getInstallationInfo().getResourceId()), 2, 2);
                        task.getProgressListener().onProgress(task, 2, 2);
                        break;
                    case 53:
                        AppUtil.logInfo(TAG, "success: SET_TIME");
                        MainLogic.setInstallationProgress(AppUtil.toBase64String(task.getInstallationInfo().getResourceId()), 3, 2);
                        task.getProgressListener().onProgress(task, 3, 2);
                        break;
                    case 54:
                        AppUtil.logInfo(TAG, "success: DESFIRE");
                        MainLogic.setInstallationProgress(AppUtil.toBase64String(task.getInstallationInfo().getResourceId()), 4, 2);
                        task.getProgressListener().onProgress(task, 4, 2);
                        break;
                    case 56:
                        AppUtil.logInfo(TAG, "success: RESOURCE_CONFIG");
                        MainLogic.setInstallationProgress(AppUtil.toBase64String(task.getInstallationInfo().getResourceId()), 6, 2);
                        task.getProgressListener().onProgress(task, 6, 2);
                        break;
                    case 57:
                        AppUtil.logInfo(TAG, "success: BLE_CONFIG");
                        MainLogic.setInstallationProgress(AppUtil.toBase64String(task.getInstallationInfo().getResourceId()), 5, 2);
                        task.getProgressListener().onProgress(task, 5, 2);
                        break;
                    default:
                        break;
                }
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        /**
         * The failure counterpart of handleStepSucceeded, recording status 3.
         */
        private void handleStepFailed(byte[] data) {
            try {
                switch (data[0]) {
                    case 49:
                        AppUtil.logInfo(TAG, "failed: KEY_UPDATE, calling ProgressListener.onProgressChange()...");
                        MainLogic.setInstallationProgress(AppUtil.toBase64String(task.getInstallationInfo().getResourceId()), 2, 3);
                        task.getProgressListener().onProgress(task, 2, 3);
                        break;
                    case 53:
                        AppUtil.logInfo(TAG, "failed: SET_TIME, calling ProgressListener.onProgressChange()...");
                        MainLogic.setInstallationProgress(AppUtil.toBase64String(task.getInstallationInfo().getResourceId()), 3, 3);
                        task.getProgressListener().onProgress(task, 3, 3);
                        break;
                    case 54:
                        AppUtil.logInfo(TAG,
                                "failed: DESFIRE, calling ProgressListener.onProgressChange()...");
                        MainLogic.setInstallationProgress(AppUtil.toBase64String(task.getInstallationInfo().getResourceId()), 4, 3);
                        task.getProgressListener().onProgress(task, 4, 3);
                        break;
                    case 56:
                        AppUtil.logInfo(TAG,
                                "failed: RESOURCE_CONFIG, calling ProgressListener.onProgressChange()...");
                        MainLogic.setInstallationProgress(AppUtil.toBase64String(task.getInstallationInfo().getResourceId()), 6, 3);
                        task.getProgressListener().onProgress(task, 6, 3);
                        break;
                    case 57:
                        AppUtil.logInfo(TAG,
                                "failed: BLE_CONFIG, calling ProgressListener.onProgressChange()...");
                        MainLogic.setInstallationProgress(AppUtil.toBase64String(task.getInstallationInfo().getResourceId()), 5, 3);
                        task.getProgressListener().onProgress(task, 5, 3);
                        break;
                    default:
                        break;
                }
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        /**
         * The state is set to 4 at once, on the calling thread, so a later access denied is
         * reported as a failed installation (33) rather than a failed test (49).
         */
        private void onStepFailed(byte[] data) {
            task.setState(4);
            OblenexApi.runOnMainThreadForward(() -> handleStepFailed(data));
        }

        private void notifyConfigStarted() {
            try {
                task.getProgressListener().onProgress(task, 7, 1);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        private void notifyConfigFailed() {
            try {
                task.getProgressListener().onProgress(task, 7, 3);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
            try {
                task.getErrorListener().onError(task, 1);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        private void notifyConfigRejected(ResourceConfig config) {
            try {
                task.getProgressListener().onProgress(task, 7, 3);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
            try {
                String result = config.getNote();
                switch (result) {
                    case "RESULT_ACCESS_FORBIDDEN":
                        task.getErrorListener().onError(task, 57);
                        break;
                    case "RESULT_AUTH_TOKEN_EXPIRED":
                        task.getErrorListener().onError(task, 29);
                        break;
                    case "RESULT_ADD_NEW_RESOURCE_FAILED_ALREADY_INSTALLED":
                        task.getErrorListener().onError(task, 38);
                        break;
                    case "RESULT_ADD_NEW_RESOURCE_FAILED_INTERNAL_SERVER_ERROR":
                        task.getErrorListener().onError(task, 39);
                        break;
                    case "RESULT_ADD_NEW_RESOURCE_FAILED":
                        task.getErrorListener().onError(task, 40);
                        break;
                    case "RESULT_NO_INTERNET":
                        task.getErrorListener().onError(task, 2);
                        break;
                    case "RESULT_ADD_NEW_RESOURCE_FAILED_SERIAL_NUMBER_ALREADY_EXISTS":
                        task.getErrorListener().onError(task, 41);
                        break;
                    default:
                        task.getErrorListener().onError(task, 1);
                        break;
                }
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        private void notifyConfigReceived() {
            try {
                task.getProgressListener().onProgress(task, 7, 2);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        private void notifyDisconnected() {
            try {
                task.getErrorListener().onError(task, -13);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        private void notifyNotFound() {
            try {
                task.getErrorListener().onError(task, -12);
            } catch (Throwable e) {
                AppUtil.logError(TAG, e.getMessage(), e);
            }
        }

        /**
         * Like ResourceUpdateListener.finish, but frees the installation slot.
         */
        private void finish() {
            AppUtil.logInfo(TAG, "install -> onFinished()");
            finished = true;
            OblenexApi.registerListener(service, OblenexApi.getExchangeListener(service));
            OblenexApi.setInstallTask(service, null);
        }

        /**
         * When a step has already failed (state 4), the installation is reported as failed with
         * 33. Otherwise the installation is recorded as completed and stored locally as "TESTING"
         * with the resource's address and serial, yet the app gets 49
         * (ERROR_INSTALLATION_TEST_FAILED).
         */
        @Override
        public void onAccessDenied(ResourceInfo info) {
            AppUtil.logInfo(TAG, "install -> onAccessDenied()");
            if (isFinished()) {
                AppUtil.logInfo(TAG,
                        "Installation has been finished previously due to an error, ignore access denied functionality");
                return;
            }
            if (task.getState() == 4) {
                AppUtil.logInfo(TAG, "Installation failed before the test token was tested");
                finish();
                OblenexApi.runOnMainThreadForward(() -> notifyInstallFailed());
                return;
            }
            if (task.getResource() == null) {
                task.setResource(new ScanResult2(info));
            }
            ScanResult2 resource = task.getResource().updateInfo(info);
            try {
                MainLogic.setInstallationResult(task.getInstallationInfo().getId(), resource.getSerialNumber(), true, "COMPLETED");
                PreferenceStore.getInstance(AppUtil.getContext()).setInstallationStatus(task.getInstallationInfo().getId(), "TESTING");
                PreferenceStore.getInstance(AppUtil.getContext()).setResourceStatus(resource.getId(), "TESTING");
                PreferenceStore.getInstance(AppUtil.getContext()).setInstallationResource(task.getInstallationInfo().getId(),
                        resource.getAddress(), resource.getSerialNumber());
            } catch (BleException e) {
                e.printStackTrace();
            }
            task.setState(4);
            finish();
            OblenexApi.runOnMainThreadForward(() -> notifyTestFailed());
        }

        /**
         * Has no finished check, so it reports -12 even after an earlier outcome.
         */
        @Override
        public void onResourceNotFound(ResourceInfo info) {
            AppUtil.logInfo(TAG, "install -> onResourceNotFound()");
            task.setState(4);
            finish();
            OblenexApi.runOnMainThreadForward(() -> notifyNotFound());
        }

        /**
         * Uses the same pass-through rules as ResourceUpdateListener.onError before any special
         * handling.
         */
        @Override
        public void onError(int errorCode, ResourceInfo info) {
            AppUtil.logInfo(TAG, "install -> onError()");
            if (errorCode == -10 || errorCode == -3 || errorCode == -2) {
                if (info == null || info.isBackgroundScan()) {
                    delegate.onError(errorCode, info);
                    return;
                }
            } else if (errorCode == -7) {
                delegate.onError(errorCode, info);
                return;
            }
            // Cidron VG3 locks report a GATT read failure after a successful installation
            if (errorCode == -15 && info.getManufacturer() != null && new String(info.getManufacturer()).startsWith("Cidron")
                    && isCidronVg3(task.getInstallationInfo())) {
                // The -15 error becomes a success only when two conditions hold. The info's
                // manufacturer bytes, decoded with the platform charset, must start with the fixed
                // name, and the request must match manufacturer and model exactly. onAccessGranted
                // then records the result unless the task is already finished.
                AppUtil.logInfo(TAG,
                        "WARNING: GATT read failure occured while installing Cidron/VG3 resource, ignoring the error");
                onAccessGranted(info);
                return;
            }
            // A finished installation ignores any later error.
            if (isFinished()) {
                AppUtil.logInfo(TAG,
                        "Installation has been finished previously due to an error, ignoring this error");
                return;
            }
            task.setState(4);
            finish();
            OblenexApi.runOnMainThreadForward(() -> notifyError(errorCode));
        }

        /**
         * Same as the update listener: finished is reset, the state becomes 2 unless it is 3 or 5,
         * and all flags are requested.
         */
        @Override
        public ble.resource.ResourceFlags onResourceMaintenance(ResourceInfo info) {
            AppUtil.logInfo(TAG, "install -> onResourceMaintenance()");
            finished = false;
            Connection current = task;
            if (current != null) {
                int state = current.getState();
                if (state != 3 && state != 5) {
                    task.setState(2);
                }
            }
            return new ble.resource.ResourceFlags.ResourceFlagsBuilder().setAll().build();
        }

        /**
         * Like the update listener's version, with two differences. A token that is not an install
         * token ends the task with 34 (ERROR_RESOURCE_ALREADY_INSTALLED). The configuration is
         * fetched for the installation ID with ResourceDetails describing the resource: its ID in
         * Base64, and firmware and build values in hex.
         */
        @Override
        public ResourceBundle onResourceConfiguration(ResourceInfo info) {
            AppUtil.logInfo(TAG, "install -> onResourceConfiguration()");
            ResourceBundle.ResourceBundleBuilder builder = new ResourceBundle.ResourceBundleBuilder();
            if (!AppUtil.isProtocolVersionSupported(info.getProtocolVersion(), true)) {
                AppUtil.logInfo(TAG,
                        "This version Acme SDK does not support this resource protocol version: " + info.getProtocolVersion()
                        + ", update required!");
                onError(273, info);
                return builder.setAborted().build();
            }
            if (task.getState() == 5) {
                AppUtil.logInfo(TAG, "Installation was successful, we will just run regular opening procedure");
                return builder.build();
            }
            if (task.getState() == 3) {
                AppUtil.logInfo(TAG, "Installation was cancelled, we should not be here");
                return builder.build();
            }
            if (!AppUtil.isInstallToken(info.getToken())) {
                finish();
                OblenexApi.runOnMainThreadForward(() -> notifyAlreadyInstalled());
                return builder.build();
            }
            ResourceDetails details = new ResourceDetails();
            details.setResourceId(AppUtil.toBase64String(task.getInstallationInfo().getResourceId()));
            details.setMacAddress(info.getMacAddress());
            details.setSerialNumber(info.getResourceIdText());
            details.setFirmwareInfo(AppUtil.bytesToHex(info.getManufacturer()));
            details.setBuildHash(AppUtil.bytesToHex(info.getModel()));
            details.setProtocolVersion(info.getProtocolVersion());
            OblenexApi.runOnMainThreadForward(() -> notifyConfigStarted());
            ResourceConfig config = MainLogic.getInstallationConfig(task.getInstallationInfo().getId(), details);
            // Checked again after the fetch. If an outcome finished the installation meanwhile, an
            // empty bundle is returned.
            if (isFinished()) {
                AppUtil.logInfo(TAG,
                        "Installation has been finished previously due to an error, skipping installation functionality");
                return builder.build();
            }
            if (config == null) {
                finish();
                OblenexApi.runOnMainThreadForward(() -> notifyConfigFailed());
                return builder.build();
            }
            // A configuration that is not acknowledged ends the installation with a code taken
            // from its note: 57, 29, 38 to 41, 2, or 1 for anything else.
            if (!config.isAcknowledged()) {
                finish();
                OblenexApi.runOnMainThreadForward(() -> notifyConfigRejected(config));
                return builder.build();
            }
            OblenexApi.runOnMainThreadForward(() -> notifyConfigReceived());
            AppUtil.logInfo(TAG, "Resource config received from database");
            AppUtil.logInfo(TAG, "Set time status: " + config.getSetTimeStatus() + " Set time value: "
                    + AppUtil.bytesToBase64(config.getSetTime()));
            AppUtil.logInfo(TAG, "Key update status: " + config.getKeyUpdateStatus() + " Key update value: "
                    + AppUtil.bytesToBase64(config.getKeyUpdate()));
            AppUtil.logInfo(TAG, "BLE config status: " + config.getBleConfigStatus() + " BLE config value: "
                    + AppUtil.bytesToBase64(config.getBleConfig()));
            AppUtil.logInfo(TAG,
                    "Resource config status: " + config.getResourceConfigStatus() + " Resource config value: "
                    + AppUtil.bytesToBase64(config.getResourceConfig()));
            // Each configuration part is added only when its status is not 2 and its data is not
            // null.
            if (config.getKeyUpdateStatus() != 2) {
                byte[] data = config.getKeyUpdate();
                if (data != null) {
                    builder.setKeyUpdate(data);
                }
            }
            if (config.getSetTimeStatus() != 2) {
                byte[] data = config.getSetTime();
                if (data != null) {
                    builder.setSetTimeCommand(data);
                }
            }
            if (config.getBleConfigStatus() != 2) {
                byte[] data = config.getBleConfig();
                if (data != null) {
                    builder.setBleConfig(data);
                }
            }
            if (config.getDesfireConfigStatus() != 2) {
                byte[] data = config.getDesfireConfig();
                if (data != null) {
                    builder.setDesfireConfig(data);
                }
            }
            if (config.getResourceConfigStatus() != 2 && config.getResourceConfig() != null) {
                // The resource configuration is skipped when the request's manufacturer equals the
                // fixed name, ignoring case, or when the "installation.omit.resource.config"
                // preference is set.
                if ("Cidron".equalsIgnoreCase(task.getInstallationInfo().getManufacturer())) {
                    AppUtil.logInfo(TAG,
                            "WARNING: ResourceConfig TLV will not be used during installation because this is Cidron resource");
                } else if (Preferences.getInstance().getBoolean("installation.omit.resource.config")) {
                    AppUtil.logInfo(TAG, "WARNING: ResourceConfig TLV will not be used during installation!");
                } else {
                    builder.setResourceConfig(config.getResourceConfig());
                }
            }
            byte[] testToken = config.getTestToken();
            if (testToken != null) {
                builder.setTestToken(testToken);
            }
            builder.setClosed(true);
            builder.setStepSucceededListener(data -> onStepSucceeded(data));
            builder.setStepFailedListener(data -> onStepFailed(data));
            return builder.build();
        }

        /**
         * On success, the result is recorded as completed with the serial, the installation and
         * resource are stored locally as "TESTING", and the address and serial are stored; then
         * the state becomes 5 and the success listener runs. If the MainLogic write throws, the
         * local writes are skipped, but success is still reported.
         */
        @Override
        public void onAccessGranted(ResourceInfo info) {
            AppUtil.logInfo(TAG, "install -> onAccessGranted()");
            if (isFinished()) {
                AppUtil.logInfo(TAG,
                        "Installation has been finished previously due to an error, ignore access granted functionality");
                return;
            }
            if (task.getResource() == null) {
                task.setResource(new ScanResult2(info));
            }
            ScanResult2 resource = task.getResource().updateInfo(info);
            try {
                MainLogic.setInstallationResult(task.getInstallationInfo().getId(), resource.getSerialNumber(), true, "COMPLETED");
                PreferenceStore.getInstance(AppUtil.getContext()).setInstallationStatus(task.getInstallationInfo().getId(), "TESTING");
                PreferenceStore.getInstance(AppUtil.getContext()).setResourceStatus(resource.getId(), "TESTING");
                PreferenceStore.getInstance(AppUtil.getContext()).setInstallationResource(task.getInstallationInfo().getId(),
                        resource.getAddress(), resource.getSerialNumber());
            } catch (BleException e) {
                e.printStackTrace();
            }
            task.setState(5);
            finish();
            OblenexApi.runOnMainThreadForward(() -> notifySuccess());
        }

        /**
         * Reports -13 only when no outcome has finished the installation yet.
         */
        @Override
        public void onResourceDisconnected(BleResourceInfo resourceInfo) {
            AppUtil.logInfo(TAG, "install -> onResourceDisconnected()");
            if (!finished) {
                finish();
                OblenexApi.runOnMainThreadForward(() -> notifyDisconnected());
            }
        }

        static boolean isFinished(InstallationListener listener) {
            return listener.isFinished();
        }

        static void finish(InstallationListener listener) {
            listener.finish();
        }

        private boolean isFinished() {
            return finished;
        }

        private void onStepSucceeded(byte[] data) {
            OblenexApi.runOnMainThreadForward(() -> handleStepSucceeded(data));
        }

        /**
         * Reports 34 (ERROR_RESOURCE_ALREADY_INSTALLED).
         */
        private void notifyAlreadyInstalled() {
            task.getErrorListener().onError(task, 34);
        }

        @Override
        public void onConnectionError(BleResourceInfo resourceInfo, int errorCode) {
            delegate.onConnectionError(resourceInfo, errorCode);
        }

        @Override
        public void onResourceDiscovered(BleResourceInfo resourceInfo) {}

        /**
         * Only logs; the default maintenance handling is not run during an installation.
         */
        @Override
        public void onMaintenanceComplete(ResourceInfo info, ResourceBundle bundle) {
            AppUtil.logInfo(TAG, "install -> onMaintenanceComplete()");
        }

        @Override
        public void onResourceConnected(BleResourceInfo resourceInfo) {
            delegate.onResourceConnected(resourceInfo);
        }

        @Override
        public void onResourceIdentified(BleResourceInfo resourceInfo) {}

        @Override
        public void onStatusChanged(BleResourceInfo resourceInfo, int status) {
            delegate.onStatusChanged(resourceInfo, status);
        }

        @Override
        public void onSelectResource(BleResourceInfo[] resourceInfos, ApduCallback.ResourceSelector selector) {
            AppUtil.logInfo(TAG, "install -> onSelectResource()");
        }
    }

}
