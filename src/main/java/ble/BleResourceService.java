/*
 * Drives Bluetooth LE discovery of, and GATT sessions with, resources exposing the FSA service.
 * Static entry points put a request in Intent extras for onStartCommand, which checks location
 * permission and adapter state on the main thread, then starts or pauses a background scan, runs a
 * timed scan, or connects to a MAC. A background scan feeds a per-MAC RSSI cache that a 500 ms
 * checker turns into found, updated and lost callbacks. A connection negotiates MTU, discovers
 * services and reads the resource ID and first command; ApduHandler then answers each command on
 * the BLE thread, and each answer is written back until the handler reports completion.
 */
package ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import app.oblenex.OblenexApi;

import app.ble.util.AppUtil;
import app.ble.util.Preferences;

import app.logic.MainLogic;

import app.resource.ApduCallback;

import apdu.ApduHandler;

import ble.resource.BleResourceInfo;

import fi.oblenex.service.resource.communication.NFCService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import app.registry.ComponentRegistry;
import app.registry.SdkComponent;

/**
 * One instance, created by getInstance, holds the scan and connection state. The static flags
 * connecting and scanRunning are read by the static isConnecting and isScanning. Bluetooth calls
 * here carry no runtime permission check of their own; onStartCommand checks fine-location
 * permission before it dispatches any scan or connect.
 */
@SuppressLint("MissingPermission")
public class BleResourceService {

	/**
	 * The 16-bit UUID is placed into the Bluetooth base UUID. The resulting string is used
	 * directly as a scan filter and is also parsed into FSA_UUID_SHORT.
	 */
	public static final String FSA_SHORT_UUID_STRING = "0000xxxx-0000-1000-8000-00805F9B34FB".replace("xxxx", "FCF2");

	/**
	 * The stack's generic GATT error (133); android-all does not publish BluetoothGatt.GATT_ERROR.
	 */
	private static final int GATT_ERROR = 133;

	/**
	 * Service UUIDs that discoverFsaService tries after connecting, in the order official, short,
	 * original, intermediate. Scan filters match only the official and short ones.
	 */
	public static final UUID FSA_UUID_ORIGINAL = UUID.fromString("00465341-0000-0000-1000-000014071969");
	public static final UUID FSA_UUID_INTERMEDIATE = UUID.fromString("00006900-0000-4000-F001-465341465341");
	public static final UUID FSA_UUID_OFFICIAL = UUID.fromString("00006900-0000-4000-4249-545741524453");
	public static final UUID FSA_UUID_SHORT = UUID.fromString(FSA_SHORT_UUID_STRING);

	/**
	 * Active service and characteristic UUIDs. They are static and overwritten by
	 * discoverFsaService on each connection, so MtuNegotiatedTask and CharacteristicTask resolve
	 * characteristics of whichever UUID set the connected device exposes. The defaults equal the
	 * official set.
	 */
	public static UUID fsaServiceUuid = UUID.fromString("00006900-0000-4000-4249-545741524453");
	public static UUID fsaReadResUuid = UUID.fromString("00006901-0000-4000-4249-545741524453");
	public static UUID fsaReadInitUuid = UUID.fromString("00006902-0000-4000-4249-545741524453");
	public static UUID fsaWriteUuid = UUID.fromString("00006903-0000-4000-4249-545741524453");
	public static UUID fsaReadContUuid = UUID.fromString("00006904-0000-4000-4249-545741524453");

	/**
	 * Static flag behind isScanning(). scanActive is the per-instance flag that the scan
	 * callbacks check.
	 */
	private static boolean scanRunning = false;
	/**
	 * Set in connectToDevice after connectGatt; cleared by closeGatt, the connect timeout, the
	 * disconnected state, and scan errors raised while Bluetooth is off. connectToDevice and
	 * connectToMac refuse a second connection while it is true.
	 */
	private static boolean connecting = false;

	/**
	 * CachedDevice.currentRssi reads instance.lastScanResultTime, so cache entries depend on this
	 * singleton having been created, which is always the case because only the instance fills the
	 * cache.
	 */
	private static BleResourceService instance = null;

	/**
	 * Fetched from the adapter again at each scan start, because the scanner object is tied to the
	 * adapter's current state.
	 */
	private BluetoothLeScanner bleScanner;
	private ScanSettings scanSettings;
	/**
	 * Shared by the scans and by scanGuard's restart. In the background scan it is null when
	 * service-UUID filtering is turned off, which makes startScan match every advertisement.
	 */
	private List<ScanFilter> scanFilters;
	/**
	 * Created on the first completed exchange and kept for the lifetime of the instance, so its
	 * averages cover every session since then.
	 */
	private ConnectionStatistics statistics = null;

	private Context context = null;
	private Handler mainHandler = null;
	private Handler bleHandler = null;
	/**
	 * Length of the timed foreground scan in ms; initiateScan overwrites it from the SCAN_PERIOD
	 * extra, with 2500 when the extra is absent.
	 */
	private long scanPeriod = 1000;
	private BluetoothAdapter bluetoothAdapter = null;
	private boolean scanActive = false;
	/**
	 * The last request given to onStartCommand. onBluetoothEnabled replays it as a foreground scan
	 * once the adapter comes up.
	 */
	private Intent startIntent = null;
	/**
	 * True after onStartCommand turned the adapter on itself. The disconnected-state handler then
	 * turns the adapter off again and clears the flag.
	 */
	private boolean autoStartPending = false;
	/**
	 * Optional MAC allow-list for the foreground scan; null or empty means every filtered device
	 * is offered to the listener.
	 */
	private List<String> knownMacs = null;
	/**
	 * Foreground scan results keyed by MAC; only the first ScanResult per MAC is kept, so its RSSI
	 * is from the first sighting.
	 */
	private HashMap<String, ScanResult> foundDevices = new HashMap<>();
	private int scanCount = 0;
	/**
	 * Handles of runnables posted on mainHandler, kept so they can be removed later: the GATT
	 * connect timeout, the 500 ms background checker, and the delayed connect-error report built
	 * by notifyResourceListener.
	 */
	private Runnable connectTimeoutTask = null;
	private Runnable scanCheckTask = null;
	private Runnable clearTask = null;
	private Runnable scanStopTask = null;
	private Runnable clearTimerTask = null;
	/**
	 * Non-null while a paused background scan waits for its 10 s delayed stop. Several methods
	 * read this as "the radio scan is still running but the caller asked for it to stop".
	 */
	private Runnable stopScanTask = null;
	/**
	 * Time pauseBackgroundScan scheduled the stop; initiateBackgroundScan compares it with 10 s to
	 * detect a stop that is overdue.
	 */
	private long pauseTime = 0;
	/**
	 * The 10 s write timeout armed after each response to a continued command. It is removed when
	 * the next FSA_READ_CONT read completes or the link drops.
	 */
	private Runnable pendingTask = null;
	/**
	 * MAC of the device whose long response timed out; requestMtu asks that device for MTU 23.
	 * connectToDevice drops it for a different device unless MainLogic reports a retry.
	 */
	private String lastMac = null;
	/**
	 * True only for the connection in which the timeout happened. On a clean disconnect, true
	 * reports error -14, while false (a later connection with lastMac set) persists the MTU-23
	 * flag for lastMac.
	 */
	private boolean retryWithLowMtu = false;
	private ApduCallback resourceListener = null;
	/**
	 * Updated on every background result. scanGuard restarts the scan when it is older than 1200
	 * ms, and currentRssi uses it to tell a silent device from a silent scan.
	 */
	private long lastScanResultTime = 0;
	/**
	 * Timing marks for the statistics in CharacteristicTask: request start, last connection-state
	 * change, and service discovery completion.
	 */
	private long scanStartTime = 0;
	private long connectTime = 0;
	private long serviceDiscoveryTime = 0;

