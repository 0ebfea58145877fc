/*
 * Takes resource events from the APDU layer and answers the maintenance and configuration
 * questions it asks. Event notifications are wrapped, with this listener, into task objects and
 * sent to the main thread, either by posting to the main looper handler or through
 * runOnMainThreadForward. onResourceMaintenance and onResourceConfiguration return their answer
 * directly. Both first look up the known scan result, fill missing ids from it and report any
 * error notification, then build flags or a bundle. Whether full maintenance is done is decided by
 * isMaintenanceAllowed, from a preference, the scan result, the connection's retry state and the
 * stored token type.
 */
package app.oblenex;

import fi.oblenex.service.common.ServerTime;

import app.ble.util.AppUtil;
import app.ble.util.Preferences;
import app.database.PreferenceStore;
import app.database.ResourceAuth;
import app.database.ResourceQuery;
import app.database.TokenInfo;
import app.logic.BleException;
import app.logic.MainLogic;
import app.resource.ApduCallback;
import app.resource.ResourceManager;

import ble.resource.BleResourceInfo;
import ble.resource.ResourceBundle;
import ble.resource.ResourceFlags;
import ble.resource.ResourceInfo;
import ble.resource.ResourceInfoImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

class ResourceListener implements ApduCallback.ResourceEventListener {
    /**
     * The API instance whose current connection is read for its retry, expiry and no-maintenance
     * state.
     */
    final OblenexApi service;

    /**
     * The checks run in a fixed order and the first match wins. The skip.maintenance preference
     * turns maintenance off even for an unknown token. A null scan result turns it on. Soft tokens
     * and retrying connections turn it off. Otherwise the stored token decides.
     */
    private boolean isMaintenanceAllowed(ScanResult2 scanResult) {
        if(Preferences.getInstance().getBoolean("skip.maintenance")) {
            AppUtil.logInfo("AcmeService", "Setting -> skip maintenance for all");
            return false;
        } else if(scanResult == null) {
            AppUtil.logInfo("AcmeService", "Token status unknown -> do maintenance");
            return true;
        } else if(scanResult.isSoftToken()) {
            AppUtil.logInfo("AcmeService", "Token is soft token -> skip maintenance");
            return false;
        } else if(OblenexApi.ResourceConnection.isRetrying(OblenexApi.getConnection(service))) {
            AppUtil.logInfo("AcmeService", "Retry -> skip maintenance");
            return false;
        } else {
            // An id with no stored token, or a token of any type other than test or factory, falls
            // through to true.
            TokenInfo tokenInfo = MainLogic.findToken(scanResult.getIdBytes());
            if(tokenInfo != null) {
                TokenInfo.TokenType type = tokenInfo.getType();
                if(type == TokenInfo.TokenType.TEST_TOKEN) {
                    AppUtil.logInfo("AcmeService", "Token is test token -> skip maintenance");
                    return false;
                }

                if(type == TokenInfo.TokenType.FACTORY_TOKEN) {
                    AppUtil.logInfo("AcmeService", "Token is factory token -> skip maintenance");
                    return false;
                }
            }

            return true;
        }
    }

    // Copies scan data and id bytes from the known scan result when serial number or device info is missing.
    private void fillTokenInfo(ResourceInfo resourceInfo) {
        try {
            // Nothing is done when both the serial number and the device info are present.
            if(resourceInfo.getSerialNumber() == null || resourceInfo.getDeviceInfo() == null) {
                ScanResult2 scanResult = null;
                // With device info present, the serial number is the missing part, and the lookup
                // is by resource id. Without device info, only BLE resources are looked up, by MAC
                // address, and all others keep their values.
                if(resourceInfo.getDeviceInfo() != null) {
                    scanResult = OblenexApi.resourceByIdForward(resourceInfo.getResourceId());
                } else if(resourceInfo.isBle()) {
                    scanResult = OblenexApi.resourceByAddressForward(resourceInfo.getMacAddress());
                }

                // The casts need the info to be a ResourceInfoImpl. A lookup that finds nothing
                // leaves the info unchanged.
                if(scanResult != null) {
                    ((ResourceInfoImpl)resourceInfo).setScanData(scanResult.getScanData());
                    ((ResourceInfoImpl)resourceInfo).setResourceId(scanResult.getIdBytes());
                }
            }
        } catch (BleException error) {
            // A failed lookup is only logged, so the maintenance and configuration callers carry
            // on with the ids the info already had.
            AppUtil.logError("AcmeService", error.getMessage(), error);
        }

    }

