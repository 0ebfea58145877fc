package app.resource;

import app.ble.util.AppUtil;
import app.database.TokenInfo;
import app.logic.MainLogic;
import app.registry.SdkComponent;

import ble.BleResourceService;
import ble.resource.BleResourceInfo;
import ble.resource.ResourceBundle;
import ble.resource.ResourceConfig;
import ble.resource.ResourceFlags;
import ble.resource.ResourceInfoImpl;

import java.io.ByteArrayOutputStream;

import tlv.AdStructure;

/**
 * Runs the app's side of a resource session and reports it to an ExchangeCallback.
 * The lock's CHALLENGE carries TLVs 2 resource id, 3 serial number, 4 resource protocol version,
 * 5 resource time, 6 manufacturer, 7 model; the answer carries the resource's token (0x30) and, when
 * the callback asks for maintenance, 0x31. The lock's MAINTENANCE (kind 1) carries logs (0x10),
 * a battery alarm (0x11) and error notifications (0x12); the answer carries the bundle's items,
 * one TLV each: 53 set time, 54 DESFire config, 49 key update, 56 resource config, 57 BLE config,
 * 58 black list, 59 pin codes. PROTOCOL_COMPLETE carries the result (0x40, 0 = access granted) and
 * the type of a step that failed (0x41).
 */
public class BasicListener implements ApduCallback, SdkComponent {

    private static final String TAG = "BasicListener";

    private final ExchangeCallback listener;
    private ResourceInfoImpl session = null;
    private ResourceBundle bundle = null;
    private boolean maintained = false;

    public BasicListener(ExchangeCallback listener) {
        this.listener = listener;
    }

    @Override
    public ApduCallback getApduCallback() {
        return this;
    }

    private static ResourceInfoImpl infoOf(BleResourceInfo info) {
        return new ResourceInfoImpl().setResourceType("BLE").setMacAddress(info.getMacAddress())
                .setRssi(info.getRssi()).setScanRecord(info.getScanRecord());
    }

    private static void tlv(ByteArrayOutputStream out, int type, byte[] data) {
        if (data != null) {
            out.write(data.length + 1);
            out.write(type);
            out.write(data, 0, data.length);
        }
    }

    @Override
    public void onResourceConnecting(BleResourceInfo info) {
        listener.onResourceIdentified(info);
    }

    @Override
    public void onResourceConnected(BleResourceInfo info) {
        listener.onResourceConnected(info);
    }

    @Override
    public void onResourceFound(BleResourceInfo info, int rssi) {
        listener.onResourceDiscovered(info);
        listener.onStatusChanged(info, rssi);
    }

    @Override
    public void onResourceUpdated(BleResourceInfo info, int rssi) {
        listener.onStatusChanged(info, rssi);
    }

    @Override
    public void onResourceLost(BleResourceInfo info) {
        listener.onStatusChanged(info, -101);
    }

    @Override
    public void onResourceUnavailable(BleResourceInfo info) {
        listener.onResourceNotFound(info == null ? null : infoOf(info));
    }

    @Override
    public void onResourcesFound(BleResourceInfo[] resources, SelectCallback callback) {
        listener.onSelectResource(resources, callback::onResourceSelected);
    }

    /**
     * Errors without a MAC address come from a scan; the others from a connection.
     */
    @Override
    public void onConnectError(int code, BleResourceInfo info) {
        if (info == null || info.getMacAddress() == null) {
            listener.onError(code, new ResourceInfoImpl().setBackgroundScan(BleResourceService.isScanning()));
        } else {
            listener.onConnectionError(info, code);
        }
    }

    @Override
    public void onSelect(BleResourceInfo info, String protocolVersion) {
        session = info == null ? new ResourceInfoImpl().setResourceType("NFC") : infoOf(info);
        bundle = null;
        maintained = false;
    }

