package app.registry;

/**
 * Holds the one component that the device layer (BLE service, NFC service, APDU handler) reports
 * to. A new registration replaces the previous one.
 */
public class ComponentRegistry {

    private static final ComponentRegistry instance = new ComponentRegistry();

    private volatile Object component = null;

    public static ComponentRegistry getInstance() {
        return instance;
    }

    public void register(Object component) {
        this.component = component;
    }

    public static Object getComponent() {
        return instance.component;
    }
}