    @Override
    public void onAccessDenied(ResourceInfo resourceInfo) {
        // Access results, disconnects, selections, not-found events and errors are wrapped with
        // this listener into a task and posted to the main looper handler, not run on the calling
        // thread.
        OblenexApi.getMainLooperHandlerForward().post(new AccessDeniedTask(this, resourceInfo));
    }

    @Override
    public void onAccessGranted(ResourceInfo resourceInfo) {
        OblenexApi.getMainLooperHandlerForward().post(new AccessGrantedTask(this, resourceInfo));
    }

    @Override
    public void onResourceFound(BleResourceInfo resourceInfo, int code) {
        // Found and removed events go through runOnMainThreadForward instead of being posted
        // directly to the handler.
        OblenexApi.runOnMainThreadForward(new ResourceFoundTask(this, resourceInfo, code));
    }

    @Override
    public void onResourceRemoved(BleResourceInfo resourceInfo) {
        OblenexApi.runOnMainThreadForward(new ResourceRemovedTask(this, resourceInfo));
    }

    @Override
    public void onResourceDisconnected(BleResourceInfo resourceInfo) {
        OblenexApi.getMainLooperHandlerForward().post(new ResourceDisconnectedTask(this, resourceInfo));
    }

    @Override
    public void onSelectResources(BleResourceInfo[] resource, ApduCallback.SelectCallback callback) {
        OblenexApi.getMainLooperHandlerForward().post(new SelectResourcesTask(this, resource, callback));
    }

    @Override
    public void onResourceNotFound(ResourceInfo resourceInfo) {
        OblenexApi.getMainLooperHandlerForward().post(new ResourceNotFoundTask(this, resourceInfo));
    }

    /**
     * Any Throwable from the app callback is logged and swallowed, so it cannot escape the
     * runnable posted to the main handler.
     */
    private static void notifyConnecting(OblenexApi.FullResourceCallback callback, ScanResult2 scanResult) {
        try {
            callback.onResourceConnecting(scanResult);
        } catch (Throwable error) {
            AppUtil.logError("AcmeService", error.getMessage(), error);
        }

    }

    /**
     * Same guard as notifyConnecting: a failing onResourceConnected is only logged.
     */
    private static void notifyConnected(OblenexApi.FullResourceCallback callback, ScanResult2 scanResult) {
        try {
            callback.onResourceConnected(scanResult);
        } catch (Throwable error) {
            AppUtil.logError("AcmeService", error.getMessage(), error);
        }

    }

    /**
     * Notifies only while the connection is not expired and its retry callback is an
     * FullResourceCallback.
     */
    @Override
    public void onConnecting(BleResourceInfo resourceInfo) {
        AppUtil.logInfo("AcmeService", "onConnecting()");
        OblenexApi.ResourceConnection connection = OblenexApi.getConnection(service);
        if(!OblenexApi.ResourceConnection.isExpired(connection)) {
            if(OblenexApi.ResourceConnection.getCallback(connection) != null && OblenexApi.ResourceConnection.getCallback(connection) instanceof OblenexApi.FullResourceCallback) {
                OblenexApi.FullResourceCallback callback = (OblenexApi.FullResourceCallback)OblenexApi.ResourceConnection.getCallback(connection);
                ScanResult2 scanResult = OblenexApi.ResourceConnection.getResource(connection);
                // The callback and scan result are read now on the calling thread and captured.
                // The main handler later calls the callback with these values, even if the
                // connection has changed in the meantime.
                AppUtil.getMainHandler().post(() -> {
                    notifyConnecting(callback, scanResult);
                });
            }

        }
    }

    @Override
    public void onConnectionError(BleResourceInfo resourceInfo, int code) {
        // A connection error is reported exactly like a found resource that carries the error
        // code, so ResourceFoundTask handles both.
        this.onResourceFound(resourceInfo, code);
    }

    @Override
    public void onError(int code, ResourceInfo resourceInfo) {
        // The code and the info are queued in an ErrorTask. Listeners hear of the error only when
        // the main looper runs it, after this method has returned.
        OblenexApi.getMainLooperHandlerForward().post(new ErrorTask(this, code, resourceInfo));
    }

    private void reportMaintenanceFailure(ResourceInfo resourceInfo) {
        AppUtil.logInfo("AcmeService", "onMaintenanceFailed()");
        // Delegates to the API's default handling. reportMaintenanceFailureOf makes this reachable
        // from the posted tasks.
        OblenexApi.defaultOnMaintenanceFailedForward(resourceInfo);
    }

    @Override
    public void onMaintenanceComplete(ResourceInfo resourceInfo, ResourceBundle bundle) {
        AppUtil.logInfo("AcmeService", "onMaintenanceComplete() ");
        // The default handling runs first, and only then is the service-level maintenance-complete
        // notification sent.
        OblenexApi.defaultOnMaintenanceComplete(resourceInfo, bundle);
        OblenexApi.notifyMaintenanceComplete(service, resourceInfo);
    }

