/*
 * Holds one installation request's fields and reads them back through plain getters. Each setter
 * returns this, so a request can be built in one chained expression. The resource id is kept as
 * raw bytes, every other descriptive field is text, and the request id is a plain int.
 */
package app.database;

/**
 * One installation request as the server lists it.
 */
public class ResourceMessage {
    /**
     * Holds the array passed to setResourceId itself. Later changes to that array show up here,
     * and getResourceId hands back the same array.
     */
    private byte[] resourceId = null;
    /**
     * A primitive int, so an unset id reads as 0. No range is checked.
     */
    private int id;
    /**
     * Text fields start as null and are stored as given; nothing here checks their format or
     * length.
     */
    private String serialNumber = null;
    /**
     * Stored without the reformatting that DbResource.setMacAddress applies. A value copied from
     * here into a DbResource is changed there if it has no colon.
     */
    private String macAddress = null;
    private String additionalInfo = null;
    private String firmwareInfo = null;
    private String doorId = null;
    private String doorPositionDescription = null;
    /**
     * Free text from the request, kept separate from the installation status.
     */
    private String message = null;
    /**
     * Installation status is free text, not a number or a fixed set of values checked here.
     */
    private String installationStatus = null;
    private String manufacturer = null;
    private String modelInfo = null;
    private String accountName = null;

    public String getDoorPositionDescription() {
        return doorPositionDescription;
    }

    public String getDoorId() {
        return doorId;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getFirmwareInfo() {
        return firmwareInfo;
    }

    public byte[] getResourceId() {
        return resourceId;
    }

    public String getInstallationStatus() {
        return installationStatus;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModelInfo() {
        return modelInfo;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Door position description and door id are set separately, so either can be present without
     * the other.
     */
    public ResourceMessage setDoorPositionDescription(String doorPositionDescription) {
        this.doorPositionDescription = doorPositionDescription;
        return this;
    }

    public ResourceMessage setDoorId(String doorId) {
        this.doorId = doorId;
        return this;
    }

    /**
     * Accepts any int, including 0 or a negative value.
     */
    public ResourceMessage setId(int id) {
        this.id = id;
        return this;
    }

    public ResourceMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public ResourceMessage setInstallationStatus(String installationStatus) {
        this.installationStatus = installationStatus;
        return this;
    }

    /**
     * The account name is kept as text alone, with no account id beside it.
     */
    public ResourceMessage setAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public ResourceMessage setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
        return this;
    }

    public ResourceMessage setFirmwareInfo(String firmwareInfo) {
        this.firmwareInfo = firmwareInfo;
        return this;
    }

    public ResourceMessage setResourceId(byte[] resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public ResourceMessage setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    public ResourceMessage setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

    public ResourceMessage setModelInfo(String modelInfo) {
        this.modelInfo = modelInfo;
        return this;
    }

    public ResourceMessage setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }
}
