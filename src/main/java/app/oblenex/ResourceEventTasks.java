package app.oblenex;

import app.ble.util.AppUtil;
import app.database.PreferenceStore;
import app.resource.ApduCallback;

import ble.resource.BleResourceInfo;
import ble.resource.ResourceInfoImpl;
import ble.resource.ResourceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The tasks that ResourceListener posts to the main thread. Each one delivers one resource event
 * to the app: a BLE event to the callback of the live connection, an NFC event to the NFC
 * callback, a scan event to the background scan callbacks. Exceptions from the app are logged.
 */
final class ResourceEventTasks {
    private static final String TAG = "AcmeService";

    private ResourceEventTasks() {
    }

    /** The app callback of the live BLE connection, or null; closes the connection when asked. */
    static OblenexApi.BleResourceCallback liveCallback(OblenexApi service, boolean close) {
        OblenexApi.ResourceConnection connection = OblenexApi.getConnection(service);
        if (OblenexApi.ResourceConnection.isExpired(connection)) {
            return null;
        }
        OblenexApi.BleResourceCallback callback = OblenexApi.ResourceConnection.getCallback(connection);
        if (close) {
            OblenexApi.ResourceConnection.close(connection);
        }
        return callback;
    }

    static OblenexApi.NfcResourceCallback accessCallback(OblenexApi service, ResourceInfo info) {
        if (info != null && info.isBle()) {
            return liveCallback(service, true);
        }
        return OblenexApi.getNfcCallback(service);
    }

    /** Records an opening's outcome (1 granted, 2 denied, 3 error) in the resource's access log. */
    static void logAccess(ResourceInfo info, int status, int code) {
        if (info != null && info.getResourceId() != null) {
            PreferenceStore store = PreferenceStore.getInstance(AppUtil.getContext());
            store.saveResourceAccessLog(info.getResourceId(), System.currentTimeMillis(), status, code, info.hasMaintenanceFailed());
            store.trimResourceAccessLog(info.getResourceId());
        }
    }

    static ScanResult2 resourceOf(BleResourceInfo info) {
        try {
            if (info == null) {
                return null;
            }
            ScanResult2 resource = OblenexApi.resourceByAddressForward(info.getMacAddress());
            ResourceInfoImpl seen = new ResourceInfoImpl().setResourceType("BLE").setMacAddress(info.getMacAddress())
                    .setRssi(info.getRssi()).setScanRecord(info.getScanRecord());
            // a lock the user holds no resource for (a free one to book, one to install) is reported as the scan saw it
            return resource == null ? new ScanResult2(seen) : resource;
        } catch (Exception e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            return null;
        }
    }

    /** Runs action for the single background callback and for every registered one. */
    static void forEachScanCallback(OblenexApi service, ScanCallbackAction action) {
        List<OblenexApi.BackgroundScanCallback> callbacks = new ArrayList<>();
        if (OblenexApi.getBackgroundScanCallback(service) != null) {
            callbacks.add(OblenexApi.getBackgroundScanCallback(service));
        }
        Map<OblenexApi.BackgroundScanCallback, ?> registered = OblenexApi.getBackgroundScanCallbacks();
        if (registered != null) {
            synchronized (registered) {
                callbacks.addAll(registered.keySet());
            }
        }
        for (OblenexApi.BackgroundScanCallback callback : callbacks) {
            try {
                action.run(callback);
            } catch (Throwable e) {
                AppUtil.logError(TAG, "Exception from calling app: " + e.getMessage(), e);
            }
        }
    }

    interface ScanCallbackAction {
        void run(OblenexApi.BackgroundScanCallback callback);
    }
}

class AccessGrantedTask implements Runnable {
    private final ResourceListener listener;
    private final ResourceInfo info;

    AccessGrantedTask(ResourceListener listener, ResourceInfo info) {
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        ResourceEventTasks.logAccess(info, 1, 0);
        OblenexApi.NfcResourceCallback callback = ResourceEventTasks.accessCallback(listener.service, info);
        if (callback != null) {
            callback.onAccessGranted(OblenexApi.resourceFromInfoSafeForward(info));
        }
    }
}

class AccessDeniedTask implements Runnable {
    private final ResourceListener listener;
    private final ResourceInfo info;

    AccessDeniedTask(ResourceListener listener, ResourceInfo info) {
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        ResourceEventTasks.logAccess(info, 2, 516);
        OblenexApi.NfcResourceCallback callback = ResourceEventTasks.accessCallback(listener.service, info);
        if (callback != null) {
            // Without a reason from the device, a denial is reported as no valid token (516).
            callback.onAccessDenied(OblenexApi.resourceFromInfoSafeForward(info), 516);
        }
    }
}

