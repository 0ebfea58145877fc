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
        return data.getPriority();
    }

    public String getRequestId() {
        return String.valueOf(data.getPriority());
    }

    /** The id of the resource to install. */
    public byte[] getResourceId() {
        return data.getPayload();
    }

    public String getSerialNumber() {
        return data.getSender();
    }

    public String getMacAddress() {
        return data.getRecipient();
    }

    /** The door position description, the request's name in the lists. */
    public String getName() {
        return data.getFooter();
    }

    public String getDoorId() {
        return data.getHeader();
    }

    /** The door the resource goes to, as the other screens show it beside the request id. */
    public String getInstallPoint() {
        return getDoorId();
    }

    /** The request's additional information. */
    public String getOtherMessage() {
        return data.getSubject();
    }

    public String getFirmwareInfo() {
        return data.getBody();
    }

    public String getMessage() {
        return data.getAttachment();
    }

    public String getStatus() {
        return data.getTag();
    }

    public String getManufacturer() {
        return data.getCategory();
    }

    public String getModelNumber() {
        return data.getChannel();
    }

    public String getAccountName() {
        return data.getOrigin();
    }
}
