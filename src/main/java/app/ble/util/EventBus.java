package app.ble.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named events: the action last set for an event runs when Tracker.track names it.
 */
public class EventBus {

    private static final Map<String, Runnable> subscribers = new HashMap<>();

    public static synchronized void subscribe(String event, Runnable action) {
        subscribers.put(event, action);
    }

    static void post(String event) {
        Runnable action;
        synchronized (EventBus.class) {
            action = subscribers.get(event);
        }
        if (action != null) {
            action.run();
        }
    }
}
