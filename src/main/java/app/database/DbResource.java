/*
 * Holds one resource's stored record as a chain-settable bean, and answers time-based token
 * questions from its list of validity windows. getTokenAt and isValidAt scan the same list in
 * order. getCurrentToken and toString call them with the current time, so their results depend on
 * when they run. The resource id is kept as bytes: setResourceId decodes Base64 text through
 * AppUtil, and the two text getters re-encode it as Base64 or lower-case hex. Every setter returns
 * this, so a record can be filled in one chained expression.
 */
package app.database;

import app.ble.util.AppUtil;
import java.util.Date;
import java.util.List;

/**
 * Keeps all relevant information about the resource.
 */
public class DbResource {
    /**
     * Primitive ints, so an unset type, status, account or location reads as 0, and no setter
     * checks a range.
     */
    private int resourceType;
    private int reservationStatus;
    private int accountId;
    private int locationId;
    /**
     * Raw bytes of the id, filled only by setResourceId from Base64 text. It stays null until
     * then, and both text getters return null while it does.
     */
    private byte[] resourceId = null;
    private String description = null;
    private String keyProvider = null;
    private String additionalInfo = null;
    /**
     * Stored through setMacAddress, which passes values that lack a colon to
     * AppUtil.formatMacAddress before keeping them.
     */
    private String macAddress = null;
    private String serialNumber = null;
    private String address = null;
    private String locationName = null;
    private String floor = null;
    private String doorId = null;
    private String latitude = null;
    private String longitude = null;
    /**
     * False until setSoftToken is called; toString prints it, but no method here reads it to
     * choose a token.
     */
    private boolean softToken = false;
    /**
     * getTokenAt and isValidAt check the windows in list order, and null means the resource has no
     * windows and is never valid. setValidities keeps the caller's list itself, so later changes
     * to that list change the answers here.
     */
    private List<ValidityWindow> validities = null;
    /**
     * Only stored and returned; getTokenAt and getCurrentToken do not consult it.
     */
    private TokenInfo activeToken = null;
    private String reservationReleasingTime = null;
    private String pendingServerUpdate = null;
    private String reservationOperationMode = null;
    private String accountName = null;
    private String supportEmail = null;
    private String supportNumber = null;

    /**
     * Finds a token valid at a specific date
     * @param date - date to search for
     * @return Token which is valid at date
     */
    public byte[] getTokenAt(Date date) {
        // No windows means no token; an empty list reaches the same null through the loop.
        if(validities == null) {
            return null;
        }

        // The first window in list order that contains the date wins, so overlapping windows
        // resolve to the earlier entry. Both bounds are strict: for a window from 10:00 to 12:00,
        // a date of exactly 10:00 or 12:00 matches nothing, while 11:00 returns that window's
        // digest. A null entry in the list throws NullPointerException here.
        for(ValidityWindow validity : validities) {
            if(validity.getStartDate().before(date) &&
                    validity.getEndDate().after(date)) {
                return validity.getDigest();
            }
        }

        return null;
    }

    /**
     * Uses the same strict start and end test as getTokenAt, so it returns true exactly when
     * getTokenAt would find a window for the same date, even if that window's digest is null.
     */
    public boolean isValidAt(Date date) {
        if(validities == null) {
            return false;
        }

        for(ValidityWindow validity : validities) {
            if(validity.getStartDate().before(date) &&
                    validity.getEndDate().after(date)) {
                return true;
            }
        }
        return false;
    }

    public DbResource setMacAddress(String macAddress) {
        // Only values with no colon are passed to AppUtil.formatMacAddress; a value that already
        // holds a colon, and null, are stored unchanged.
        if(macAddress != null && macAddress.indexOf(":") == -1) {
            macAddress = AppUtil.formatMacAddress(macAddress);
        }

        this.macAddress = macAddress;
        return this;
    }

    /**
     * Returns the Base64 text of the id, the same encoding setResourceId reads. Returns
     * null when no id is set.
     */
    public String getResourceIdBase64() {
        if(resourceId == null) {
            return null;
        }

        return AppUtil.bytesToBase64(resourceId);
    }

    /**
     * Hex text of the id forced to lower case, so the result does not depend on the case
     * AppUtil.bytesToHex produces; null when no id is set.
     */
    public String getResourceIdHexLower() {
        if(resourceId == null) {
            return null;
        }

        return AppUtil.bytesToHex(resourceId).toLowerCase();
    }