	/**
	 * Registered only while onStartCommand waits for the adapter it enabled. STATE_ON replays the
	 * saved request; STATE_OFF unregisters the receiver.
	 */
	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra gives BluetoothAdapter.ERROR, which matches no case and is
				// ignored.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					AppUtil.logInfo("BLEService", "Bluetooth off");
					onBluetoothDisabled();
					break;
				case BluetoothAdapter.STATE_ON:
					AppUtil.logInfo("BLEService", "Bluetooth on");
					onBluetoothEnabled();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					AppUtil.logInfo("BLEService", "Turning Bluetooth off...");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					AppUtil.logInfo("BLEService", "Turning Bluetooth on...");
					break;
				}
			}
		}
	};

	/**
	 * Only labels the guard's log lines; doBackgroundScan resets it to 1.
	 */
	private int guardCount = 0;

	/**
	 * Checks 2 s after a background scan start that results are arriving. If a result came in the
	 * last 1200 ms, or the scan was stopped, it does nothing; otherwise it stops and restarts the
	 * scan with the same filters and settings. On API 23 and above it checks once; below that it
	 * re-posts itself every 2 s until results arrive or the scan stops.
	 */
	final Runnable scanGuard = new Runnable() {

		@Override
		public void run() {
			// Example: the start sets lastScanResultTime to t=0. If nothing is found, the guard at
			// t=2000 sees 2000 ≥ 1200 with the scan active and restarts it; a result at t=1500
			// would instead give 500 < 1200 and end the check.
			if (AppUtil.getElapsedRealtime() - lastScanResultTime < 1200 || !scanActive) {
				if (scanActive) {
					AppUtil.logInfo("BLEService", "GUARD(" + guardCount + "): Bluetooth scan is working!");
				}
				else {
					AppUtil.logInfo("BLEService", "GUARD(" + guardCount + "): Bluetooth scan was stopped!");
				}
				return;
			}
			AppUtil.logInfo("BLEService", "GUARD(" + guardCount + "): Bluetooth scan has not detected resources yet, restarting it just in case...");
			AppUtil.logInfo("BLEService", "GUARD(" + guardCount + "): Stopping bluetooth scan...");
			bleScanner.stopScan(backgroundScanCallback);
			AppUtil.logInfo("BLEService", "GUARD(" + guardCount + "): Restarting bluetooth scan...");
			bleScanner.startScan(scanFilters, scanSettings, backgroundScanCallback);
			if (Build.VERSION.SDK_INT >= 23) {
				AppUtil.logInfo("BLEService", "GUARD(" + guardCount + "): This check is done only this time.");
			}
			else {
				AppUtil.logInfo("BLEService", "GUARD(" + guardCount + "): Setting up guard that scan is successfully started, executing in 2000ms...");
				mainHandler.postDelayed(scanGuard, 2000);
				guardCount++;
			}
		}
	};

	/**
	 * Per-MAC state of the background scan. onScanResult fills it; the checker reads it;
	 * connectToMac takes BluetoothDevice objects from it; CharacteristicTask reuses its
	 * BleResourceInfo. cancelBackgroundScan and the Bluetooth-off branch empty it.
	 */
	private HashMap<String, CachedDevice> cachedDevices = new HashMap<>();

	private final ScanCallback backgroundScanCallback = new ScanCallback() {

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			AppUtil.logInfo("BLEService", "--> onBatchScanResults()");
			for (ScanResult result : results) {
				this.onScanResult(0, result);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			AppUtil.logInfo("BLEService", "--> onScanFailed()");
			AppUtil.logInfo("BLEService", "Bluetooth Scan Failed, Error Code: " + errorCode);
			cancelBackgroundScan();
			runOnMainThread(new Runnable() {

				@Override
				public void run() {
					if (AppUtil.isBluetoothEnabled()) {
						notifyScanError(resourceListener, -3, null);
					}
					else {
						connecting = false;
						notifyScanError(resourceListener, -10, null);
					}
				}
			});
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			if (!scanActive) {
				return;
			}
			lastScanResultTime = AppUtil.getElapsedRealtime();
			BluetoothDevice device = result.getDevice();
			Long now = AppUtil.getElapsedRealtime();
			// The entry and its BleResourceInfo are created once per MAC with the first name, RSSI
			// and scan record. Later results refresh the device, lastSeen, an RSSI sample and the
			// scan record.
			CachedDevice saved = cachedDevices.get(device.getAddress());
			if (saved == null) {
				saved = new CachedDevice();
				saved.resource = new BleResourceInfo(device.getName(), device.getAddress(), result.getRssi(), result.getScanRecord());
				cachedDevices.put(saved.resource.getMacAddress(), saved);
			}
			saved.device = result.getDevice();
			// Milliseconds since the previous sighting, used only for logging; on the first
			// sighting lastSeen is 0, so it equals the current elapsed time.
			Long duration = now - saved.lastSeen;
			if (isScanLoggingEnabled()) {
				AppUtil.logInfo("BLEService", "FOUND: " + device.getAddress() + " " + device.getName() + " " + result.getRssi() + " " + duration + "ms");
			}
			saved.lastSeen = now;
			saved.addRssi(result.getRssi());
			saved.resource.setScanRecord(result.getScanRecord());
		}
	};

	/**
	 * Collects results of the timed foreground scan into foundDevices. Batched results are only
	 * logged, not stored. A failure reports -3 whatever the adapter state.
	 */
	private final ScanCallback foregroundScanCallback = new ScanCallback() {

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			AppUtil.logInfo("BLEService", "--> onBatchScanResults()");
			for (ScanResult sr : results) {
				AppUtil.logInfo("BLEService", "ScanResult - Results: " + sr.toString());
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			AppUtil.logInfo("BLEService", "--> onScanFailed()");
			AppUtil.logInfo("BLEService", "Scan Failed, Error Code: " + errorCode);
			runOnMainThread(new Runnable() {

				@Override
				public void run() {
					notifyScanError(resourceListener, -3, null);
				}
			});
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Repeated advertisements of an already-collected device are skipped before any
			// logging.
			if (foundDevices.containsKey(result.getDevice().getAddress())) {
				return;
			}
			AppUtil.logInfo("BLEService", result.getDevice().getAddress() + " Found BLE device");
			AppUtil.logInfo("BLEService", result.getDevice().getAddress() + " Friendly name: " + result.getDevice().getName());
			BluetoothDevice device = result.getDevice();
			if (!foundDevices.containsKey(device.getAddress())) {
				foundDevices.put(device.getAddress(), result);
			}
		}
	};

	/**
	 * Replaced when a resource ID is read on each new connection. The BLE-thread APDU tasks and
	 * the write-timeout handler reach the current session through this field.
	 */
	private ResourceSession resourceSession = null;
	/**
	 * A single callback object serves every connection, so its mtuSize and tlvBlockMtu always hold
	 * the values of the latest connection.
	 */
	private final BluetoothGattCallback gattCallback = new GattCallback(this);

	/**
	 * Only getInstance calls this, which keeps one scanner state and one GATT callback per
	 * process.
	 */
	private BleResourceService(Context context) {
		init(context);
	}

	/**
	 * The context is kept for registerReceiver and connectGatt. onStartCommand fetches both
	 * handlers again on each request.
	 */
	private void init(Context context) {
		AppUtil.logInfo("BLEService", "--> init()");
		this.context = context;
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		this.mainHandler = AppUtil.getMainHandler();
		this.bleHandler = AppUtil.getHandler("BLEHandler");
	}

	/**
	 * If the paused scan's stop has been due for more than 10 s, it is run now and an error report
	 * is sent 2 s later; running it clears stopScanTask, so a fresh start follows. A pause still
	 * pending is resumed by cancelling the stop. Example: paused at t=0, start at t=4000 resumes;
	 * start at t=12000 forces the stop and restarts.
	 */
	private void initiateBackgroundScan() {
		AppUtil.logInfo("BLEService", "--> initiateBackgroundScan()");
		if (stopScanTask != null && AppUtil.getElapsedRealtime() - pauseTime > 10 * 1000) {
			AppUtil.logInfo("BLEService", "stopscan timer: Previous bluetooth scan was not stopped in scheduled time, stopping it now!");
			stopScanTask.run();
			mainHandler.postDelayed(() -> reportBackgroundScanNotStopped(), 2000);
		}
		if (stopScanTask != null) {
			scanRunning = continueBackgroundScan();
		}
		else {
			scanRunning = initiateBackgroundScanInternal();
		}
	}

	/**
	 * Refuses with -7 when a scan is already active. Otherwise it cancels pending timers, marks
	 * the scan active, builds the filters, and starts the radio scan.
	 */
	private boolean initiateBackgroundScanInternal() {
		AppUtil.logInfo("BLEService", "--> initiateBackgroundScanInternal()");

		if (scanActive) {
			AppUtil.logInfo("BLEService", "One scan already active, not starting another scan");
			notifyScanError(resourceListener, -7, null);
			return false;
		}

		if (clearTimerTask != null) {
			AppUtil.logInfo("BLEService", "Cancelling clear timer...");
			mainHandler.removeCallbacks(clearTimerTask);
			clearTimerTask = null;
		}

		if (stopScanTask != null) {
			AppUtil.logInfo("BLEService", "stopscan timer: Cancelling scheduled stopping of bluetoooth scan as it was scheduled less than 10 seconds ago!");
			mainHandler.removeCallbacks(stopScanTask);
			stopScanTask = null;
		}

		// Setting this to now gives scanGuard and currentRssi a fresh baseline, so cached devices
		// are not treated as silent from the very start.
		lastScanResultTime = AppUtil.getElapsedRealtime();
		scanActive = true;
		scanRunning = true;
		bleScanner = bluetoothAdapter.getBluetoothLeScanner();

		// Reset life time of all cached entries
		for (CachedDevice device : cachedDevices.values()) {
			// Entries already reported found, and not marked by a connect timeout, get a fresh
			// lastSeen so they survive the first checker pass; marked entries keep aging and are
			// reported lost once they expire.
			if (device.found) {
				if (!device.notFound) {
					device.lastSeen = lastScanResultTime;
				}
			}
		}

		// With the ble-no-service-uuid-filtering preference set, scanFilters stays null and every
		// advertisement is reported. With filtering on, devices advertising only the original or
		// intermediate service UUID are not seen.
		scanFilters = null;

		if (!Preferences.getInstance().getBoolean("ble-no-service-uuid-filtering")) {
			scanFilters = new ArrayList<>();
			ScanFilter f1 = new ScanFilter.Builder()
					.setServiceUuid(ParcelUuid.fromString(FSA_UUID_OFFICIAL.toString()))
					.build();
			scanFilters.add(f1);
			ScanFilter f2 = new ScanFilter.Builder()
					.setServiceUuid(ParcelUuid.fromString(FSA_SHORT_UUID_STRING))
					.build();
			scanFilters.add(f2);
		}
		doBackgroundScan();
		return true;
	}

	/**
	 * Timed foreground scan, always filtered to the official and short UUIDs. scanCount is reset
	 * here and incremented once per finished scan in handleBluetoothDevices.
	 */
	private void initiateScan(Intent intent) {
		AppUtil.logInfo("BLEService", "--> initiateScan()");
		if (clearTimerTask != null) {
			AppUtil.logInfo("BLEService", "Canceling clear timer");
			mainHandler.removeCallbacks(clearTimerTask);
			clearTimerTask = null;
		}

		scanStartTime = AppUtil.getElapsedRealtime();
		bleScanner = bluetoothAdapter.getBluetoothLeScanner();
		ScanSettings.Builder builder = new ScanSettings.Builder();
		builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		if (Build.VERSION.SDK_INT >= 23) {
			builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
			builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
		}
		scanSettings = builder.build();
		scanFilters = new ArrayList<>();
		ScanFilter f1 = new ScanFilter.Builder()
				.setServiceUuid(ParcelUuid.fromString(FSA_UUID_OFFICIAL.toString()))
				.build();
		scanFilters.add(f1);
		ScanFilter f2 = new ScanFilter.Builder()
				.setServiceUuid(ParcelUuid.fromString(FSA_SHORT_UUID_STRING))
				.build();
		scanFilters.add(f2);

		scanCount = 0;

		// Missing extras give a null allow-list and a 2500 ms period. startScan adds SCAN_PERIOD
		// only when millis > 0, so 0 also means 2500.
		knownMacs = intent.getStringArrayListExtra("KNOWN_MACS_LIST");
		scanPeriod = intent.getLongExtra("SCAN_PERIOD", 2500);
		startScanInternal(true);
	}

	/**
	 * Posted right after connectGatt, so the listener hears onResourceConnecting before the
	 * connection succeeds or fails. Listener exceptions are logged and not propagated.
	 */
	private void onGattConnected(BluetoothGatt gatt) {
		try {
			resourceListener.onResourceConnecting(new BleResourceInfo(gatt.getDevice().getName(), gatt.getDevice().getAddress()));
		}
		catch (Throwable e) {
			AppUtil.logError("BLEService", e.getMessage(), e);
		}
	}

	/**
	 * Unregisters the receiver registered while waiting for the adapter. Running scans and
	 * connections are left to their own error paths.
	 */
	private void onBluetoothDisabled() {
		AppUtil.logInfo("BLEService", "Bluetooth disabled");
		context.unregisterReceiver(this.bluetoothStateReceiver);
	}

	/**
	 * Replays the saved request as a foreground scan 100 ms later. autoStartPending stays set
	 * until the next disconnect turns the adapter off.
	 */
	private void onBluetoothEnabled() {
		AppUtil.logInfo("BLEService", "Bluetooth enabled");
		if (autoStartPending) {
			mainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					initiateScan(startIntent);
				}
			}, 100);
		}
	}

	/**
	 * Shared error path for scan errors (gatt null) and GATT failures. With a null gatt the
	 * listener gets onConnectError at once with the MAC. With a gatt the link is disconnected and
	 * the error is posted 2 s later as scanStopTask; a disconnect arriving with a non-success
	 * status removes that post, so the delayed error is delivered only when the link drops cleanly
	 * or not at all.
	 */
	private void notifyResourceListener(ApduCallback listener, int failureCode, String mac, BluetoothGatt gatt) {
		// Every error, including scan errors, also calls setLowMtu(true), which sets the session
		// handler's stopped flag.
		if (resourceSession != null) {
			resourceSession.setLowMtu(true);
		}
		if (gatt == null) {
			try {
				listener.onConnectError(failureCode, new BleResourceInfo(null, mac));
			}
			catch (Throwable e) {
				AppUtil.logError("BLEService", e.getMessage(), e);
			}
		}
		else {
			// Disconnect only; ConnectionStateTask closes the GATT when the disconnected state
			// arrives.
			disconnectGattSimple(gatt);
			scanStopTask = new Runnable() {

				@Override
				public void run() {
					try {
						listener.onConnectError(failureCode, new BleResourceInfo(gatt.getDevice().getName(), gatt.getDevice().getAddress()));
					}
					catch (Throwable e) {
						AppUtil.logError("BLEService", e.getMessage(), e);
					}
				}
			};
			mainHandler.postDelayed(scanStopTask, 2000);
		}
	}

	/**
	 * Clears connecting before closing, then calls refreshDeviceCache, which also removes any bond
	 * with the device.
	 */
	private void closeGatt(BluetoothGatt gatt) {
		AppUtil.logInfo("BLEService", "GATT: close()");
		connecting = false;
		gatt.close();
		refreshDeviceCache(gatt);
	}

	private void closeGattNow(BluetoothGatt gatt) {
		closeGatt(gatt);
	}

	/**
	 * close=true is the connect-timeout path: disconnect, then close 200 ms later without waiting
	 * for a state callback. close=false leaves closing to the disconnected-state handler.
	 */
	private void disconnectGatt(BluetoothGatt gatt, boolean close) {
		if (close) {
			AppUtil.logInfo("BLEService", "Connection timeout");
			AppUtil.logInfo("BLEService", "GATT: disconnect()");
			gatt.disconnect();
			mainHandler.postDelayed(() -> closeGattNow(gatt), 200);
		}
		else {
			AppUtil.logInfo("BLEService", "GATT: disconnect()");
			gatt.disconnect();
		}
	}

	/**
	 * Runs on the main thread and tells the current session's ApduHandler that the resource is
	 * gone. The session object stays assigned until the next resource ID read replaces it.
	 */
	private void onResourceDisconnected(ApduCallback listener, BluetoothGatt gatt) {
		AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " onResourceDisconnected");
		runOnMainThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (resourceSession != null) {
						resourceSession.closeSession();
					}
				}
				catch (Throwable e) {
					AppUtil.logError("BLEService", e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Leaves the radio scan running and schedules the real stop 10 s later, so a start request
	 * within that time resumes without a restart. Calling it again restarts the 10 s countdown
	 * from now.
	 */
	private void pauseBackgroundScan() {
		AppUtil.logInfo("BLEService", "--> pauseBackgroundScan()");

		if (!scanActive) {
			AppUtil.logInfo("BLEService", "No scan active!");
			return;
		}

		if (stopScanTask != null) {
			AppUtil.logInfo("BLEService", "stopscan timer: Cancelling bluetooth scan stopping!");
			mainHandler.removeCallbacks(stopScanTask);
			stopScanTask = null;
		}

		AppUtil.logInfo("BLEService", "stopscan timer: Scheduling bluetooth scan to stop in 10 seconds!");
		pauseTime = AppUtil.getElapsedRealtime();
		// When the stop runs, cancelBackgroundScan empties the cache and the handle is cleared,
		// which lets the next start begin from scratch.
		stopScanTask = new Runnable() {

			@Override
			public void run() {
				AppUtil.logInfo("BLEService", "stopscan timer: Stopping bluetooth scan now!");
				cancelBackgroundScan();
				stopScanTask = null;
			}
		};
		mainHandler.postDelayed(stopScanTask, 10 * 1000);
	}

	/**
	 * Removes the bond, then calls the hidden refresh() on BluetoothGatt by reflection. Any
	 * exception, such as a missing method, is logged and gives false; otherwise the method's
	 * Boolean result is returned.
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt) {
		boolean rc = false;
		try {
			removeBond(gatt.getDevice());
			AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Refreshing device cache...");
			// getMethod throws instead of returning null when refresh is absent, so the catch
			// handles that case.
			Method localMethod = gatt.getClass().getMethod("refresh");
			if (localMethod != null) {
				rc = ((Boolean) localMethod.invoke(gatt)).booleanValue();
			}
		}
		catch (Exception e) {
			AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Refresh device cache failed: " + e.getMessage());
			return false;
		}
		AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Refresh device cache completed (return: " + rc + ")");
		return rc;
	}

	/**
	 * Runs inline when already on the main looper, which keeps callbacks in order; otherwise the
	 * task is posted.
	 */
	private void runOnMainThread(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		}
		else {
			mainHandler.post(task);
		}
	}

	/**
	 * Same pattern for the BLE handler thread, where ApduHandler processing runs off the main
	 * thread.
	 */
	private void runOnBleThread(Runnable task) {
		if (Looper.myLooper() == bleHandler.getLooper()) {
			task.run();
		}
		else {
			bleHandler.post(task);
		}
	}

	/**
	 * Foreground scan control. start=true stops a paused background scan at once (emptying its
	 * cache), or refuses with -7 when another scan is active, then posts the timed stop and starts
	 * scanning. start=false stops at once. Both stops hand foundDevices to handleBluetoothDevices.
	 */
	private void scan(boolean start, boolean filtered) {
		AppUtil.logInfo("BLEService", "--> scan()");
		if (start) {
			// A background scan waiting for its delayed stop still owns the radio and scanActive,
			// so it is cancelled before scanActive is set for this scan.
			if (stopScanTask != null) {
				AppUtil.logInfo("BLEService", "stopscan timer: Cancelling scheduled stopping of bluetoooth scan as it was scheduled less than 10 seconds ago!");
				mainHandler.removeCallbacks(stopScanTask);
				stopScanTask = null;
				cancelBackgroundScan();
			}
			else if (scanActive) {
				AppUtil.logInfo("BLEService", "One scan already active, not starting another scan");
				notifyScanError(resourceListener, -7, null);
				return;
			}
			// scanActive is shared with the background scan, which keeps the two scans from
			// running together.
			scanActive = true;
			foundDevices.clear();
			AppUtil.logInfo("BLEService", "Starting scan for " + scanPeriod + "ms...");
			// The timer is posted before startScan and not stored; when it runs with scanActive
			// false, it only logs.
			mainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					AppUtil.logInfo("BLEService", "Stopping scan (timed)...");
					if (!scanActive) {
						AppUtil.logInfo("BLEService", "No scan active!");
						return;
					}
					else {
						scanActive = false;
						try {
							bleScanner.stopScan(foregroundScanCallback);
						}
						catch (Exception x) {
							// Ignore
						}
						AppUtil.logInfo("BLEService", "Found " + foundDevices.size() + " devices");

						handleBluetoothDevices();
					}
				}
			}, scanPeriod);
			// scanFilters comes from initiateScan; the unfiltered call passes null, which matches
			// every advertisement.
			if (filtered) {
				bleScanner.startScan(scanFilters, scanSettings, foregroundScanCallback);
			}
			else {
				bleScanner.startScan(null, scanSettings, foregroundScanCallback);
			}
		}
		else {
			// Results are processed at once instead of waiting for the scan period.
			AppUtil.logInfo("BLEService", "Stopping scan (forced)...");
			if (!scanActive) {
				AppUtil.logInfo("BLEService", "No scan active!");
				return;
			}
			else {
				scanActive = false;
				try {
					bleScanner.stopScan(foregroundScanCallback);
				}
				catch (Exception x) {
					// Ignore
				}
				runOnMainThread(new Runnable() {

					@Override
					public void run() {
						handleBluetoothDevices();
					}
				});
			}
		}
	}

	/**
	 * The Intent is only a bundle of extras passed straight to the singleton's onStartCommand; it
	 * is not delivered through the system.
	 */
	public static void startBackgroundScan() {
		AppUtil.logInfo("BLEService", "--> startBackgroundScan()");
		Context context = AppUtil.getContext();
		Intent intent = new Intent(context, BleResourceService.class);
		intent.putExtra("BACKGROUND_SCAN", "START");
		BleResourceService.getInstance(context).onStartCommand(intent);
	}

	/**
	 * Extras are added only for a non-null list and a positive period, so onStartCommand falls
	 * back to no MAC filtering and 2500 ms.
	 */
	public static final void startScan(long millis, ArrayList<String> macs) {
		AppUtil.logInfo("BLEService", "--> startScan()");
		Context context = AppUtil.getContext();
		Intent intent = new Intent(context, BleResourceService.class);
		if (macs != null) {
			intent.putExtra("KNOWN_MACS_LIST", macs);
		}
		if (millis > 0) {
			intent.putExtra("SCAN_PERIOD", millis);
		}
		BleResourceService.getInstance(context).onStartCommand(intent);
	}

	/**
	 * A forced stop becomes an immediate stop only when the ble-bgscan-use-force-stop preference
	 * is set; otherwise it is a STOP, which pauses with a 10 s delayed stop.
	 */
	public static final void stopBackgroundScan(boolean forced) {
		AppUtil.logInfo("BLEService", "--> stopBackgroundScan()");
		Context context = AppUtil.getContext();
		Preferences prefs = Preferences.getInstance(context);
		Intent intent = new Intent(context, BleResourceService.class);
		if (forced && prefs.getBoolean("ble-bgscan-use-force-stop")) {
			intent.putExtra("BACKGROUND_SCAN", "FORCE_STOP");
		}
		else {
			intent.putExtra("BACKGROUND_SCAN", "STOP");
		}
		BleResourceService.getInstance(context).onStartCommand(intent);
	}

	/**
	 * Calls the hidden removeBond method by reflection; failures are only logged. Every closeGatt
	 * and status-error refresh goes through here.
	 */
	private void removeBond(BluetoothDevice device) {
		try {
			AppUtil.logInfo("BLEService", device.getAddress() + " Attempting remove pairing (just in case)...");
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
			AppUtil.logInfo("BLEService", device.getAddress() + " Pairing removed!");
		}
		catch (Exception e) {
			AppUtil.logInfo("BLEService", device.getAddress() + " Remove pairing failed! (" + e.getMessage() + ")");
		}
	}

	/**
	 * Clears scanRunning so isScanning() reports false at once, while the radio scan keeps running
	 * until pauseBackgroundScan's 10 s stop.
	 */
	private void cancelBackgroundScanNow() {
		AppUtil.logInfo("BLEService", "--> cancelBackgroundScan()");
		scanRunning = false;
		pauseBackgroundScan();
	}

	/**
	 * Immediate stop: clears both flags, removes the checker and empties the cache without
	 * onResourceLost callbacks. A pending stopScanTask is left for callers to handle, and stopScan
	 * exceptions are ignored.
	 */
	private void cancelBackgroundScan() {
		AppUtil.logInfo("BLEService", "--> cancelBackgroundScan()");
		if (!scanActive) {
			AppUtil.logInfo("BLEService", "No scan active!");
			return;
		}
		scanActive = false;
		scanRunning = false;
		mainHandler.removeCallbacks(scanCheckTask);
		// Cleared because the checker is stopped and could not report lost devices; the next scan
		// builds the cache again.
		cachedDevices.clear();
		try {
			bleScanner.stopScan(backgroundScanCallback);
		}
		catch (Exception x) {
			// Ignore
		}
	}

	/**
	 * The MAC is validated in onStartCommand, which reports -11 for a malformed address.
	 */
	public static final void connect(String mac) {
		AppUtil.logInfo("BLEService", "--> connect()");
		Context context = AppUtil.getContext();
		Intent intent = new Intent(context, BleResourceService.class);
		intent.putExtra("MAC_ADDRESS", mac);
		BleResourceService.getInstance(context).onStartCommand(intent);
	}

	/**
	 * Returns null without connecting while another connection is in progress. Otherwise it opens
	 * a direct (autoConnect false) GATT connection and arms the connect timeout. The only caller
	 * passes usingGattClose=true.
	 */
	private BluetoothGatt connectToDevice(BluetoothDevice device, boolean usingGattClose) {
		AppUtil.logInfo("BLEService", "--> connectToDevice()");
		AppUtil.logInfo("BLEService", device.getAddress() + " connect request");

		if (isConnecting()) {
			AppUtil.logInfo("BLEService", device.getAddress() + " Resource connection is already active, ignoring connection request");
			return null;
		}

		// These assignments drop the handles of earlier timers; they do not remove the runnables
		// from the handler.
		connectTimeoutTask = null;
		scanCheckTask = null;
		clearTask = null;
		scanStopTask = null;

		// A remembered MAC from a low-MTU retry is kept only for the same device, or while
		// MainLogic reports a retry.
		if (lastMac != null) {
			if (!lastMac.equals(device.getAddress())) {
				if (!MainLogic.isRetrying()) {
					lastMac = null;
				}
			}
		}

		// Reset for every connection, so only a timeout in this connection can make the next
		// disconnect report -14.
		retryWithLowMtu = false;

		AppUtil.logInfo("BLEService", device.getAddress() + " cancelling discovery...");
		// An ongoing classic discovery is cancelled before the LE connection attempt.
		bluetoothAdapter.cancelDiscovery();

		BluetoothGatt localGatt;

		// API 26 and above request LE transport on the 1M PHY, API 23 to 25 request LE transport,
		// and older versions use the default transport.
		if (Build.VERSION.SDK_INT >= 26) {
			AppUtil.logInfo("BLEService", device.getAddress() + " gattConnect() with Android O");
			localGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
		}
		else if (Build.VERSION.SDK_INT >= 23) {
			AppUtil.logInfo("BLEService", device.getAddress() + " gattConnect() with Android M");
			localGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
		}
		else {
			AppUtil.logInfo("BLEService", device.getAddress() + " gattConnect() with pre Android M");
			localGatt = device.connectGatt(context, false, gattCallback);
		}

		// The GATT object may come back before any connection event, so the connecting notice is
		// posted for the main looper.
		AppUtil.getMainHandler().post(() -> {
			onGattConnected(localGatt);
		});

		AppUtil.logInfo("BLEService", device.getAddress() + " connecting...");

		// Set after connectGatt returns. The timeout is 20 s, or 60 s with the
		// ble-gatt-timeout-long preference, and is removed once STATE_CONNECTED arrives.
		connecting = true;
		if (usingGattClose) {
			long timeout = 20 * 1000;
			if (Preferences.getInstance().getBoolean("ble-gatt-timeout-long")) {
				timeout = 60 * 1000;
			}
			mainHandler.postDelayed(connectTimeoutTask = new Runnable() {

				@Override
				public void run() {
					// On timeout the link is disconnected and closed 200 ms later, the cached
					// entry is marked not found, connecting is cleared and the listener gets
					// onResourceUnavailable.
					String mac = localGatt.getDevice().getAddress();
					disconnectGatt(localGatt, true);
					if (cachedDevices != null) {
						CachedDevice saved = cachedDevices.get(mac);
						if (saved != null) {
							AppUtil.logInfo("BLEService", "Marking resource not found");
							// markNotFound drops the RSSI samples, so currentRssi gives -101 and
							// the next checker pass reports the device lost unless fresh results
							// arrive.
							saved.markNotFound();
						}
					}
					connecting = false;
					try {
						resourceListener.onResourceUnavailable(new BleResourceInfo(localGatt.getDevice().getName(), localGatt.getDevice().getAddress()));
					}
					catch (Throwable e) {
						AppUtil.logError("BLEService", e.getMessage(), e);
					}
				}
			}, timeout);
		}
		return localGatt;
	}

	/**
	 * Returns true only when a paused scan's pending stop was found and cancelled, meaning the
	 * radio scan keeps running; returns false when nothing was pending.
	 */
	private boolean continueBackgroundScan() {
		AppUtil.logInfo("BLEService", "--> continueBackgroundScan()");
		if (clearTimerTask != null) {
			AppUtil.logInfo("BLEService", "Cancelling clear timer...");
			mainHandler.removeCallbacks(clearTimerTask);
			clearTimerTask = null;
		}

		if (stopScanTask != null) {
			AppUtil.logInfo("BLEService", "stopscan timer: Cancelling scheduled stopping of bluetoooth scan as it was scheduled less than 10 seconds ago!");
			mainHandler.removeCallbacks(stopScanTask);
			stopScanTask = null;
			return true;
		}
		return false;
	}

	/**
	 * Starts the background radio scan for an active scan, then posts the 2 s guard and the
	 * checker, which first runs after 100 ms and then every 500 ms while scanActive holds.
	 */
	private void doBackgroundScan() {
		if (!scanActive) {
			return;
		}
		AppUtil.logInfo("BLEService", "doBackgroundScan()");
		// Low latency mode; on API 23 and above, aggressive matching with all-matches callbacks
		// delivers each advertisement, which keeps the RSSI averages fed.
		ScanSettings.Builder builder = new ScanSettings.Builder();
		builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		if (Build.VERSION.SDK_INT >= 23) {
			builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
			builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
		}
		scanSettings = builder.build();

		bleScanner.startScan(scanFilters, scanSettings, backgroundScanCallback);

		// Any earlier guard is removed first so only one guard chain runs.
		guardCount = 1;
		AppUtil.logInfo("BLEService", "GUARD(" + guardCount + "): Setting up check that scan is successfully started, executing in 2000ms...");
		mainHandler.removeCallbacks(scanGuard);
		mainHandler.postDelayed(scanGuard, 2000);

		// The checker is the only place that turns cache state into listener callbacks, and it
		// stops re-posting itself once scanActive is false.
		mainHandler.postDelayed(scanCheckTask = new Runnable() {

			@Override
			public void run() {
				// When the adapter is off: every entry already reported found gets onResourceLost,
				// the cache is emptied and the scan cancelled. The checker is not re-posted on
				// this branch.
				int state = bluetoothAdapter.getState();
				if (state == BluetoothAdapter.STATE_OFF) {
					int notifyError = 1;
					AppUtil.logInfo("BLEService", "Bluetooth was disabled!");
					// The copy lets the cache be cleared before the listener is called.
					List<CachedDevice> cache = new LinkedList<>(cachedDevices.values());
					Iterator<CachedDevice> iterator = cache.iterator();
					cachedDevices.clear();
					while (iterator.hasNext()) {
						CachedDevice saved = iterator.next();
						if (saved.found) {
							try {
								resourceListener.onResourceLost(saved.resource);
							}
							catch (Throwable e) {
								AppUtil.logError("BLEService", e.getMessage(), e);
							}
						}
					}
					// A paused scan has scanActive true and stopScanTask set; either condition
					// means the radio scan may still be running.
					if (scanActive || stopScanTask != null) {
						AppUtil.logInfo("BLEService", "Cancelling background scan internal...");
						cancelBackgroundScan();
					}
					// A scan already asked to stop does not report the -10 error; only a scan
					// still wanted gets it, with connecting cleared.
					if (stopScanTask != null) {
						AppUtil.logInfo("BLEService", "Remove stopscan callback");
						mainHandler.removeCallbacks(stopScanTask);
						stopScanTask = null;
						notifyError = 0;
					}
					if (notifyError != 0) {
						AppUtil.logInfo("BLEService", "Calling error callback (notifying about bluetooth being disabled");
						connecting = false;
						notifyScanError(resourceListener, -10, null);
					}
				}
				else {
					// While a connection is in progress, each entry's lastSeen is set to now and
					// its sample timestamps are shifted forward, so connection time counts neither
					// toward the 10 s expiry nor toward sample aging.
					Long now = AppUtil.getElapsedRealtime();
					// Checked once per pass; a connection that starts between this check and the
					// next one only affects the following pass.
					if (isConnecting()) {
						for (CachedDevice device : cachedDevices.values()) {
							device.lastSeen = now;
							if (device.hasSamples()) {
								device.updateAverage(now);
							}
						}
					}
					// Callbacks are sent only when no connection is running and no stop is
					// pending. The loop walks a copy so entries can be removed during it.
					if (!isConnecting() && stopScanTask == null) {
						List<CachedDevice> cache = new LinkedList<>(cachedDevices.values());
						Iterator<CachedDevice> iterator = cache.iterator();
						while (iterator.hasNext()) {
							CachedDevice saved = iterator.next();
							Long elapsed = now - saved.lastSeen;
							int rssi = saved.currentRssi();
							saved.lastUpdate = now;
							// -101 means absent. An entry reported found gets onResourceLost once
							// and is removed; an entry never reported found stays cached and
							// silent.
							if (rssi == -101) {
								if (saved.found) {
									saved.found = false;
									try {
										if (isScanLoggingEnabled()) {
											AppUtil.logInfo("BLEService", "CALLBACK-CHECKER: onResourceLost " + saved.device.getAddress() + " " + rssi);
										}
										// Removal lets a device that comes back start over as new
										// and be reported through onResourceFound again.
										cachedDevices.remove(saved.device.getAddress());
										resourceListener.onResourceLost(saved.resource);
									}
									catch (Throwable e) {
										AppUtil.logError("BLEService", e.getMessage(), e);
									}
								}
								continue;
							}
							// Entries already reported get onResourceUpdated with the averaged
							// RSSI on every pass; new ones get onResourceFound once.
							if (saved.found) {
								try {
									if (isScanLoggingEnabled()) {
										AppUtil.logInfo("BLEService", "CALLBACK-CHECKER: onResourceUpdate " + saved.device.getAddress() + " " + rssi);
									}
									resourceListener.onResourceUpdated(saved.resource, rssi);
								}
								catch (Throwable e) {
									AppUtil.logError("BLEService", e.getMessage(), e);
								}
							}
							else {
								try {
									saved.found = true;
									if (isScanLoggingEnabled()) {
										AppUtil.logInfo("BLEService", "CALLBACK-CHECKER: onResourceFound " + saved.device.getAddress() + " " + rssi);
									}
									resourceListener.onResourceFound(saved.resource, rssi);
								}
								catch (Throwable e) {
									AppUtil.logError("BLEService", e.getMessage(), e);
								}
							}
						}
					}
					// Re-posting only while scanActive ends the loop after cancelBackgroundScan.
					if (scanActive) {
						mainHandler.postDelayed(this, 500);
					}
				}
			}
		}, 100);
	}

	/**
	 * Synchronized lazy creation; the context of the first call is the one kept.
	 */
	public static final synchronized BleResourceService getInstance(Context context) {
		if (instance == null) {
			instance = new BleResourceService(context);
		}
		return instance;
	}

	/**
	 * Runs when a foreground scan ends. No results, or none left after MAC filtering, give
	 * onResourceUnavailable(null). Otherwise candidates are sorted strongest first and offered to
	 * the listener, whose selection connects on the main thread.
	 */
	private void handleBluetoothDevices() {
		AppUtil.logInfo("BLEService", "handleBluetoothDevices()");
		scanCount++;
		if (foundDevices.size() == 0) {
			try {
				resourceListener.onResourceUnavailable(null);
			}
			catch (Throwable e) {
				AppUtil.logError("BLEService", e.getMessage(), e);
			}
			return;
		}
		// Filtering works on a copy because foundDevices is cleared and refilled with the allowed
		// MACs.
		if (knownMacs != null && knownMacs.size() > 0) {
			AppUtil.logInfo("BLEService", "Filtering with known MACs list...");
			List<ScanResult> list = new LinkedList<>(foundDevices.values());
			Iterator<ScanResult> iterator = list.iterator();
			foundDevices.clear();
			while (iterator.hasNext()) {
				ScanResult sr = iterator.next();
				BluetoothDevice device = sr.getDevice();
				if (knownMacs.contains(device.getAddress())) {
					AppUtil.logInfo("BLEService", "Known MAC, including: " + device.getAddress());
					foundDevices.put(device.getAddress(), sr);
				}
				else {
					AppUtil.logInfo("BLEService", "Unknown MAC, ignoring: " + device.getAddress());
				}
			}
		}
		if (foundDevices.size() > 0) {
			AppUtil.logInfo("BLEService", "Found bluetooth devices, calling resource listener for selection");
			List<ScanResult> candidates = new LinkedList<>(foundDevices.values());
			// Example: RSSI values -70 and -50 come out in the order -50, -70.
			sortByRssi(candidates);
			BleResourceInfo[] ri = new BleResourceInfo[candidates.size()];
			int i = 0;
			for (ScanResult sr : candidates) {
				ri[i] = new BleResourceInfo(sr.getDevice().getName(), sr.getDevice().getAddress(), sr.getRssi(), sr.getScanRecord());
				i++;
			}
			try {
				// The listener may call back at any time and from any thread; the connect is
				// routed to the main thread either way.
				resourceListener.onResourcesFound(ri, new ApduCallback.SelectCallback() {

					@Override
					public void onResourceSelected(BleResourceInfo ri) {
						// A null selection is only logged; the listener gets no further callback.
						if (ri == null) {
							AppUtil.logInfo("BLEService", "MAC not selected");
						}
						else {
							String mac = ri.getMacAddress();
							AppUtil.logInfo("BLEService", "Selected MAC: " + mac);
							runOnMainThread(new Runnable() {

								@Override
								public void run() {
									connectToMac(mac);
								}
							});
						}
					}
				});
			}
			catch (Throwable t) {
				AppUtil.logError("BLEService", "Throwable from resource listener, select resource failed", t);
			}
		}
		else {
			try {
				resourceListener.onResourceUnavailable(null);
			}
			catch (Throwable e) {
				AppUtil.logError("BLEService", e.getMessage(), e);
			}
		}
	}

	/**
	 * All handling runs on the main thread. Order: save the request, read the listener from the
	 * component registry, check permission (-1) and the adapter. A missing adapter or a cleared
	 * ble-onoff preference gives -2; otherwise the adapter is enabled and the request waits for
	 * STATE_ON. With the adapter on, BACKGROUND_SCAN is checked first, then MAC_ADDRESS, else a
	 * foreground scan starts.
	 */
	public void onStartCommand(Intent intent) {
		mainHandler = AppUtil.getMainHandler();
		bleHandler = AppUtil.getHandler("BLEHandler");
		runOnMainThread(new Runnable() {

			@Override
			public void run() {
				AppUtil.logInfo("BLEService", "--> onStartCommand()");

				// Stored even when the request then fails, so a later STATE_ON replays the latest
				// request.
				startIntent = intent;

				// This callback receives pre-dispatch errors directly; it becomes resourceListener
				// only when a branch below dispatches, replacing any listener set by setListener.
				ApduCallback callback = ((SdkComponent) ComponentRegistry.getComponent()).getApduCallback();

				String mac = intent.getStringExtra("MAC_ADDRESS");
				// Example: without location permission, connect(mac) reports -1 with that MAC and
				// nothing else happens.
				if (!AppUtil.hasFineLocationPermission()) {
					AppUtil.logInfo("BLEService", "Application does not have any location permissions!");
					notifyScanError(callback, -1, mac);
					return;
				}

				if (!AppUtil.isBluetoothEnabled()) {
					AppUtil.logInfo("BLEService", "Bluetooth not enabled!");
					// Without an adapter, or with the ble-onoff preference cleared, the request
					// fails with -2 instead of enabling Bluetooth.
					if (bluetoothAdapter == null || !Preferences.getInstance().getBoolean("ble-onoff")) {
						notifyScanError(callback, -2, mac);
					}
					else {
						// The request resumes through bluetoothStateReceiver when the adapter
						// reports STATE_ON.
						autoStartPending = true;
						IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
						context.registerReceiver(bluetoothStateReceiver, filter);
						bluetoothAdapter.enable();
					}
				}
				else {
					// BACKGROUND_SCAN wins over MAC_ADDRESS when both are present. An unknown
					// operation value only replaces the listener.
					if (intent.hasExtra("BACKGROUND_SCAN")) {
						resourceListener = callback;
						String operation = intent.getStringExtra("BACKGROUND_SCAN");
						switch (operation) {
						case "START":
							initiateBackgroundScan();
							break;
						case "STOP":
							cancelBackgroundScanNow();
							break;
						case "FORCE_STOP":
							cancelBackgroundScan();
							break;
						}
					}
					else if (intent.hasExtra("MAC_ADDRESS")) {
						// An invalid MAC gives -11 before the listener is replaced, so the old
						// listener stays in place.
						if (!AppUtil.isMacAddress(mac)) {
							AppUtil.logInfo("BLEService", "Bad MAC: " + mac);
							notifyScanError(callback, -11, mac);
							return;
						}
						resourceListener = callback;
						connectToMac(mac);
					}
					else {
						resourceListener = callback;
						initiateScan(intent);
					}
				}
			}
		});
	}

	/**
	 * Prefers the BluetoothDevice remembered by the background scan and otherwise asks the adapter
	 * for one. A connection or NFCService processing in progress gives -6; a null device gives
	 * onResourceUnavailable with the MAC.
	 */
	public void connectToMac(String mac) {

		AppUtil.logInfo("BLEService", mac + " connect request (with mac address)");

		// An entry exists only while the background scan cache holds the MAC.
		CachedDevice cachedDevice = cachedDevices.get(mac);

		BluetoothDevice device = null;
		if (cachedDevice != null) {
			AppUtil.logInfo("BLEService", mac + " found BluetoothDevice from background scan cache");
			device = cachedDevice.device;
		}
		else {
			AppUtil.logInfo("BLEService", mac + " getting BluetoothDevice from BluetoothAdapter");
			device = bluetoothAdapter.getRemoteDevice(mac);
		}

		if (device != null) {
			// The same -6 refusal covers a BLE connection and NFCService work, so only one
			// resource session runs at a time.
			if (isConnecting() || NFCService.isProcessing()) {
				AppUtil.logInfo("BLEService", device.getAddress() + " Resource connection is already active, ignoring connection request");
				notifyScanError(resourceListener, -6, mac);
			}
			else {
				// Restarts the timing baseline so the statistics measure from this connect
				// request, not from an earlier scan.
				scanStartTime = AppUtil.getElapsedRealtime();
				connectToDevice(device, true);
			}
		}
		else {
			try {
				resourceListener.onResourceUnavailable(new BleResourceInfo(null, mac));
			}
			catch (Throwable e) {
				AppUtil.logError("BLEService", e.getMessage(), e);
			}
		}
	}

	/**
	 * Reflects the requested background scan state; it goes false on STOP before the radio scan
	 * actually stops.
	 */
	public static final boolean isScanning() {
		return scanRunning;
	}

	/**
	 * Static so callers can check it without an instance; it reflects the shared connecting flag.
	 */
	public static boolean isConnecting() {
		return connecting;
	}

	/**
	 * Sends the BACKGROUND_SCAN_NOT_STOPPED error report, which initiateBackgroundScan posts 2 s
	 * after forcing an overdue stop.
	 */
	private static void reportBackgroundScanNotStopped() {
		OblenexApi.ErrorReport.sendMessage("BACKGROUND_SCAN_NOT_STOPPED", true);
	}

	/**
	 * Stops the background scan at once and starts it again.
	 */
	public static final void restartScan() {
		getInstance(AppUtil.getContext()).cancelBackgroundScan();
		startBackgroundScan();
	}

	/**
	 * Uses the defaults: a 2500 ms scan and no MAC allow-list.
	 */
	public static final void startScanAll() {
		startScan(0, null);
	}

	/**
	 * Default 2500 ms period, limited to the given MACs when the list is non-empty.
	 */
	public static final void startScan(ArrayList<String> macs) {
		startScan(0, macs);
	}

	/**
	 * A plain STOP, so the scan pauses with the 10 s delayed stop.
	 */
	public static final void stopBackgroundScanDefault() {
		stopBackgroundScan(false);
	}

	/**
	 * Per-MAC background scan entry. found records that the listener got onResourceFound; lastSeen
	 * and the moving average decide presence.
	 */
	static class CachedDevice {

		BluetoothDevice device = null;
		long lastSeen = 0;
		long lastUpdate = 0;
		/**
		 * Set by the checker when it reports the device, cleared when it reports the loss.
		 */
		boolean found = false;
		/**
		 * Set by markNotFound after a connect timeout; initiateBackgroundScanInternal then skips
		 * refreshing this entry's lastSeen.
		 */
		boolean notFound = false;
		public BleResourceInfo resource = null;
		/**
		 * Up to 4 samples weighted over a 10 s window.
		 */
		private MovingAverage rssiAverage = new MovingAverage(4, 10 * 1000);

		private CachedDevice() {
		}

		/**
		 * Returns -101 for absent: never seen, or not seen for over 10 s. A device silent for over
		 * 5 s while the scan delivered a result within the last second is also absent. Example:
		 * lastSeen 6 s ago with another result 300 ms ago gives -101; if the scan has been silent
		 * for 2 s, the entry lasts until 10 s.
		 */
		public int currentRssi() {
			if (lastSeen == 0) {
				return -101;
			}
			long now = AppUtil.getElapsedRealtime();
			if (now - lastSeen > 10 * 1000) {
				return -101;
			}
			int rssi = rssiAverage.average();
			// The average is computed first, but this check can still replace it with -101.
			if (now - instance.lastScanResultTime < 1000 && now - lastSeen > 5000) {
				return -101;
			}
			return rssi;
		}

		/**
		 * Clearing the samples makes average() give -101 until a new advertisement arrives.
		 */
		public void markNotFound() {
			notFound = true;
			clearSamples();
		}

		public void addRssi(int rssi) {
			rssiAverage.addValue(rssi);
		}

		public boolean hasSamples() {
			return rssiAverage.hasSamples();
		}

		/**
		 * Shifts sample timestamps so time spent connecting does not age the samples.
		 */
		public void updateAverage(long now) {
			rssiAverage.addToAverage(now);
		}

		public void clearSamples() {
			rssiAverage.clear();
		}
	}

	/**
	 * Samples are kept newest first and stored with +120 added to the RSSI so that typical
	 * negative readings become positive before weighting; the result is shifted back and clamped
	 * at -100.
	 */
	private static class MovingAverage {

		/**
		 * New samples go in at index 0, so the head is the newest and the tail the oldest.
		 */
		private List<RssiSample> samples = new LinkedList<>();
		/**
		 * Raw copy of the newest reading; only its timestamp is used, for the staleness check in
		 * average().
		 */
		private RssiSample latest = null;
		private int maxSamples;
		private long windowMs;

		private MovingAverage(int maxSamples, long windowMs) {
			this.maxSamples = maxSamples;
			this.windowMs = windowMs;
		}

		/**
		 * Index 0 is the newest sample, so this is true while the newest sample is within the
		 * window.
		 */
		private boolean hasSamples() {
			if (samples.size() == 0) {
				return false;
			}
			Long now = AppUtil.getElapsedRealtime();
			return now - samples.get(0).timestamp <= windowMs ? true : false;
		}

		/**
		 * Moves every sample forward by the gap between now and the newest sample's timestamp,
		 * keeping their spacing. Example: samples at 7000 and 5000 with now 9000 become 9000 and
		 * 7000, and 2000 is returned. The latest field is not shifted.
		 */
		private synchronized long addToAverage(long now) {
			Iterator<RssiSample> iterator = samples.iterator();
			long add = 0;
			if (iterator.hasNext()) {
				RssiSample latest = iterator.next();
				add = now - latest.timestamp;
				latest.timestamp = now;
			}
			while (iterator.hasNext()) {
				RssiSample next = iterator.next();
				next.timestamp += add;
			}
			return add;
		}

		/**
		 * Example: an RSSI of -60 is stored as 60. A fifth sample pushes the oldest out, since
		 * maxSamples is 4.
		 */
		synchronized void addValue(int rssi) {
			latest = new RssiSample(rssi);
			// Two objects are created, so the sample in the list and latest hold different values
			// but nearly equal timestamps.
			samples.add(0, new RssiSample(rssi + 120));
			if (samples.size() > maxSamples) {
				samples.remove(maxSamples);
			}
		}

		/**
		 * Each sample adds weight × remaining window × value to the numerator and only the
		 * remaining window to the denominator. Example: 60 at age 0 (remaining 10000, weight 1)
		 * and 40 at age 5500 (remaining 4500, weight 0.5) give 690000 / 14500 = 47.58, truncated
		 * to 47, which is -73.
		 */
		synchronized int average() {
			if (samples.size() == 0) {
				return -101;
			}
			Long now = AppUtil.getElapsedRealtime();
			if (now - latest.timestamp > windowMs) {
				return -101;
			}
			float n = 0;
			float d = 0;
			for (RssiSample s : samples) {
				// Both factors shrink with age, so older samples count less in the numerator than
				// in the denominator.
				long remaining = remainingWindow(now - s.timestamp);
				float w = weight(now - s.timestamp);
				n += w * remaining * s.value;
				d += remaining;
			}
			// The cast truncates toward zero before the offset is removed, and anything below -100
			// is reported as -100.
			int result = (int) (n / d) - 120;
			return (result < -100 ? -100 : result);
		}

		synchronized void clear() {
			samples.clear();
		}

		/**
		 * Lists value and remaining window in ms for each sample, newest first, for log output.
		 */
		public String toString() {
			List<RssiSample> sl = new LinkedList<>(samples);
			Long now = AppUtil.getElapsedRealtime();
			StringBuffer sb = new StringBuffer();
			sb.append("MovingAverage(N=" + sl.size() + "): ");
			Iterator<RssiSample> iterator = sl.iterator();
			if (iterator.hasNext()) {
				RssiSample rs = iterator.next();
				sb.append("(" + rs.value + "," + (windowMs - (now - rs.timestamp)) + ")");
			}
			while (iterator.hasNext()) {
				RssiSample rs = iterator.next();
				sb.append(", (" + rs.value + "," + (windowMs - (now - rs.timestamp)) + ")");
			}
			return sb.toString();
		}

		/**
		 * Weight is 1 for the first 1000 ms, then falls linearly to 0 at windowMs, and is 0
		 * beyond. Example with a 10000 ms window: 5500 ms gives 1 - 4500/9000 = 0.5.
		 */
		private float weight(float elapsed) {
			if (elapsed <= 1000) {
				return 1f;
			}
			else if (elapsed > windowMs) {
				return 0f;
			}
			else if (elapsed > 1000) {
				return 1f - ((elapsed - 1000) / (windowMs - 1000));
			}
			return 0f;
		}

		/**
		 * Milliseconds left in the window, never negative.
		 */
		private long remainingWindow(long elapsed) {
			if (elapsed > windowMs) {
				return 0;
			}
			return windowMs - elapsed;
		}
	}

	/**
	 * The timestamp is taken when the sample is created.
	 */
	private static class RssiSample {

		long value;
		long timestamp = AppUtil.getElapsedRealtime();

		private RssiSample(int rssi) {
			this.value = rssi;
		}
	}

	/**
	 * Scan and connect errors go through the no-GATT branch, so they reach onConnectError
	 * immediately.
	 */
	private void notifyScanError(ApduCallback listener, int errorCode, String mac) {
		notifyResourceListener(listener, errorCode, mac, null);
	}

	private void disconnectGattSimple(BluetoothGatt gatt) {
		disconnectGatt(gatt, false);
	}

	private void runOnMainThreadDelayed(Runnable r, long delay) {
		mainHandler.postDelayed(r, delay);
	}

	private void startScanInternal(boolean filtered) {
		scan(true, filtered);
	}

	/**
	 * The listener set here lasts only until onStartCommand dispatches a request, which installs
	 * the registry's callback.
	 */
	public static final void setListener(ApduCallback listener) {
		BleResourceService.getInstance(AppUtil.getContext()).assignResourceListener(listener);
	}

	private void assignResourceListener(ApduCallback listener) {
		resourceListener = listener;
	}

	/**
	 * Persists the MTU-23 choice for this MAC in preferences, so requestMtu uses 23 for it on
	 * every later connection.
	 */
	static void setMtu23Forced(String mac) {
		putMtu23Forced(mac, true);
	}

	/**
	 * The key is "ble.mtu23." followed by the MAC address.
	 */
	private static void putMtu23Forced(String mac, boolean setting) {
		Preferences.getInstance().setBoolean("ble.mtu23." + mac, setting);
	}

	private static boolean isMtu23Forced(String mac) {
		return Preferences.getInstance().getBoolean("ble.mtu23." + mac);
	}

	/**
	 * Sorts in place, strongest (least negative) RSSI first, using integer subtraction of RSSI
	 * values.
	 */
	private static final void sortByRssi(List<ScanResult> resources) {
		Collections.sort(resources, new Comparator<ScanResult>() {

			@Override
			public int compare(ScanResult r1, ScanResult r2) {
				return r2.getRssi() - r1.getRssi();
			}
		});
	}

	private boolean isScanLoggingEnabled() {
		return Preferences.getInstance().getBoolean("log.bluetooth.scanning");
	}

	/**
	 * Running min, max and sum for the three phases of completed sessions.
	 */
	public static class ConnectionStatistics {

		long count = 0;
		long sumConnecting = 0;
		long sumDiscovery = 0;
		long sumCommunication = 0;
		/**
		 * The minimums start at 100000 ms so the first sample replaces them.
		 */
		long minConnecting = 100000;
		long maxConnecting = 0;
		long minDiscovery = 100000;
		long maxDiscovery = 0;
		long minCommunication = 100000;
		long maxCommunication = 0;

		public void addSample(long connecting, long discovery, long communication) {
			count++;
			sumConnecting += connecting;
			sumDiscovery += discovery;
			sumCommunication += communication;
			if (minConnecting > connecting) {
				minConnecting = connecting;
			}
			if (maxConnecting < connecting) {
				maxConnecting = connecting;
			}
			if (minDiscovery > discovery) {
				minDiscovery = discovery;
			}
			if (maxDiscovery < discovery) {
				maxDiscovery = discovery;
			}
			if (minCommunication > communication) {
				minCommunication = communication;
			}
			if (maxCommunication < communication) {
				maxCommunication = communication;
			}
		}

		/**
		 * Averages divide by count, so this is meaningful only after at least one addSample; with
		 * count 0 it throws ArithmeticException.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Statistics (N=" + count + ")" + ":\n");
			sb.append("- connecting:    min=" + minConnecting + "ms, max=" + maxConnecting + "ms, ave=" + (sumConnecting / count) + "ms\n");
			sb.append("- discovery:     min=" + minDiscovery + "ms, max=" + maxDiscovery + "ms, ave=" + (sumDiscovery / count) + "ms\n");
			sb.append("- communication: min=" + minCommunication + "ms, max=" + maxCommunication + "ms, ave=" + (sumCommunication / count) + "ms\n");
			return sb.toString();
		}
	}

	/**
	 * Wraps the ApduHandler for one connection, built when the resource ID is read. The helpers
	 * forward to handler methods whose names differ from theirs.
	 */
	static class ResourceSession {

		public int retryCount = 0;

		private byte[] resourceId = null;
		private BluetoothGattService fsaService;
		private ApduHandler apduHandler = null;

		ResourceSession(BluetoothGattService fsaService, byte[] resourceId, BleResourceInfo ri, int tlvBlockMtu) {
			this.fsaService = fsaService;
			this.apduHandler = new ApduHandler(ri);
			this.apduHandler.setTlvBlockMtu(tlvBlockMtu);
			// The resource ID is copied, so later changes to the characteristic value do not
			// affect it.
			this.resourceId = Arrays.copyOf(resourceId, resourceId.length);
		}

		private byte[] transformApdu(byte[] capdu) {
			return apduHandler.process(capdu);
		}

		/**
		 * Returns the handler's isUnsupportedVersion(); onPendingCommandTimeout uses it to decide
		 * whether to remember the device for an MTU-23 retry.
		 */
		private boolean hasPendingCommand() {
			return apduHandler.isUnsupportedVersion();
		}

		/**
		 * Returns the handler's isConnected(). After a write, true ends the exchange with a
		 * disconnect; on a write timeout, true keeps the link up.
		 */
		private boolean isFinished() {
			return apduHandler.isConnected();
		}

		/**
		 * Tells the handler that the resource disconnected.
		 */
		private void closeSession() {
			apduHandler.onResourceDisconnected();
		}

		/**
		 * Forwards to the handler's setStopped; notifyResourceListener calls it with true on every
		 * error.
		 */
		private void setLowMtu(boolean lowMtu) {
			apduHandler.setStopped(lowMtu);
		}
	}

	/**
	 * Each system callback is re-posted onto the main looper, so GATT handling shares a thread
	 * with the scan code and the service fields it touches. Order: connected → requestMtu →
	 * onMtuChanged → discoverServices → ServicesDiscoveredTask → MtuNegotiatedTask → read the
	 * resource ID → CharacteristicTask loop.
	 */
	static class GattCallback extends BluetoothGattCallback {

		final BleResourceService service;
		private final int fastMtu = 254;
		/**
		 * Last negotiated MTU; MtuNegotiatedTask receives it through scheduleMtu after service
		 * discovery.
		 */
		private int mtuSize = 0;
		/**
		 * Size of the TLV blocks given to ApduHandler, derived from the MTU in MtuNegotiatedTask.
		 */
		private int tlvBlockMtu = 0;

		GattCallback(BleResourceService service) {
			super();
			this.service = service;
		}

		/**
		 * The MTU is recorded whatever the status, which is only logged; service discovery starts
		 * in either case.
		 */
		private void onMtuChanged(int mtu, BluetoothGatt gatt, int status) {
			mtuSize = mtu;
			AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " --> onMtuChanged: " + mtuSize + " (status: " + status + ")");
			AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Negotiated BLE_MTU is " + mtuSize + " bytes.");
			AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Discovering GATT services...");
			gatt.discoverServices();
		}

		/**
		 * Reports -5 through the GATT path: disconnect now, error report 2 s later.
		 */
		private void onBadGattStatus(ApduCallback listener, BluetoothGatt gatt, int status) {
			AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " onBadGattStatus: status=" + status + ", disconnecting from GATT...");
			service.notifyResourceListener(listener, -5, gatt.getDevice().getAddress(), gatt);
		}

		/**
		 * Runs 10 s after a response to a continued command was written with no next FSA_READ_CONT
		 * read. If the session is not finished, the link is disconnected; when the response was
		 * over 23 bytes and hasPendingCommand is true, the MAC is also remembered for an MTU-23
		 * retry. Example: a 40-byte response sets lastMac and retryWithLowMtu.
		 */
		private void onPendingCommandTimeout(BluetoothGatt gatt, int length) {
			if (!service.resourceSession.isFinished()) {
				AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " onPendingCommandTimeout: receiving next command hit timeout of 10s");
				// 23 is the default ATT MTU, so a response of 23 bytes or fewer gains nothing from
				// a lower MTU.
				if (length > 23) {
					if (service.resourceSession.hasPendingCommand()) {
						AppUtil.logInfo("BLEService", gatt.getDevice().getAddress()
								+ " onPendingCommandTimeout: last RAPDU was over 23 bytes, let's try BLE_MTU=23 next time with this resource as it supports fragmentation.");
						service.lastMac = gatt.getDevice().getAddress();
						service.retryWithLowMtu = true;
					}
				}
				service.disconnectGattSimple(gatt);
			}
		}

		/**
		 * Picks the MTU to request, in priority order: a non-zero ble.mtu preference, the
		 * persisted per-MAC MTU-23 flag, lastMac matching this device (23), otherwise 247.
		 */
		private void requestMtu(BluetoothGatt gatt) {
			int bleMtu = 0;
			try {
				// A missing or non-numeric preference becomes 0, which means "choose
				// automatically".
				bleMtu = Integer.parseInt(Preferences.getInstance().getString("ble.mtu"));
			}
			catch (Exception e) {
				bleMtu = 0;
			}
			if (bleMtu != 0) {
				AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " NOTE: BLE_MTU obtained from settings: " + bleMtu + " (0 means default)");
			}
			else {
				if (isMtu23Forced(gatt.getDevice().getAddress())) {
					AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " NOTE: Due to previous pending-apdu-command BLE_MTU=23 is used");
					bleMtu = 23;
				}
				else {
					// lastMac for a different device does not lower the MTU here.
					if (service.lastMac != null) {
						if (service.lastMac.equals(gatt.getDevice().getAddress())) {
							AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " NOTE: BLE_MTU>23 caused pending-apdu-command error last time around, trying this time with BLE_MTU=23");
							bleMtu = 23;
						}
						else {
							bleMtu = 247;
						}
					}
					else {
						bleMtu = 247;
					}
				}
			}
			AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Requesting BLE_MTU to be " + bleMtu + " bytes");
			gatt.requestMtu(bleMtu);
		}

		/**
		 * Returns 3 for the official or short service, 1 for original, 2 for intermediate, 0 for
		 * none. The static service UUID is overwritten at each step, so with no match it is left
		 * at the intermediate UUID.
		 */
		private int discoverFsaService(BluetoothGatt gatt) {
			int result = 0; // 0=not found, 1=original, 2=intermediate, 3=official

			BluetoothGattService service = gatt.getService(FSA_UUID_OFFICIAL);
			// Official and short services both use the official characteristic UUIDs set in case
			// 3.
			BleResourceService.fsaServiceUuid = FSA_UUID_OFFICIAL;

			if (service == null) {
				service = gatt.getService(FSA_UUID_SHORT);
				BleResourceService.fsaServiceUuid = FSA_UUID_SHORT;
			}

			if (service != null) {
				result = 3;
			}

			// Reached only when neither official nor short matched, so result stays 3 whenever
			// either was found.
			if (service == null) {
				service = gatt.getService(FSA_UUID_ORIGINAL);
				BleResourceService.fsaServiceUuid = FSA_UUID_ORIGINAL;
				if (service != null) {
					result = 1;
				}
			}

			if (service == null) {
				service = gatt.getService(FSA_UUID_INTERMEDIATE);
				BleResourceService.fsaServiceUuid = FSA_UUID_INTERMEDIATE;
				if (service != null) {
					result = 2;
				}
			}

			// Each case sets all four characteristic UUIDs for the matched generation; case 0
			// leaves the previous connection's values in place.
			switch (result) {
			case 3:
				AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " FSA Service found (uses official UUIDs, good!)");
				AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Service UUID: " + BleResourceService.fsaServiceUuid.toString());
				BleResourceService.fsaReadResUuid = UUID.fromString("00006901-0000-4000-4249-545741524453");
				BleResourceService.fsaReadInitUuid = UUID.fromString("00006902-0000-4000-4249-545741524453");
				BleResourceService.fsaWriteUuid = UUID.fromString("00006903-0000-4000-4249-545741524453");
				BleResourceService.fsaReadContUuid = UUID.fromString("00006904-0000-4000-4249-545741524453");
				break;
			case 2:
				AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " FSA Service found (uses intermediate UUIDS, upgrade to offical ones!)");
				AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Service UUID: " + BleResourceService.fsaServiceUuid.toString());
				BleResourceService.fsaReadResUuid = UUID.fromString("00006901-0000-4000-F001-465341465341");
				BleResourceService.fsaReadInitUuid = UUID.fromString("00006902-0000-4000-F001-465341465341");
				BleResourceService.fsaWriteUuid = UUID.fromString("00006903-0000-4000-F001-465341465341");
				BleResourceService.fsaReadContUuid = UUID.fromString("00006904-0000-4000-F001-465341465341");
				break;
			case 1:
				AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " FSA Service found (uses original UUIDs, upgrade to official ones!)");
				AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Service UUID: " + BleResourceService.fsaServiceUuid.toString());
				BleResourceService.fsaReadResUuid = UUID.fromString("00465341-0000-0000-0000-000000000001");
				BleResourceService.fsaReadInitUuid = UUID.fromString("00465341-0000-0000-0000-000000000002");
				BleResourceService.fsaWriteUuid = UUID.fromString("00465341-0000-0000-0000-000000000003");
				BleResourceService.fsaReadContUuid = UUID.fromString("00465341-0000-0000-0000-000000000004");
				break;
			default:
				AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " FSA Service NOT found --> Bluetooth device is not Acme resource!");
				break;
			}
			return result;
		}

		/**
		 * Read and write completions go to the same task, which tells them apart by characteristic
		 * UUID.
		 */
		private void scheduleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, boolean isWrite) {
			service.runOnMainThread(new CharacteristicTask(this, status, gatt, characteristic));
		}

		private void scheduleMtu(BluetoothGatt gatt, int mtu, int status) {
			service.runOnMainThread(new MtuNegotiatedTask(this, status, gatt, mtu));
		}

		/**
		 * The characteristic value is read by the task once it runs on the main thread.
		 */
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			scheduleCharacteristic(gatt, characteristic, status, false);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			scheduleCharacteristic(gatt, characteristic, status, true);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			service.runOnMainThread(new ConnectionStateTask(this, gatt, status, newState));
		}

		/**
		 * The private overload runs on the main thread and starts service discovery.
		 */
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			service.runOnMainThread(() -> onMtuChanged(mtu, gatt, status));
		}

		/**
		 * Service discovery results continue in ServicesDiscoveredTask on the main thread.
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			service.runOnMainThread(new ServicesDiscoveredTask(this, status, gatt));
		}

		/**
		 * Main-thread handling of one connection-state change.
		 */
		static class ConnectionStateTask implements Runnable {

			final GattCallback gattCallback;
			final BluetoothGatt gatt;
			final int status;
			final int newState;

			ConnectionStateTask(GattCallback gattCallback, BluetoothGatt gatt, int status, int newState) {
				this.gattCallback = gattCallback;
				this.gatt = gatt;
				this.status = status;
				this.newState = newState;
			}

			@Override
			public void run() {
				final BleResourceService service = gattCallback.service;
				AppUtil.logInfo("BLEService", "--> onConnectionStateChange(" + gatt.getDevice().getAddress() + ")");
				// Set on every state change, so for statistics it holds the time of the connect
				// event for the session being measured.
				service.connectTime = AppUtil.getElapsedRealtime();
				AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Status: " + status);
				switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " GATT connected");
					AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " starting to negotiate MTU...");
					// The MTU request is the first step after connecting; service discovery waits
					// for onMtuChanged.
					gattCallback.requestMtu(gatt);
					service.mainHandler.removeCallbacks(service.connectTimeoutTask);
					service.connectTimeoutTask = null;
					// Posted so onResourceConnected follows the already-posted
					// onResourceConnecting.
					AppUtil.getMainHandler().post(() -> {
						notifyConnected(gatt);
					});
					break;
				// Pending timers belonging to this connection are removed before the status is
				// reported.
				case BluetoothProfile.STATE_DISCONNECTED:
					AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " GATT disconnected");
					if (service.clearTask != null) {
						service.mainHandler.removeCallbacks(service.clearTask);
					}
					if (service.connectTimeoutTask != null) {
						service.mainHandler.removeCallbacks(service.connectTimeoutTask);
					}
					// A non-success status gets its own error below, so the delayed error from
					// notifyResourceListener is dropped; after a clean disconnect that delayed
					// error is still delivered.
					if (service.scanStopTask != null && status != BluetoothGatt.GATT_SUCCESS) {
						service.mainHandler.removeCallbacks(service.scanStopTask);
					}
					if (service.pendingTask != null) {
						service.mainHandler.removeCallbacks(service.pendingTask);
					}
					// Status 8 maps to -12, status 19 to -13, 133 to -5 and any other non-success
					// status to -255; the last two also refresh the device cache.
					switch (status) {
					case 8:
						service.notifyScanError(service.resourceListener, -12, gatt.getDevice().getAddress());
						break;
					case 19:
						service.notifyScanError(service.resourceListener, -13, gatt.getDevice().getAddress());
						break;
					case BluetoothGatt.GATT_SUCCESS:
						if (!service.bluetoothAdapter.isEnabled()) {
							service.notifyScanError(service.resourceListener, -10, gatt.getDevice().getAddress());
						}
						// Example: connection 1 times out after a 40-byte response, so lastMac and
						// retryWithLowMtu are set and this disconnect reports -14. Connection 2 to
						// that device uses MTU 23; its clean disconnect, with retryWithLowMtu
						// false, persists the MTU-23 flag.
						if (service.lastMac != null) {
							if (service.retryWithLowMtu) {
								service.notifyScanError(service.resourceListener, -14, gatt.getDevice().getAddress());
							}
							else {
								setMtu23Forced(service.lastMac);
							}
						}
						break;
					case GATT_ERROR:
						service.notifyScanError(service.resourceListener, -5, gatt.getDevice().getAddress());
						service.refreshDeviceCache(gatt);
						break;
					default:
						service.notifyScanError(service.resourceListener, -255, gatt.getDevice().getAddress());
						service.refreshDeviceCache(gatt);
						break;
					}
					// The session is told before gatt.close(), and connecting is cleared
					// afterwards so a new connect cannot start while the old GATT is still open.
					service.onResourceDisconnected(service.resourceListener, gatt);
					AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Closing GATT...");
					gatt.close();
					AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " GATT closed");
					connecting = false;
					// The adapter is disabled only when this service enabled it for a pending
					// request.
					if (service.autoStartPending) {
						service.autoStartPending = false;
						service.bluetoothAdapter.disable();
					}
					break;
				default:
					AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " State: something else");
					break;
				}
			}

			private void notifyConnected(BluetoothGatt gatt) {
				try {
					gattCallback.service.resourceListener.onResourceConnected(new BleResourceInfo(gatt.getDevice().getName(), gatt.getDevice().getAddress()));
				}
				catch (Throwable t) {
					AppUtil.logError("BLEService", t.getMessage(), t);
				}
			}
		}

		/**
		 * Main-thread handling of service discovery: a failed status gives -5, a missing FSA
		 * service gives -8, otherwise it raises connection priority and continues into MTU
		 * handling.
		 */
		static class ServicesDiscoveredTask implements Runnable {

			final GattCallback gattCallback;
			final int status;
			final BluetoothGatt gatt;

			ServicesDiscoveredTask(GattCallback gattCallback, int status, BluetoothGatt gatt) {
				this.gattCallback = gattCallback;
				this.status = status;
				this.gatt = gatt;
			}

			@Override
			public void run() {
				final BleResourceService service = gattCallback.service;
				AppUtil.logInfo("BLEService", "--> onServicesDiscovered()");
				service.serviceDiscoveryTime = AppUtil.getElapsedRealtime();
				// serviceDiscoveryTime was set just before, so failed sessions still record a
				// discovery time.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					gattCallback.onBadGattStatus(service.resourceListener, gatt, status);
					return;
				}
				int service_type = gattCallback.discoverFsaService(gatt);
				// The device is disconnected and reported through the 2 s delayed error path.
				if (service_type == 0) {
					AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " FSA Service not found, disconnecting...");
					service.notifyResourceListener(service.resourceListener, -8, gatt.getDevice().getAddress(), gatt);
					return;
				}
				else {
					// High connection priority is the default; the
					// request.connection.priority.normal preference skips the request.
					if (!Preferences.getInstance().getBoolean("request.connection.priority.normal")) {
						AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Requesting connection priority high...");
						gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
					}
				}
				// The already-recorded MTU is passed as a success; on the main thread
				// runOnMainThread runs MtuNegotiatedTask inline.
				gattCallback.scheduleMtu(gatt, gattCallback.mtuSize, BluetoothGatt.GATT_SUCCESS);
				return;
			}
		}

		/**
		 * Derives the TLV block size from the MTU and then reads the resource ID characteristic,
		 * which starts the command exchange.
		 */
		static class MtuNegotiatedTask implements Runnable {

			final GattCallback gattCallback;
			final int status;
			final BluetoothGatt gatt;
			final int mtu;

			MtuNegotiatedTask(GattCallback gattCallback, int status, BluetoothGatt gatt, int mtu) {
				this.gattCallback = gattCallback;
				this.status = status;
				this.gatt = gatt;
				this.mtu = mtu;
			}

			@Override
			public void run() {
				final BleResourceService service = gattCallback.service;
				if (status != BluetoothGatt.GATT_SUCCESS) {
					gattCallback.onBadGattStatus(service.resourceListener, gatt, status);
					return;
				}
				// A tlv.block.mtu preference overrides the derived size; a missing or non-numeric
				// value leaves 0, which means derive it.
				gattCallback.mtuSize = mtu;
				gattCallback.tlvBlockMtu = 0;
				try {
					gattCallback.tlvBlockMtu = Integer.parseInt(Preferences.getInstance().getString("tlv.block.mtu"));
					AppUtil.logInfo("BLEService",
							gatt.getDevice().getAddress() + " NOTE: TLV_BLOCK_MTU obtained from settings: " + gattCallback.tlvBlockMtu + " (0 means default)");
				}
				catch (Exception e) {
					// Ignore
				}
				// Examples: MTU 23 gives 254; MTU 247 gives 242; MTU 517 gives 512, capped to 254;
				// a preference of 300 is also capped to 254.
				if (mtu <= 150) {
					if (gattCallback.tlvBlockMtu == 0) {
						gattCallback.tlvBlockMtu = 254;
					}
					AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " NOTE: BLE MTU size is 150 bytes or less (" + gattCallback.mtuSize
							+ " bytes), setting TLV_BLOCK_MTU to 254 bytes.");
				}
				else if (gattCallback.tlvBlockMtu == 0) {
					gattCallback.tlvBlockMtu = gattCallback.mtuSize - 5;
				}
				// 254 is the largest block size used here, matching the log's
				// MAX_APDU_PAYLOAD_SIZE.
				if (gattCallback.tlvBlockMtu > 254) {
					AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " NOTE: TLV_BLOCK_MTU (" + gattCallback.tlvBlockMtu
							+ " bytes) would be larger than MAX_APDU_PAYLOAD_SIZE (254 bytes), setting TLV_BLOCK_MTU to 254 bytes.");
					gattCallback.tlvBlockMtu = 254;
				}
				else {
					AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Setting TLV_BLOCK_MTU to " + gattCallback.tlvBlockMtu + " bytes.");
				}
				// Uses the UUID set by discoverFsaService for this connection; a missing service
				// or characteristic is handled as GATT_ERROR (-5).
				BluetoothGattService fsaService = gatt.getService(fsaServiceUuid);
				BluetoothGattCharacteristic c = null;
				if (fsaService != null) {
					c = fsaService.getCharacteristic(fsaReadResUuid);
				}
				if (fsaService == null) {
					AppUtil.logInfo("BLEService", "FSA Service is not available (was null)!");
					gattCallback.onBadGattStatus(service.resourceListener, gatt, GATT_ERROR);
					return;
				}
				if (c == null) {
					AppUtil.logInfo("BLEService", "FSA_READ_RES_ID characteristic is null!");
					gattCallback.onBadGattStatus(service.resourceListener, gatt, GATT_ERROR);
					return;
				}
				// Its completion arrives as CharacteristicTask type 1.
				gatt.readCharacteristic(c);
				return;
			}
		}

		/**
		 * Main-thread dispatch of read and write completions by characteristic UUID: resource ID,
		 * initial command, response written, continued command. Any other UUID gives -4 and a
		 * disconnect.
		 */
		static class CharacteristicTask implements Runnable {

			final GattCallback gattCallback;
			final int status;
			final BluetoothGatt gatt;
			final BluetoothGattCharacteristic characteristic;

			CharacteristicTask(GattCallback gattCallback, int status, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				this.gattCallback = gattCallback;
				this.status = status;
				this.gatt = gatt;
				this.characteristic = characteristic;
			}

			@Override
			public void run() {
				final BleResourceService service = gattCallback.service;
				if (status != BluetoothGatt.GATT_SUCCESS) {
					AppUtil.logInfo("BLEService", "handleCharactericticEvent: bad status: " + status);
					gattCallback.onBadGattStatus(service.resourceListener, gatt, status);
					return;
				}
				// The characteristic's own service is used for later lookups, so the exchange
				// stays on the service it started on.
				BluetoothGattService fsaService = characteristic.getService();
				UUID characteristicUUID = characteristic.getUuid();
				byte[] value = characteristic.getValue();
				// type stays -1 when the UUID matches none of the four active characteristics.
				int type = -1;
				if (fsaReadResUuid.equals(characteristicUUID)) {
					type = 1;
				}
				else if (fsaReadInitUuid.equals(characteristicUUID)) {
					type = 2;
				}
				else if (fsaWriteUuid.equals(characteristicUUID)) {
					type = 3;
				}
				else if (fsaReadContUuid.equals(characteristicUUID)) {
					type = 4;
				}
				switch (type) {
				case 1:
					// Received resource ID
					AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Received resource id: " + AppUtil.bytesToHex(value));
					// A background-scan entry supplies its BleResourceInfo, which carries the scan
					// record; otherwise only name and MAC are known.
					CachedDevice cd = service.cachedDevices.get(gatt.getDevice().getAddress());
					BleResourceInfo ri = null;
					if (cd != null) {
						ri = cd.resource;
					}
					else {
						ri = new BleResourceInfo(gatt.getDevice().getName(), gatt.getDevice().getAddress());
					}
					// A new session replaces any earlier one; reading the initial command comes
					// next.
					service.resourceSession = new ResourceSession(fsaService, value, ri, gattCallback.tlvBlockMtu);
					BluetoothGattCharacteristic c = fsaService.getCharacteristic(fsaReadInitUuid);
					gatt.readCharacteristic(c);
					break;
				case 2:
					// Received initial command
					if (value == null || value.length == 0) {
						AppUtil.logInfo("BLEService", "Received FSA_READ_INIT: null or zero length data, disconnecting GATT conection...");
						service.notifyResourceListener(service.resourceListener, -4, gatt.getDevice().getAddress(), gatt);
						return;
					}
					// An empty initial command gives -4. A non-empty one is processed on the BLE
					// thread and answered with no write timeout.
					service.runOnBleThread(new ApduRequestTask(this, value, fsaService));
					break;
				case 3:
					// Sent command, reading FSA_READ_CONT next
					if (service.resourceSession.isFinished()) {
						AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " We expect no more commands from resource, disconnecting GATT...");
						// The exchange is over. Example: start 0, connected 800, services 1500,
						// now 3000 give connecting 800 ms (26.7%), discovery 700 ms (23.3%) and
						// communication 1500 ms (50.0%).
						long now = AppUtil.getElapsedRealtime();
						long total = now - service.scanStartTime;
						long connecting = service.connectTime - service.scanStartTime;
						long discovery = service.serviceDiscoveryTime - service.connectTime;
						long communication = now - service.serviceDiscoveryTime;
						String connectingPct = String.format("%.1f", connecting * 100f / total);
						String discoveryPct = String.format("%.1f", discovery * 100f / total);
						String communicationPct = String.format("%.1f", communication * 100f / total);
						AppUtil.logInfo("BLEService-Stats", gatt.getDevice().getAddress() + " Statistics:\n" + "Total time used:     " + total + "ms\n- connecting:        "
								+ connecting + "ms (" + connectingPct + "%)\n- service discovery: " + discovery + "ms (" + discoveryPct + "%)\n" + "- communication:     "
								+ communication + "ms (" + communicationPct + "%)\n");
						if (service.statistics == null) {
							service.statistics = new ConnectionStatistics();
						}
						service.statistics.addSample(connecting, discovery, communication);
						AppUtil.logInfo("BLEService-Stats", service.statistics.toString());
						service.disconnectGattSimple(gatt);
						return;
					}
					// The write has completed, so the next command is read from FSA_READ_CONT.
					c = fsaService.getCharacteristic(fsaReadContUuid);
					gatt.readCharacteristic(c);
					break;
				case 4:
					// Reading continues
					if (service.pendingTask != null) {
						// A completed read means the device answered, so the write timeout is
						// cancelled before the value is examined.
						service.mainHandler.removeCallbacks(service.pendingTask);
						service.pendingTask = null;
					}
					// Empty reads are retried 500 ms apart: the first and second raise retryCount
					// to 1 and 2 and retry, and the third reaches 3 and gives -15 with a
					// disconnect.
					if (value == null || value.length == 0) {
						service.resourceSession.retryCount++;
						if (service.resourceSession.retryCount < 3) {
							AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Received FSA_READ_CONT: null or zero length data, trying again in 500ms...");
							service.runOnMainThreadDelayed(() -> retryReadContinuation(gatt, fsaService), 500);
						}
						else {
							AppUtil.logInfo("BLEService", gatt.getDevice().getAddress()
									+ " Received FSA_READ_CONT: null or zero length data, not retrying any more - disconnecting GATT...");
							service.notifyResourceListener(service.resourceListener, -15, gatt.getDevice().getAddress(), gatt);
						}
						return;
					}
					// A non-empty read resets the counter, so each command gets its own retries.
					service.resourceSession.retryCount = 0;
					service.runOnBleThread(new ApduRequestDelayedTask(this, value, fsaService));
					break;
				default:
					AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Unknown characteristic received, disconnecting GATT...");
					service.notifyResourceListener(service.resourceListener, -4, gatt.getDevice().getAddress(), gatt);
					break;
				}

			}

			/**
			 * Issues the same FSA_READ_CONT read again; its result comes back through
			 * CharacteristicTask type 4.
			 */
			private void retryReadContinuation(BluetoothGatt gatt, BluetoothGattService fsaService) {
				AppUtil.logInfo("BLEService", gatt.getDevice().getAddress() + " Trying to read FSA_READ_CONT (" + gattCallback.service.resourceSession.retryCount + "/10)...");
				gatt.readCharacteristic(fsaService.getCharacteristic(fsaReadContUuid));
			}

			/**
			 * Handles a continued command: ApduHandler runs on the BLE thread, then the write
			 * happens on the main thread and arms the 10 s pendingTask timeout.
			 */
			static class ApduRequestDelayedTask implements Runnable {

				final CharacteristicTask characteristicTask;
				final BluetoothGattService fsaService;
				final byte[] request;

				ApduRequestDelayedTask(CharacteristicTask characteristicTask, byte[] request, BluetoothGattService fsaService) {
					this.characteristicTask = characteristicTask;
					this.request = request;
					this.fsaService = fsaService;
				}

				@Override
				public void run() {
					AppUtil.logInfo("BLEService", characteristicTask.gatt.getDevice().getAddress() + " CAPDU> " + AppUtil.bytesToHex(request));
					// Processing runs off the main thread so a long ApduHandler call does not hold
					// up scan and GATT handling.
					byte[] response = characteristicTask.gattCallback.service.resourceSession.transformApdu(request);
					AppUtil.logInfo("BLEService", characteristicTask.gatt.getDevice().getAddress() + " RAPDU> " + AppUtil.bytesToHex(response));
					// Writes go back to the main thread, where all other GATT calls are made.
					characteristicTask.gattCallback.service.runOnMainThread(new ApduWriteDelayedTask(this, response));
				}

				static class ApduWriteDelayedTask implements Runnable {

					final ApduRequestDelayedTask requestTask;
					final byte[] response;

					ApduWriteDelayedTask(ApduRequestDelayedTask requestTask, byte[] response) {
						this.requestTask = requestTask;
						this.response = response;
					}

					@Override
					public void run() {
						// The write's completion arrives as CharacteristicTask type 3, which
						// either ends the exchange or reads the next command.
						BluetoothGattCharacteristic c = requestTask.fsaService.getCharacteristic(fsaWriteUuid);
						c.setValue(response);
						requestTask.characteristicTask.gatt.writeCharacteristic(c);
						// pendingTask is assigned inside the call, so it holds this timeout for
						// type 4 and disconnect handling to remove; the response length decides
						// the MTU-23 retry.
						requestTask.characteristicTask.gattCallback.service.mainHandler.postDelayed(
								requestTask.characteristicTask.gattCallback.service.pendingTask = () -> onWriteTimeout(requestTask.characteristicTask.gatt, response),
								10 * 1000);
					}

					private void onWriteTimeout(BluetoothGatt gatt, byte[] response) {
						requestTask.characteristicTask.gattCallback.onPendingCommandTimeout(gatt, response.length);
					}
				}
			}

			/**
			 * Handles the initial command only; the same processing as the delayed variant but the
			 * write arms no timeout.
			 */
			static class ApduRequestTask implements Runnable {

				final CharacteristicTask characteristicTask;
				final BluetoothGattService fsaService;
				final byte[] request;

				ApduRequestTask(CharacteristicTask characteristicTask, byte[] request, BluetoothGattService fsaService) {
					this.characteristicTask = characteristicTask;
					this.request = request;
					this.fsaService = fsaService;
				}

				@Override
				public void run() {
					AppUtil.logInfo("BLEService", characteristicTask.gatt.getDevice().getAddress() + " CAPDU> " + AppUtil.bytesToHex(request));
					byte[] response = characteristicTask.gattCallback.service.resourceSession.transformApdu(request);
					AppUtil.logInfo("BLEService", characteristicTask.gatt.getDevice().getAddress() + " RAPDU> " + AppUtil.bytesToHex(response));
					// The write is issued from the main thread; its completion continues as
					// CharacteristicTask type 3.
					characteristicTask.gattCallback.service.runOnMainThread(new ApduWriteTask(this, response));
				}

				static class ApduWriteTask implements Runnable {

					final ApduRequestTask requestTask;
					final byte[] response;

					ApduWriteTask(ApduRequestTask requestTask, byte[] response) {
						this.requestTask = requestTask;
						this.response = response;
					}

					@Override
					public void run() {
						// The write characteristic is looked up by the UUID active for this
						// connection.
						BluetoothGattCharacteristic c = requestTask.fsaService.getCharacteristic(fsaWriteUuid);
						c.setValue(response);
						requestTask.characteristicTask.gatt.writeCharacteristic(c);
					}
				}
			}
		}
	}
}
