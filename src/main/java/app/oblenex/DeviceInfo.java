package app.oblenex;

import app.database.ResourceFlags;

/**
 * One resource type (manufacturer and model) as stored by PreferenceStore.getResourceTypes.
 */
public class DeviceInfo {
    private final ResourceFlags data;

    DeviceInfo(ResourceFlags data) {
        this.data = data;
    }

    public String getName() {
        return data.getLastName();
    }

    /** The type opens over NFC. */
    public boolean isEnabled() {
        return data.isEnabled();
    }

    /** The type opens over BLE. */
    public boolean isPaired() {
        return data.isVisible();
    }
}