    /**
     * An aborted bundle, or a session without SELECT, answers nothing (the session ends with an
     * error).
     */
    @Override
    public ResourceConfig onChallenge(byte[] tlv) {
        if (session == null) {
            return null;
        }
        try {
            for (AdStructure ad : AdStructure.parse(tlv)) {
                byte[] data = ad.getData();
                switch (ad.getType()) {
                    case 2: session.setResourceId(data); break;
                    case 3: session.setSerialNumber(data); break;
                    case 4: session.setProtocolVersion(data); break;
                    case 5: session.setResourceTime(data); break;
                    case 6: session.setManufacturer(data); break;
                    case 7: session.setModel(data); break;
                    default: break;
                }
            }
        } catch (Exception x) {
            AppUtil.logError(TAG, x.getMessage(), x);
            return null;
        }
        session.setToken(MainLogic.findToken(session.getDeviceInfo()));
        ResourceFlags flags = listener.onResourceMaintenance(session);
        bundle = listener.onResourceConfiguration(session);
        if (bundle != null && bundle.isAborted()) {
            return null;
        }
        TokenInfo token = MainLogic.findToken(session.getDeviceInfo());
        session.setToken(token);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (token != null && !session.isMaintenanceOnly()) {
            tlv(out, 0x30, token.getData());
        }
        if (flags != null && flags.isFlagA()) {
            tlv(out, 0x31, new byte[] {1});
        }
        return new ResourceConfig(out.toByteArray());
    }

    @Override
    public ResourceConfig onMaintenance(byte kind, byte[] data) {
        if (session == null) {
            return null;
        }
        maintained = true;
        try {
            for (AdStructure ad : AdStructure.parse(data)) {
                switch (ad.getType()) {
                    case 0x10: session.addResourceLog(ad.getData()); break;
                    case 0x11: session.setBatteryAlarm(ad.getData()); break;
                    case 0x12: session.addErrorNotificationData(ad.getData()); break;
                    default: break;
                }
            }
        } catch (Exception x) {
            AppUtil.logError(TAG, x.getMessage(), x);
            return null;
        }
        listener.onResourceLogs(session);
        if (bundle == null) {
            return new ResourceConfig();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tlv(out, 53, bundle.getSetTimeCommand());
        tlv(out, 54, bundle.getDesfireConfig());
        tlv(out, 49, bundle.getKeyUpdate());
        tlv(out, 56, bundle.getResourceConfig());
        tlv(out, 57, bundle.getBleConfig());
        tlv(out, 58, bundle.getBlackList());
        tlv(out, 59, bundle.getPinCodes());
        ResourceBundle.ByteArrayListener steps = bundle.getStepSucceededListener();
        ResourceConfig.ValueListener sent = steps == null ? null : steps::onBytes;
        ResourceConfig.FlagListener last = steps == null ? null : steps::onBytes;
        return new ResourceConfig(out.toByteArray(), new ResourceConfig.ConfigFlag(bundle.isClosed()), sent, last);
    }

    @Override
    public void onComplete(byte[] aid, byte[] result) {
        boolean granted = false;
        try {
            for (AdStructure ad : AdStructure.parse(result)) {
                if (ad.getType() == 0x40) {
                    granted = ad.getData().length == 1 && ad.getData()[0] == 0;
                } else if (ad.getType() == 0x41 && bundle != null && bundle.getStepFailedListener() != null) {
                    bundle.getStepFailedListener().onBytes(ad.getData());
                }
            }
        } catch (Exception x) {
            AppUtil.logError(TAG, x.getMessage(), x);
        }
        if (granted) {
            listener.onAccessGranted(session);
        } else {
            listener.onAccessDenied(session);
        }
        if (maintained) {
            listener.onMaintenanceComplete(session, bundle);
        }
    }

    @Override
    public void onError(int code, BleResourceInfo info) {
        listener.onError(code, session != null ? session : info == null ? null : infoOf(info));
    }

    @Override
    public void onDisconnected(BleResourceInfo info) {
        session = null;
        listener.onResourceDisconnected(info);
    }
}