    @Override
    public void onConnected(BleResourceInfo resourceInfo) {
        AppUtil.logInfo("AcmeService", "onConnected()");
        OblenexApi.ResourceConnection connection = OblenexApi.getConnection(service);
        // Same rule as onConnecting: an expired connection, or a callback that is not a
        // FullResourceCallback, gets no notification.
        if(!OblenexApi.ResourceConnection.isExpired(connection)) {
            if(OblenexApi.ResourceConnection.getCallback(connection) != null && OblenexApi.ResourceConnection.getCallback(connection) instanceof OblenexApi.FullResourceCallback) {
                OblenexApi.FullResourceCallback callback = (OblenexApi.FullResourceCallback)OblenexApi.ResourceConnection.getCallback(connection);
                ScanResult2 scanResult = OblenexApi.ResourceConnection.getResource(connection);
                AppUtil.getMainHandler().post(() -> {
                    notifyConnected(callback, scanResult);
                });
            }

        }
    }

    @Override
    public ResourceFlags onResourceMaintenance(ResourceInfo resourceInfo) {
        AppUtil.logInfo("AcmeService", "onResourceMaintenance()");
        // The scan result is looked up from the info as it arrived, before fillTokenInfo changes
        // it, and this is the result isMaintenanceAllowed later judges.
        ScanResult2 scanResult = OblenexApi.resourceFromInfoSafeForward(resourceInfo);
        this.fillTokenInfo(resourceInfo);
        // An error notification is reported as a maintenance failure, but the flags are still
        // built and returned.
        if(resourceInfo.getErrorNotification() != null) {
            this.reportMaintenanceFailure(resourceInfo);
        }

        ResourceFlags.ResourceFlagsBuilder builder = new ResourceFlags.ResourceFlagsBuilder();
        ResourceManager manager = ResourceManager.getInstance();
        boolean hasLogs = false;
        // Logs or a battery alarm go to the server only when a serial number is known. Without one
        // they are dropped with a warning.
        if(resourceInfo.getBatteryAlarm() != null || resourceInfo.getResourceLogs().size() > 0) {
            hasLogs = true;
        }

        if(hasLogs) {
            if(resourceInfo.getSerialNumber() != null) {
                AppUtil.logInfo("AcmeService", "There are logs and/or battery alarm, sending maintenance to server...");
                manager.sendMaintenance(resourceInfo);
            } else {
                AppUtil.logInfo("AcmeService", "WARNING: Got log/alarm from resource, but no serialNr/resourceId -> cannot send log to server");
            }
        }

        // The flags keep the builder defaults unless maintenance is allowed, in which case every
        // flag is set.
        if(this.isMaintenanceAllowed(scanResult)) {
            builder.setAll();
        }

        return builder.build();
    }

