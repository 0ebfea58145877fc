package app.ble.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named events: subscribers run, in the order they subscribed, when Tracker.track names their
 * event.
 */
public class EventBus {

    private static final Map<String, List<Runnable>> subscribers = new HashMap<>();

    public static synchronized void subscribe(String event, Runnable action) {
        List<Runnable> list = subscribers.get(event);
        if (list == null) {
            subscribers.put(event, list = new ArrayList<>());
        }
        list.add(action);
    }

    static void post(String event) {
        List<Runnable> list;
        synchronized (EventBus.class) {
            list = subscribers.containsKey(event) ? new ArrayList<>(subscribers.get(event)) : new ArrayList<>();
        }
        for (Runnable action : list) {
            action.run();
        }
    }
}
