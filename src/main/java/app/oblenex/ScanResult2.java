package app.oblenex;

import android.bluetooth.le.ScanRecord;

import app.ble.util.AppUtil;
import app.database.AccountInfo;
import app.database.DbResource;
import app.database.KeyBundle;
import app.database.PreferenceStore;
import app.database.ResourceStatus;
import app.database.ValidityWindow;
import app.logic.MainLogic;

import ble.resource.ResourceInfo;

import java.util.ArrayList;
import java.util.Arrays;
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
        return dbResource != null ? dbResource.getResourceIdBase64() : info.getResourceId();
    }

    public byte[] getIdBytes() {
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
    public boolean isSoftToken() {
        return dbResource != null && dbResource.isSoftToken();
    }

    /** The user holds a token valid now. */
    public boolean isCurrent() {
        return dbResource != null && dbResource.isValidAt(new Date());
    }

    public byte[] getScanData() {
        return info != null ? info.getScanData() : null;
    }

    /**
     * The signal of the last scan: the scan events store it as the status (found: its RSSI, lost
     * or reset: 0), so 0 while the resource is not in range.
     */
    public int getRssi() {
        return status;
    }

    /** The name the app shows: the stored description, else the model the lock reported. */
    public String getDisplayName() {
        if (dbResource != null && dbResource.getDescription() != null) {
            return dbResource.getDescription();
        }
        return info != null && info.getModel() != null ? new String(info.getModel()) : null;
    }

    public ScanRecord getScanRecord() {
        return info != null ? info.getScanRecord() : null;
    }

    /** The advertised device name. */
    public String getName() {
        return getScanRecord() != null ? getScanRecord().getDeviceName() : null;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The reservation byte the lock advertises (0 assigned, 1 free, 2 booked, 3 releasing,
     * 4 expired); without one, the status stored with the resource.
     */
    public int getReservationStatus() {
        int advertised = info != null ? reservationStatusOf(info.getScanRecord()) : -1;
        if (advertised == -1) {
            return dbResource != null ? dbResource.getReservationStatus() : -1;
        }
        return advertised;
    }

    /** The reservation byte in a lock's advertisement, -1 without one. */
    static int reservationStatusOf(ScanRecord record) {
        return Arrays.asList("RESERVATION_STATUS_ASSIGNED", "RESERVATION_STATUS_FREE", "RESERVATION_STATUS_BOOKED_LOCKED",
                "RESERVATION_STATUS_RELEASING", "RESERVATION_STATUS_EXPIRED").indexOf(AppUtil.parseReservationStatus(record));
    }

    /** The weekly hours and exception days of the user's tokens for this resource; null when none are stored. */
    public Schedule getSchedule() {
        List<KeyBundle> rules = MainLogic.getLocationResources(getId());
        return rules == null ? null : new Schedule(rules).setExceptions(MainLogic.getResourcesByLocation(getId()));
    }

    /** The account the resource belongs to: the home list groups resources by it. */
    public String getAccountName() {
        return dbResource != null ? dbResource.getAccountName() : null;
    }

    public int getAccountId() {
        return dbResource != null ? dbResource.getAccountId() : 0;
    }

    /** The location name, shown as the group title when present. */
    public String getLocationName() {
        return dbResource != null ? dbResource.getLocationName() : null;
    }

    /** Support e-mail of the resource's account. */
    public String getSupportEmail() {
        return dbResource != null ? dbResource.getSupportEmail() : null;
    }

    /** Support phone number of the resource's account. */
    public String getSupportNumber() {
        return dbResource != null ? dbResource.getSupportNumber() : null;
    }

    /** The account (admin info) the resource belongs to. */
    public ResourceWrapper getAccount() {
        return new ResourceWrapper(new AccountInfo().setAccountId(getAccountId()).setAccountName(getAccountName())
                .setSupportEmail(getSupportEmail()).setSupportNumber(getSupportNumber()));
    }

    public double getLatitude() {
        return dbResource != null && dbResource.getLatitude() != null ? Double.parseDouble(dbResource.getLatitude()) : 0.0;
    }

    public double getLongitude() {
        return dbResource != null && dbResource.getLongitude() != null ? Double.parseDouble(dbResource.getLongitude()) : 0.0;
    }

    /** 1 marks a bookable resource. */
    public int getResourceType() {
        return dbResource != null ? dbResource.getResourceType() : 0;
    }

    /** The reservation operation mode, e.g. ANY_USER_UNTIL_OPEN. */
    public String getReservationOperationMode() {
        return dbResource != null ? dbResource.getReservationOperationMode() : null;
    }

    /** The releasing time of the user's reservation (milliseconds), while it is being released. */
    public String getReservationReleasingTime() {
        return dbResource != null ? dbResource.getReservationReleasingTime() : null;
    }

    /** The validity windows of the user's tokens. */
    public List<TimeRange> getValidityRanges() {
        List<TimeRange> ranges = new ArrayList<>();
        if (dbResource != null && dbResource.getValidities() != null) {
            for (ValidityWindow window : dbResource.getValidities()) {
                ranges.add(new TimeRange(window.getStartDate(), window.getEndDate()));
            }
        }
        return ranges;
    }

    /** The accesses logged for the resource, oldest first. */
    public List<Sample> getAccessLogs() {
        List<Sample> samples = new ArrayList<>();
        List<ResourceStatus> logs = PreferenceStore.getInstance(AppUtil.getContext()).getResourceAccessLogs(getId());
        if (logs != null) {
            for (ResourceStatus log : logs) {
                samples.add(new Sample(log));
            }
        }
        return samples;
    }

    /** The street address of the resource. */
    public String getStreetAddress() {
        return dbResource != null ? dbResource.getAddress() : null;
    }

    /** The additional information stored with the resource. */
    public String getAdditionalInfo() {
        return dbResource != null ? dbResource.getAdditionalInfo() : null;
    }

    /** The last logged access left the resource's maintenance failed. */
    public boolean isMaintenanceFailed() {
        List<Sample> samples = getAccessLogs();
        return !samples.isEmpty() && samples.get(samples.size() - 1).log.isEnabled();
    }

    /** One access logged for a resource: its time, access status and error reason. */
    public static class Sample {
        private final ResourceStatus log;

        Sample(ResourceStatus log) {
            this.log = log;
        }

        public Date getTimestamp() {
            return new Date(log.getTimestamp());
        }

        public int getAccessStatus() {
            return log.getVersion();
        }

        public int getErrorReason() {
            return log.getPriority();
        }
    }

    /** A time span of a resource's schedule or validity. */
    public static class TimeRange {
        private final Date start;
        private final Date end;

        public TimeRange(Date start, Date end) {
            this.start = start;
            this.end = end;
        }

        public Date getStart() {
            return start;
        }

        public Date getEnd() {
            return end;
        }
    }
}
