package app.oblenex;

import app.ble.util.AppUtil;
import app.database.DbResource;
import app.database.KeyBundle;
import app.database.ValidityWindow;
import app.logic.MainLogic;

import ble.resource.ResourceInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

    /** Signal strength the last scan saw; 0 when not seen since the scan started. */
    public int getRssi() {
        return status;
    }

    /** The weekly hours of the user's tokens for this resource; null when none are stored. */
    public Schedule getSchedule() {
        List<KeyBundle> rules = MainLogic.getLocationResources(getId());
        return rules == null ? null : new Schedule(rules);
    }

    /** The validity windows of the user's tokens for this resource. */
    public List<TimeRange> getServices() {
        List<TimeRange> ranges = new ArrayList<>();
        if (dbResource != null && dbResource.getValidities() != null) {
            for (ValidityWindow window : dbResource.getValidities()) {
                ranges.add(new TimeRange(window));
            }
        }
        return ranges;
    }

    /** The resource's display name. */
    public String getModel() {
        return dbResource != null ? dbResource.getDescription() : null;
    }

    public int getDeviceType() {
        return dbResource != null ? dbResource.getResourceType() : 0;
    }

    /** The reservation operation mode, e.g. ANY_USER_UNTIL_OPEN. */
    public String getDeviceId() {
        return dbResource != null ? dbResource.getReservationOperationMode() : null;
    }

    /** The reservation's releasing time, epoch milliseconds as text. */
    public String getDeviceName() {
        return dbResource != null ? dbResource.getReservationOwner() : null;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public static class TimeRange {
        private final ValidityWindow window;

        TimeRange(ValidityWindow window) {
            this.window = window;
        }

        public Date getStart() {
            return window.getStartDate();
        }

        public Date getEnd() {
            return window.getEndDate();
        }
    }
}