    @Override
    public String toString() {
        // Builds a multi-line dump in which IsValid and Token are computed against the current
        // clock, so two dumps of the same object can differ once a window opens or closes.
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("DbResource:\n");
        strBuffer.append("  IsValid: " + isValidAt(new Date()));
        strBuffer.append("\n");
        strBuffer.append("  ResourceId: " + getResourceIdBase64() + " [" + getResourceIdHexLower() + "]\n");
        strBuffer.append("  Token: " + AppUtil.bytesToHex(getCurrentToken()));
        strBuffer.append("\n");
        strBuffer.append("  Description: " + description);
        strBuffer.append("\n");
        strBuffer.append("  KeyProvider: " + keyProvider);
        strBuffer.append("\n");
        strBuffer.append("  Additional Info: " + additionalInfo);
        strBuffer.append("\n");
        strBuffer.append("  MacAddress: " + macAddress);
        strBuffer.append("\n");
        strBuffer.append("  SerialNumber: " + serialNumber);
        strBuffer.append("\n");
        strBuffer.append("  Address: " + address);
        strBuffer.append("\n");
        strBuffer.append("  Latitude: " + latitude);
        strBuffer.append("\n");
        strBuffer.append("  Longitude: " + longitude);
        strBuffer.append("\n");
        strBuffer.append("  softToken: " + softToken);
        strBuffer.append("\n");
        strBuffer.append("  resourceType: " + resourceType);
        strBuffer.append("\n");
        strBuffer.append("  resourceReservationStatus: " + reservationStatus);
        strBuffer.append("\n");
        strBuffer.append("  resourceReservationOperationMode: " + reservationOperationMode);
        strBuffer.append("\n");
        strBuffer.append("  account Id: " + accountId);
        strBuffer.append("\n");
        strBuffer.append("  account name: " + accountName);
        strBuffer.append("\n");
        strBuffer.append("  support email: " + supportEmail);
        strBuffer.append("\n");
        strBuffer.append("  support number: " + supportNumber);
        strBuffer.append("\n");
        strBuffer.append("  location Id: " + locationId);

        // Each window gets its own numbered block with start, end and hex digest. The index counts
        // from 0 in list order, the same order getTokenAt searches.
        if(validities != null) {
            int index = 0;
            for(ValidityWindow validity : validities) {
                strBuffer.append("\n  Validity[" + index + "]:\n");
                strBuffer.append("    start time: " + validity.getStartDate() + "\n");
                strBuffer.append("    end time:   " + validity.getEndDate() + "\n");
                strBuffer.append("    token: " + AppUtil.bytesToHex(validity.getDigest()));
                index++;
            }
        }
        else {
            strBuffer.append("  Validity: null");
        }

        return strBuffer.toString();
    }

    public List<ValidityWindow> getValidities() {
        return validities;
    }

    public boolean isSoftToken() {
        return softToken;
    }

    public DbResource setActiveToken(TokenInfo token) {
        activeToken = token;
        return this;
    }

    public DbResource setAccountId(int accountId) {
        this.accountId = accountId;
        return this;
    }

    public DbResource setAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public DbResource setAdditionalInfo(String info) {
        additionalInfo = info;
        return this;
    }

    public DbResource setAddress(String address) {
        this.address = address;
        return this;
    }

    public DbResource setDescription(String description) {
        this.description = description;
        return this;
    }

    public DbResource setDoorId(String doorId) {
        this.doorId = doorId;
        return this;
    }

    public DbResource setFloor(String floor) {
        this.floor = floor;
        return this;
    }

    /**
     * Decodes the Base64 text through AppUtil.base64ToBytes, and getResourceIdBase64 does the
     * reverse. What a null or malformed string yields is decided by that helper.
     */
    public DbResource setResourceId(String resourceId) {
        this.resourceId = AppUtil.base64ToBytes(resourceId);
        return this;
    }

    public DbResource setKeyProvider(String keyProvider) {
        this.keyProvider = keyProvider;
        return this;
    }

    public DbResource setLatitude(String latitude) {
        this.latitude = latitude;
        return this;
    }

    public DbResource setLocationId(int locationId) {
        this.locationId = locationId;
        return this;
    }

    public DbResource setLocationName(String locationName) {
        this.locationName = locationName;
        return this;
    }

    public DbResource setLongitude(String longitude) {
        this.longitude = longitude;
        return this;
    }

    public DbResource setReservationOperationMode(String reservationOperationMode) {
        this.reservationOperationMode = reservationOperationMode;
        return this;
    }

    public DbResource setReservationReleasingTime(String reservationReleasingTime) {
        this.reservationReleasingTime = reservationReleasingTime;
        return this;
    }

    public DbResource setReservationStatus(int reservationStatus) {
        this.reservationStatus = reservationStatus;
        return this;
    }

    public DbResource setPendingServerUpdate(String pendingServerUpdate) {
        this.pendingServerUpdate = pendingServerUpdate;
        return this;
    }

    public DbResource setSoftToken(boolean softToken) {
        this.softToken = softToken;
        return this;
    }

    public DbResource setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
        return this;
    }

    public DbResource setSupportNumber(String supportNumber) {
        this.supportNumber = supportNumber;
        return this;
    }

    public TokenInfo getActiveToken() {
        return activeToken;
    }

    public DbResource setResourceType(int resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public DbResource setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public int getAccountId() {
        return accountId;
    }

    public DbResource setValidities(List<ValidityWindow> validityWindows) {
        this.validities = validityWindows;
        return this;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public String getDoorId() {
        return doorId;
    }

    public String getFloor() {
        return floor;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this record's id.
     */
    public byte[] getResourceIdBytes() {
        return resourceId;
    }

    public String getKeyProvider() {
        return keyProvider;
    }

    public String getLatitude() {
        return latitude;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getReservationOperationMode() {
        return reservationOperationMode;
    }

    public String getReservationReleasingTime() {
        return reservationReleasingTime;
    }

    public int getReservationStatus() {
        return reservationStatus;
    }

    public String getPendingServerUpdate() {
        return pendingServerUpdate;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public String getSupportNumber() {
        return supportNumber;
    }

    public int getResourceType() {
        return resourceType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Shorthand for getTokenAt with the current time; returns null when no window is open right
     * now.
     */
    public byte[] getCurrentToken() {
        return getTokenAt(new Date());
    }
}
