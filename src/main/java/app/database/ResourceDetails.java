/*
 * Holds identifying details about a resource as plain text: id, serial number, firmware info,
 * build hash, MAC address and protocol version, each set through a chained setter.
 */
package app.database;

/**
 * Fields with additional information about the resource in human-readable form.
 */
public class ResourceDetails {
    /**
     * All fields start as null and stay null until set, so readers must handle any of them
     * missing.
     */
    private String resourceId = null;
    private String serialNumber = null;
    private String firmwareInfo = null;
    private String buildHash = null;
    private String macAddress = null;
    private String protocolVersion = null;

    public String getBuildHash() {
        return buildHash;
    }

    public String getFirmwareInfo() {
        return firmwareInfo;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Returns the id as text, whereas DbResource keeps its id as decoded bytes.
     */
    public String getResourceId() {
        return resourceId;
    }

    public ResourceDetails setBuildHash(String buildHash) {
        this.buildHash = buildHash;
        return this;
    }

    public ResourceDetails setFirmwareInfo(String firmwareInfo) {
        this.firmwareInfo = firmwareInfo;
        return this;
    }

    /**
     * Stored as given: unlike DbResource.setMacAddress, this setter applies no formatting, so the
     * same address can take a different form in the two classes.
     */
    public ResourceDetails setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    public ResourceDetails setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    /**
     * Kept as text, not parsed into a number.
     */
    public ResourceDetails setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
        return this;
    }

    public ResourceDetails setResourceId(String resourceId) {
        this.resourceId = resourceId;
        return this;
    }
}
