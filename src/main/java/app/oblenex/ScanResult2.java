package app.oblenex;

import app.ble.util.AppUtil;
import app.database.DbResource;
import app.logic.MainLogic;

import ble.resource.ResourceInfo;

import java.util.Arrays;
import java.util.Date;

/**
 * One resource as OblenexApi hands it to the app: the stored row (DbResource) of a resource the
 * user holds, joined with what the device layer last reported about it (ResourceInfo). The id is
 * the Base64 text of the resource id, the key the store and the device layer share.
 */
public class ScanResult2 {
    private DbResource dbResource;
    private ResourceInfo info;
    private int status;

    public ScanResult2(DbResource dbResource) {
        this.dbResource = dbResource;
    }

    public ScanResult2(ResourceInfo info) {
        this.info = info;
    }

    public void setDbResource(DbResource dbResource) {
        this.dbResource = dbResource;
    }

    public ScanResult2 updateInfo(ResourceInfo info) {
        this.info = info;
        return this;
    }

    public String getId() {
        return dbResource != null ? dbResource.getResourceIdHex() : info.getResourceId();
    }

    public byte[] getRawBytes() {
        return AppUtil.base64ToBytes(getId());
    }

    public String getAddress() {
        if (dbResource != null && dbResource.getMacAddress() != null) {
            return dbResource.getMacAddress();
        }
        return info != null ? info.getMacAddress() : null;
    }

    public String getSerialNumber() {
        if (dbResource != null && dbResource.getSerialNumber() != null) {
            return dbResource.getSerialNumber();
        }
        return info != null ? info.getResourceIdText() : null;
    }

    /** A soft token opens without a lock exchange of its own. */
    public boolean isConnectable() {
        return dbResource != null && dbResource.isSoftToken();
    }

    /** The user holds a token valid now. */
    public boolean isCurrent() {
        return dbResource != null && dbResource.isValidAt(new Date());
    }

    public byte[] getServiceData() {
        return info != null ? info.getScanData() : null;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** Signal strength of the last scan, 0 when the resource was not scanned. */
    public int getRssi() {
        return info != null ? info.getRssi() : 0;
    }

    /**
     * The reservation byte the lock advertises (0 assigned, 1 free, 2 booked, 3 releasing,
     * 4 expired); without one, the status stored with the resource.
     */
    public int getReservationStatus() {
        String status = info != null ? AppUtil.parseReservationStatus(info.getScanRecord()) : null;
        if (status == null) {
            return dbResource != null ? dbResource.getReservationStatus() : -1;
        }
        return Arrays.asList("RESERVATION_STATUS_ASSIGNED", "RESERVATION_STATUS_FREE", "RESERVATION_STATUS_BOOKED_LOCKED",
                "RESERVATION_STATUS_RELEASING", "RESERVATION_STATUS_EXPIRED").indexOf(status);
    }

    /** Weekly rules and exception days of the schedules the user's tokens for this resource name. */
    public Schedule getSchedule() {
        return new Schedule(MainLogic.getLocationResources(getId()), MainLogic.getResourcesByLocation(getId()));
    }
}
