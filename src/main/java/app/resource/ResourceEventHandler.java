package app.resource;

import app.ble.util.AppUtil;
import app.database.PreferenceStore;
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
     * Black list, pin codes or keys were written: the black list and the pins the session gave the
     * resource are marked delivered and their receipts sent.
     */
    public void onKeyUpdated(ResourceInfo info) {
        PreferenceStore store = PreferenceStore.getInstance(AppUtil.getContext());
        if (!store.getResourceBlackLists(info.getResourceId()).isEmpty()) {
            MainLogic.handleDeliveredEvent(info);
        }
        if (!store.getUndeliveredPinCodes(info.getResourceId()).isEmpty()) {
            MainLogic.acknowledgeEvent(info.getResourceId(), "PIN_DELIVERED_ENDPOINT");
        }
    }

    public void onConfigUpdated(ResourceInfo info) {
        AppUtil.logInfo("ResourceEventHandler", "Configuration written to " + info.getResourceId());
    }

    /**
     * The resource's delivery receipt goes to the server.
     */
    public void onResourceInfo(ResourceInfo info) {
        MainLogic.processNotification(info);
    }
}
