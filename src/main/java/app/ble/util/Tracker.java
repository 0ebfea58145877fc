package app.ble.util;

/**
 * Records that an event happened: logs it and runs the EventBus subscribers of that event.
 */
public class Tracker {

    public static void track(String event) {
        AppUtil.logInfo("Tracker", event);
        EventBus.post(event);
    }
}
