package app.resource;

import app.ble.util.AppUtil;
import app.database.EventLog;
import app.logic.MainLogic;

import ble.resource.ResourceInfo;

import java.util.List;

/**
 * Server work that a resource session needs: the lock's logs go to the server, and a set-time
 * command is fetched for a lock whose clock is off.
 */
public class ResourceManager {

    private static final ResourceManager instance = new ResourceManager();

    public static ResourceManager getInstance() {
        return instance;
    }

    /**
     * Stores the logs (Base64) and battery alarm of the resource and schedules their delivery.
     */
    public void sendMaintenance(ResourceInfo info) {
        List<byte[]> logs = info.getResourceLogs();
        String[] data = new String[logs.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = AppUtil.bytesToBase64(logs.get(i));
        }
        EventLog eventLog = new EventLog().setResourceId(info.getResourceId())
                .setSerialNr(AppUtil.bytesToBase64(info.getSerialNumber()))
                .setAlarm(AppUtil.bytesToBase64(info.getBatteryAlarm()))
                .setBatteryLevel(String.valueOf(info.getBatteryLevel()));
        MainLogic.processEventLogs(eventLog, data, info);
    }

    /**
     * The server's set-time command for the resource, or null when the server gives none.
     */
    public byte[] buildSetTimeCommand(ResourceInfo info) {
        String result = MainLogic.fetchSetTimeCommand(info.getResourceId());
        if (result == null || result.startsWith("RESULT_")) {
            return null;
        }
        return AppUtil.base64ToBytes(result);
    }
}