class ErrorTask implements Runnable {
    private final ResourceListener listener;
    private final int code;
    private final ResourceInfo info;

    ErrorTask(ResourceListener listener, int code, ResourceInfo info) {
        this.listener = listener;
        this.code = code;
        this.info = info;
    }

    @Override
    public void run() {
        // Scan errors go to the background scan callbacks, the rest to the resource's callback.
        if (info == null || info.isBackgroundScan()) {
            ResourceEventTasks.forEachScanCallback(listener.service, callback -> callback.onError(code));
            return;
        }
        ResourceEventTasks.logAccess(info, 3, code);
        OblenexApi.NfcResourceCallback callback = ResourceEventTasks.accessCallback(listener.service, info);
        if (callback != null) {
            callback.onAccessError(OblenexApi.resourceFromInfoSafeForward(info), code);
        }
    }
}

class ResourceNotFoundTask implements Runnable {
    private final ResourceListener listener;
    private final ResourceInfo info;

    ResourceNotFoundTask(ResourceListener listener, ResourceInfo info) {
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        OblenexApi.BleResourceCallback callback = ResourceEventTasks.liveCallback(listener.service, true);
        if (callback != null) {
            callback.onResourceNotFound(OblenexApi.resourceFromInfoSafeForward(info));
        }
    }
}

class ResourceFoundTask implements Runnable {
    private final ResourceListener listener;
    private final BleResourceInfo info;
    private final int code;

    ResourceFoundTask(ResourceListener listener, BleResourceInfo info, int code) {
        this.listener = listener;
        this.info = info;
        this.code = code;
    }

    @Override
    public void run() {
        ScanResult2 resource = ResourceEventTasks.resourceOf(info);
        if (resource == null) {
            return;
        }
        resource.setStatus(code);
        ResourceEventTasks.forEachScanCallback(listener.service, callback -> callback.onResourceFound(resource));
    }
}

class ResourceRemovedTask implements Runnable {
    private final ResourceListener listener;
    private final BleResourceInfo info;

    ResourceRemovedTask(ResourceListener listener, BleResourceInfo info) {
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        ScanResult2 resource = ResourceEventTasks.resourceOf(info);
        if (resource == null) {
            return;
        }
        resource.setStatus(0);
        ResourceEventTasks.forEachScanCallback(listener.service, callback -> callback.onResourceLost(resource));
    }
}

class ResourceDisconnectedTask implements Runnable {
    private final ResourceListener listener;
    private final BleResourceInfo info;

    ResourceDisconnectedTask(ResourceListener listener, BleResourceInfo info) {
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        OblenexApi.BleResourceCallback callback = ResourceEventTasks.liveCallback(listener.service, true);
        if (callback instanceof OblenexApi.FullResourceCallback) {
            ((OblenexApi.FullResourceCallback) callback).onResourceDisconnected(ResourceEventTasks.resourceOf(info));
        }
    }
}

class SelectResourcesTask implements Runnable {
    private final ResourceListener listener;
    private final BleResourceInfo[] resources;
    private final ApduCallback.SelectCallback selectCallback;

    SelectResourcesTask(ResourceListener listener, BleResourceInfo[] resources, ApduCallback.SelectCallback selectCallback) {
        this.listener = listener;
        this.resources = resources;
        this.selectCallback = selectCallback;
    }

    @Override
    public void run() {
        OblenexApi.BleResourceCallback callback = ResourceEventTasks.liveCallback(listener.service, false);
        List<ScanResult2> found = new ArrayList<>();
        List<BleResourceInfo> infos = new ArrayList<>();
        for (BleResourceInfo info : resources) {
            ScanResult2 resource = ResourceEventTasks.resourceOf(info);
            if (resource != null && isHeld(info)) {
                found.add(resource);
                infos.add(info);
            }
        }
        // Only resources the user holds are offered; with no callback or none of them, nothing
        // is selected.
        if (callback == null || found.isEmpty()) {
            selectCallback.onResourceSelected(null);
            return;
        }
        callback.onResourcesFound(found, resource -> selectCallback.onResourceSelected(
                resource == null ? null : infos.get(found.indexOf(resource))));
    }

    private static boolean isHeld(BleResourceInfo info) {
        try {
            return OblenexApi.resourceByAddressForward(info.getMacAddress()) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