    @Override
    public ResourceBundle onResourceConfiguration(ResourceInfo resourceInfo) {
        AppUtil.logInfo("AcmeService", "onResourceConfiguration()");
        // Same preparation as onResourceMaintenance: scan lookup on the unfilled info, id filling,
        // then failure reporting.
        ScanResult2 scanResult = OblenexApi.resourceFromInfoSafeForward(resourceInfo);
        this.fillTokenInfo(resourceInfo);
        if(resourceInfo.getErrorNotification() != null) {
            this.reportMaintenanceFailure(resourceInfo);
        }

        ResourceBundle.ResourceBundleBuilder builder = new ResourceBundle.ResourceBundleBuilder();
        boolean hasLogs = false;
        // An unsupported protocol version is reported as error 273, and the returned bundle has
        // only the aborted setting.
        if(!AppUtil.isProtocolVersionSupported(resourceInfo.getProtocolVersion(), false)) {
            AppUtil.logInfo("AcmeService", "This version Acme SDK does not support this resource protocol version: " + resourceInfo.getProtocolVersion() + ", update required!");
            // onError only queues an ErrorTask, so the aborted bundle is returned before listeners
            // see error 273.
            this.onError(273, resourceInfo);
            return builder.setAborted().build();
        } else if(AppUtil.isAllZero(resourceInfo.getDeviceInfo())) {
            return builder.build();
        } else {
            ResourceManager manager = ResourceManager.getInstance();
            if(resourceInfo.getSerialNumber() != null) {
                AppUtil.bytesToBase64(resourceInfo.getSerialNumber());
                // The Base64 form of the device info is the key for the blacklist and pin code
                // lookups in the preference store.
                String deviceId = AppUtil.bytesToBase64(resourceInfo.getDeviceInfo());
                if(resourceInfo.getBatteryAlarm() != null || resourceInfo.getResourceLogs().size() > 0) {
                    hasLogs = true;
                }

                if(hasLogs) {
                    AppUtil.logInfo("AcmeService", "There are logs and/or battery alarm, sending maintenance to server...");
                    manager.sendMaintenance(resourceInfo);
                }

                if(this.isMaintenanceAllowed(scanResult)) {
                    // Example: a resource time of 10:00:00 against a server time of 10:06:00
                    // differs by 360000 ms, which is over the 300000 ms limit, so a set-time
                    // command is built. A 4-minute gap of 240000 ms leaves the time alone. A null
                    // resource time skips the check.
                    if(resourceInfo.getResourceTime() != null && Math.abs(resourceInfo.getResourceTime().getTime() - ServerTime.getServerTimeMillis()) > 300000L) {
                        AppUtil.logInfo("AcmeService", "Resource time is off more than 5min, doing settime...");
                        byte[] setTimeCommand = manager.buildSetTimeCommand(resourceInfo);
                        // The set-time command goes in through setSetTimeCommand; a null command
                        // leaves that field unset.
                        if(setTimeCommand != null) {
                            builder.setSetTimeCommand(setTimeCommand);
                        } else {
                            AppUtil.logInfo("AcmeService", "Getting settime command failed");
                        }
                    }

                    // The store is opened only when the serial number is known and maintenance is
                    // allowed.
                    PreferenceStore store = PreferenceStore.getInstance(AppUtil.getContext());

                    try {
                        // The tags of each blacklist query are Base64-decoded and appended, in
                        // list order, into one byte array. An empty list leaves the blacklist
                        // unset. A write failure is logged, and the blacklist stays unset because
                        // setBlackList is never reached.
                        List blackLists = store.getResourceBlackLists(deviceId);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        if(blackLists.size() > 0) {
                            Iterator iterator = blackLists.iterator();

                            while(iterator.hasNext()) {
                                ResourceQuery query = (ResourceQuery)iterator.next();
                                String[] tags = query.getTags().toArray(new String[0]);
                                int count = tags.length;

                                for(int i = 0; i < count; ++i) {
                                    stream.write(AppUtil.base64ToBytes(tags[i]));
                                }
                            }

                            builder.setBlackList(stream.toByteArray());
                        }
                    } catch (IOException error) {
                        AppUtil.logInfo("AcmeService", error.getMessage());
                    }

                    try {
                        // Scopes of undelivered pin codes are concatenated the same way into
                        // setPinCodes. Nothing here marks them as delivered.
                        List pinCodes = store.getUndeliveredPinCodes(deviceId);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        if(pinCodes.size() > 0) {
                            Iterator iterator = pinCodes.iterator();

                            while(iterator.hasNext()) {
                                ResourceAuth auth = (ResourceAuth)iterator.next();
                                String[] scopes = auth.getScopes().toArray(new String[0]);
                                int count = scopes.length;

                                for(int i = 0; i < count; ++i) {
                                    stream.write(AppUtil.base64ToBytes(scopes[i]));
                                }
                            }

                            builder.setPinCodes(stream.toByteArray());
                        }
                    } catch (IOException error) {
                        // As with the blacklist, a failure leaves the pin codes unset, but here it
                        // is logged as an error with its stack.
                        AppUtil.logError("AcmeService", error.getMessage(), error);
                    }
                }
            } else if(resourceInfo.getBatteryAlarm() != null || resourceInfo.getResourceLogs().size() > 0) {
                // Without a serial number, no time, blacklist or pin codes are set, whatever the
                // maintenance rules would allow.
                AppUtil.logInfo("AcmeService", "WARNING: Got log/alarm from resource, but no serialNr/resourceId -> cannot send log to server");
            }

            if(resourceInfo.isBle()) {
                AppUtil.logInfo("AcmeService", "NOTE: Only maintenance to be performed");
                // A BLE resource's maintenance-only flag mirrors the connection's no-maintenance
                // state. For other resources the flag keeps its earlier value.
                boolean noMaintenance = OblenexApi.ResourceConnection.isNoMaintenance(OblenexApi.getConnection(this.service));
                ((ResourceInfoImpl)resourceInfo).setMaintenanceOnly(noMaintenance);
            }

            return builder.build();
        }
    }

    ResourceListener(OblenexApi service) {
        this.service = service;
    }

    // Lets the posted tasks report a maintenance failure through this listener.
    static void reportMaintenanceFailureOf(ResourceListener listener, ResourceInfo resourceInfo) {
        listener.reportMaintenanceFailure(resourceInfo);
    }

}
