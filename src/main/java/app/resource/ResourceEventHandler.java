package app.resource;

import app.ble.util.AppUtil;
import app.logic.MainLogic;

import ble.resource.ResourceInfo;

/**
 * Reports what a maintenance exchange changed on a resource.
 */
public class ResourceEventHandler {

    private static final ResourceEventHandler instance = new ResourceEventHandler();

    public static ResourceEventHandler getInstance() {
        return instance;
    }

    public void onTimeUpdated(ResourceInfo info) {
        AppUtil.logInfo("ResourceEventHandler", "Time set on " + info.getResourceId());
    }

    /**
     * Black list and keys were written: the black list entry is marked delivered.
     */
    public void onKeyUpdated(ResourceInfo info) {
        MainLogic.handleDeliveredEvent(info);
    }

    public void onConfigUpdated(ResourceInfo info) {
        AppUtil.logInfo("ResourceEventHandler", "Configuration written to " + info.getResourceId());
    }

    /**
     * Firmware and notifications of the resource go to the server.
     */
    public void onResourceInfo(ResourceInfo info) {
        MainLogic.processNotification(info);
    }
}
