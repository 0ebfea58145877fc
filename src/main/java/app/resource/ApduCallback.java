package app.resource;

import ble.resource.BleResourceInfo;
import ble.resource.ResourceBundle;
import ble.resource.ResourceConfig;
import ble.resource.ResourceFlags;
import ble.resource.ResourceInfo;

/**
 * Events of the device layer: the BLE scan and connection (BleResourceService) and the APDU
 * session that a lock runs over BLE or NFC (ApduHandler). BasicListener turns them into the app's
 * ExchangeCallback events.
 */
public interface ApduCallback {

    void onResourceConnecting(BleResourceInfo info);

    void onResourceConnected(BleResourceInfo info);

    /** A background scan saw the resource for the first time. */
    void onResourceFound(BleResourceInfo info, int rssi);

    void onResourceUpdated(BleResourceInfo info, int rssi);

    void onResourceLost(BleResourceInfo info);

    /** Null when a scan found nothing. */
    void onResourceUnavailable(BleResourceInfo info);

    /** Scan results, strongest first; the choice goes back through the callback. */
    void onResourcesFound(BleResourceInfo[] resources, SelectCallback callback);

    void onConnectError(int code, BleResourceInfo info);

    /** SELECT: a session starts; info is null over NFC, version null for versions other than 1.x. */
    void onSelect(BleResourceInfo info, String protocolVersion);

    /** CHALLENGE: the lock's TLV list; the answer is sent with GET RESPONSE. */
    ResourceConfig onChallenge(byte[] tlv);

    /** MAINTENANCE of the given kind with the lock's data. */
    ResourceConfig onMaintenance(byte kind, byte[] data);

    /** PROTOCOL_COMPLETE with the lock's result. */
    void onComplete(byte[] aid, byte[] result);

    void onError(int code, BleResourceInfo info);

    void onDisconnected(BleResourceInfo info);

    interface SelectCallback {
        /** Null selects nothing. */
        void onResourceSelected(BleResourceInfo info);
    }

    interface ResourceSelector extends SelectCallback {
    }

    /**
     * The app's view of a resource exchange, as BasicListener reports it.
     */
    interface ExchangeCallback {

        void onAccessGranted(ResourceInfo info);

        void onAccessDenied(ResourceInfo info);

        /** Info is null when a scan found no resource. */
        void onResourceNotFound(ResourceInfo info);

        /** Info is null, or marked as a background scan, for scan errors. */
        void onError(int code, ResourceInfo info);

        void onMaintenanceComplete(ResourceInfo info, ResourceBundle bundle);

        /** Flag A asks the lock for a maintenance exchange. */
        ResourceFlags onResourceMaintenance(ResourceInfo info);

        /** What a maintenance exchange writes to the lock; an aborted bundle ends the session. */
        ResourceBundle onResourceConfiguration(ResourceInfo info);

        /** The lock's logs, battery alarm and errors, once its maintenance exchange brought them. */
        default void onResourceLogs(ResourceInfo info) {
        }

        void onResourceDisconnected(BleResourceInfo info);

        void onConnectionError(BleResourceInfo info, int code);

        void onResourceDiscovered(BleResourceInfo info);

        void onResourceConnected(BleResourceInfo info);

        /** A connection to this resource is being made. */
        void onResourceIdentified(BleResourceInfo info);

        /** RSSI of a scanned resource; -101 when it was lost. */
        void onStatusChanged(BleResourceInfo info, int status);

        void onSelectResource(BleResourceInfo[] resources, ResourceSelector selector);
    }

    /**
     * The same events under the names of the app's default listener.
     */
    interface ResourceEventListener extends ExchangeCallback {

        void onResourceFound(BleResourceInfo info, int code);

        void onResourceRemoved(BleResourceInfo info);

        void onConnecting(BleResourceInfo info);

        void onConnected(BleResourceInfo info);

        void onSelectResources(BleResourceInfo[] resources, SelectCallback callback);

        @Override
        default void onResourceDiscovered(BleResourceInfo info) {
        }

        @Override
        default void onResourceLogs(ResourceInfo info) {
            onResourceMaintenance(info);
        }

        @Override
        default void onResourceConnected(BleResourceInfo info) {
            onConnected(info);
        }

        @Override
        default void onResourceIdentified(BleResourceInfo info) {
            onConnecting(info);
        }

        @Override
        default void onStatusChanged(BleResourceInfo info, int status) {
            if (status == -101) {
                onResourceRemoved(info);
            } else {
                onResourceFound(info, status);
            }
        }

        @Override
        default void onSelectResource(BleResourceInfo[] resources, ResourceSelector selector) {
            onSelectResources(resources, selector);
        }
    }
}
