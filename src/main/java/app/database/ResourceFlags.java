package app.database;

/**
 * One resource type as the server lists it: its names and texts and the features it has.
 */
public class ResourceFlags {
    // Names and texts of the resource type
    private String manufacturer = null;
    /**
     * Text fields start as null and are stored as given, with no format check on the image URL or
     * any other value.
     */
    private String name = null;
    private String description = null;
    private String friendlyName = null;
    private String imageUrl = null;

    // Features of the resource type
    private boolean hasNfc = false;
    /**
     * Every flag starts false and is set on its own. No setter changes another, so combinations
     * such as a PIN without BLE can be stored.
     */
    private boolean hasBle = false;
    private boolean hasSoftToken = false;
    private boolean hasSequence = false;
    private boolean pinEnabled = false;
    private boolean canHaveAnyUserMode = false;

    /**
     * These flags are independent as well, so WiFi-capable and battery-powered can both be true.
     */
    private boolean wifiCapable = false;
    private boolean batteryPowered = false;

    public String getDescription() {
        return description;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public boolean canHaveAnyUserMode() {
        return canHaveAnyUserMode;
    }

    public boolean hasBle() {
        return hasBle;
    }

    public boolean hasNfc() {
        return hasNfc;
    }

    public boolean isPinEnabled() {
        return pinEnabled;
    }


    public boolean hasSequence() {
        return hasSequence;
    }

    public boolean hasSoftToken() {
        return hasSoftToken;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getName() {
        return name;
    }

    public boolean isBatteryPowered() {
        return batteryPowered;
    }

    public boolean isWifiCapable() {
        return wifiCapable;
    }

    /**
     * Setters return this, so flags and details can be set in one chain in any order.
     */
    public ResourceFlags setDescription(String description) {
        this.description = description;
        return this;
    }

    public ResourceFlags setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
        return this;
    }

    public ResourceFlags setCanHaveAnyUserMode(boolean canHaveAnyUserMode) {
        this.canHaveAnyUserMode = canHaveAnyUserMode;
        return this;
    }

    public ResourceFlags setHasBle(boolean hasBle) {
        this.hasBle = hasBle;
        return this;
    }

    public ResourceFlags setBatteryPowered(boolean batteryPowered) {
        this.batteryPowered = batteryPowered;
        return this;
    }

    public ResourceFlags setHasNfc(boolean hasNfc) {
        this.hasNfc = hasNfc;
        return this;
    }

    public ResourceFlags setPinEnabled(boolean pinEnabled) {
        this.pinEnabled = pinEnabled;
        return this;
    }

    public ResourceFlags setHasSequence(boolean hasSequence) {
        this.hasSequence = hasSequence;
        return this;
    }

    public ResourceFlags setHasSoftToken(boolean hasSoftToken) {
        this.hasSoftToken = hasSoftToken;
        return this;
    }

    public ResourceFlags setWifiCapable(boolean wifiCapable) {
        this.wifiCapable = wifiCapable;
        return this;
    }

    public ResourceFlags setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public ResourceFlags setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

    public ResourceFlags setName(String name) {
        this.name = name;
        return this;
    }
}
