package app.oblenex;

import app.database.ResourceMessage;

/**
 * One installation request as stored by PreferenceStore.getInstallationRequests.
 */
public class InstallationRequest {
    private final ResourceMessage data;

    InstallationRequest(ResourceMessage data) {
        this.data = data;
    }

    /** The server's request id. */
    public int getId() {
        return data.getId();
    }

    public String getRequestId() {
        return String.valueOf(data.getId());
    }

    /** The id of the resource to install. */
    public byte[] getResourceId() {
        return data.getResourceId();
    }

    public String getSerialNumber() {
        return data.getSerialNumber();
    }

    public String getMacAddress() {
        return data.getMacAddress();
    }

    /** The door position description, the request's name in the lists. */
    public String getName() {
        return data.getDoorPositionDescription();
    }

    public String getDoorId() {
        return data.getDoorId();
    }

    /** The door the resource goes to, as the other screens show it beside the request id. */
    public String getInstallPoint() {
        return getDoorId();
    }

    /** The request's additional information. */
    public String getOtherMessage() {
        return data.getAdditionalInfo();
    }

    public String getFirmwareInfo() {
        return data.getFirmwareInfo();
    }

    public String getMessage() {
        return data.getMessage();
    }

    public String getStatus() {
        return data.getInstallationStatus();
    }

    public String getManufacturer() {
        return data.getManufacturer();
    }

    public String getModelNumber() {
        return data.getModelInfo();
    }

    public String getAccountName() {
        return data.getAccountName();
    }
}
