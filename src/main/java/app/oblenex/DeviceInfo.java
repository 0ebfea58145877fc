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
        return data.getName();
    }

    /** The type opens over NFC. */
    public boolean hasNfc() {
        return data.hasNfc();
    }

    /** The type opens over BLE. */
    public boolean hasBle() {
        return data.hasBle();
    }
}
