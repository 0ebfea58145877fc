/*
 * Accumulates what is learned about one resource through chained setters and answers the
 * ResourceInfo queries from those fields. Several setters convert raw bytes on the way in: a
 * three-byte protocol version becomes dotted text, a four-byte minute count becomes a Date, and a
 * bare hex MAC gains colons. Some arrays are copied when set (identifier, hashes, serial, failure
 * data) while others are stored as given, and only getFirmwareInfo and getDeviceInfo copy on the
 * way out. Maintenance failure is derived from an explicit flag or any recorded error
 * notification; setting failure data or its index resolves the TLV type at that index and passes
 * it to handleMaintenanceFailure.
 */
package ble.resource;

import android.bluetooth.le.ScanRecord;

import app.ble.util.AppUtil;
import app.database.TokenInfo;
import tlv.AdStructure;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Mutable implementation of {@link ResourceInfo}.
 */
public class ResourceInfoImpl implements ResourceInfo {

	private int    batteryLevel         = 0;
	private int    rssi                 = -1;
	
	private byte[] resourceId        = null;
	private byte[] firmwareInfo          = null;
	private String resourceType          = null;
	private byte[] buildHash         = null;
	private byte[] serialNumber      = null;
	private byte[] hardwareId        = null;
	private String macAddress        = null;
	private String batteryAlarmUrl      = null;
	private Date   resourceTime          = null;
	private byte[] batteryAlarm          = null;
	private List<byte[]> resourceLogs    = new LinkedList<byte[]>(); 
	
	/**
	 * Used as a set of error codes: the value is always Boolean.TRUE, so adding a code twice keeps
	 * one entry, and iteration order follows HashMap rather than insertion.
	 */
	private Map<Integer, Boolean> errorNotificationMap = new HashMap<Integer, Boolean>();
	private String protocolVersion = null;
	
	private byte[] payload               = null;
	private byte[] auxiliaryData         = null;
	private byte[] maintenanceData       = null;
	
	private List<byte[]> notifications = new LinkedList<byte[]>();
	
	private byte[]        scanData   = null;
	private ScanRecord    scanRecord = null;
	
	private byte[]  maintenanceFailureData  = null;
	/**
	 * -1 means no index yet; getTlvType then reports type 0.
	 */
	private int     maintenanceFailureIndex = -1;
	private boolean maintenanceFailed       = false;
	private int     retryCount              = 0;
	private boolean flagSet                 = false;
	private byte[]    manufacturer   = null;
	private byte[]    model          = null;
	private TokenInfo token          = null;
	private boolean   backgroundScan  = false;
	private boolean   maintenanceOnly = false;

	/**
	 * Returns a fresh copy, so callers cannot alter the stored bytes; getSerialNumber and
	 * getHardwareId by contrast return the stored array.
	 */
	@Override
    public byte[] getFirmwareInfo() {
	    if ( this.firmwareInfo == null ) {
	        return null;
	    }
	    else {
	        return Arrays.copyOf(this.firmwareInfo, this.firmwareInfo.length);
	    }
    }
	
	@Override
    public byte[] getErrorNotification() {
	    
        if ( this.errorNotificationMap.size() == 0 ) {
            return null;
        }
        
        // Remove error notification 0 if other error notifications are present.
        if ( this.errorNotificationMap.size() > 1 ) {
            // The removal is permanent and runs on every call, including the one toString makes; a
            // lone code 0 survives because the map then has size 1.
            this.errorNotificationMap.remove(Integer.valueOf(0));
        }
        
        byte[] errorNotification = new byte[this.errorNotificationMap.size()];
        
        Iterator<Integer> it = this.errorNotificationMap.keySet().iterator();
        
        for(int i = 0; i < this.errorNotificationMap.size(); i++) {
            // The narrowing cast keeps the low eight bits, so a code added as 300 through
            // addErrorNotification appears as 44; codes from addErrorNotificationData are already
            // within 0 to 255.
            errorNotification[i] = (byte) (int) it.next();
        }
        
        return errorNotification;
    }
	
	/**
	 * Lower-case hex of the same stored bytes that getResourceId encodes in base64.
	 */
	@Override
    public String getResourceIdHex() {
        if ( this.resourceId == null ) {
            return null;
        }
        
        return AppUtil.bytesToHex(this.resourceId).toLowerCase();
    }

    @Override
    public String getResourceId() {
        if ( this.resourceId == null ) {
            return null;
        }
        
        return AppUtil.bytesToBase64(this.resourceId);
    }

    @Override
    public byte[] getDeviceInfo() {
        if ( this.resourceId == null ) {
            return null;
        }
        
        return Arrays.copyOf(this.resourceId, resourceId.length);
    }

    /**
     * Despite its name, builds its text from the serial number, not from the resource id, and
     * returns null when no serial is set.
     */
    @Override
    public String getResourceIdText() {
        
        if ( this.getSerialNumber() == null ) {
            return null;
        }
        
        return AppUtil.toBase64String(this.getSerialNumber());
    }
    
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("ResourceInfo:\n");
		sb.append("  ResourceProtocolVersion: " + this.protocolVersion + "\n");
		sb.append("  ResourceType: " + this.resourceType + "\n");
		sb.append("  ResourceId: " + this.getResourceId() + " [" + this.getResourceIdHex() + "]\n");
		sb.append("  MacAddress: " + this.macAddress + "\n");
		sb.append("  BuildHash: " + AppUtil.bytesToHex(this.buildHash) + "\n");
		sb.append("  FirmwareInfo: " + AppUtil.bytesToHex(this.hardwareId) + "\n");
		sb.append("  SerialNumber: " + AppUtil.bytesToHex(this.serialNumber) + "\n");
		
		if ( this.resourceTime != null ) {
			sb.append("  ResourceTime: " + AppUtil.dateTimeFormat.format(this.resourceTime) + "\n");
		}
		else {
			sb.append("  ResourceTime: null" + "\n");
		}
		
		sb.append("  BatteryLevel: " + this.rssi + "\n");
		sb.append("  BatteryAlarm: " + AppUtil.bytesToHex(this.batteryAlarm) + "\n");
		sb.append("  MaintenanceFailed: " + this.hasMaintenanceFailed());
		sb.append("\n");
		
		sb.append("  RetryCount: " + this.retryCount);
		
		sb.append("\n");
		
		if ( this.resourceLogs.size() > 0 ) {
    		for(int i = 0; i < this.resourceLogs.size(); i++) {
    		    byte[] log = this.resourceLogs.get(i);
    		    sb.append("  ResourceLog[" + i + "]: " + AppUtil.bytesToHex(log) + "\n");
    		}
		}
		else {
		    sb.append("  ResourceLog: none\n");
		}
		
		// Calling getErrorNotification here can drop code 0 from the map, so printing the object
		// may change later results of getErrorNotification.
		byte[] errorNotification = this.getErrorNotification();
		
		if ( errorNotification != null ) {
    		for(int i = 0; i < errorNotification.length; i++) {
    		    sb.append("  ErrorNotification[" + i + "]: " + String.format("%02X", errorNotification[i]));
    		}
		}
		
		sb.append("  ResultCode: " + AppUtil.bytesToHex(this.firmwareInfo) + "\n");
		            
        sb.append("  StatusCode: " + this.batteryLevel);
        
		return sb.toString();
	}

	/**
	 * Input holding a colon past its first character is returned unchanged; otherwise it is split
	 * into two-character groups, e.g. AABBCCDDEEFF becomes AA:BB:CC:DD:EE:FF. An odd length or a
	 * string shorter than two characters makes substring throw.
	 */
	private String normalizeMacAddress(String macAddress) {
	    
	    if ( macAddress == null ) {
	        return null;
	    }
	    else if ( macAddress.indexOf(":") > 0 ) {
	        return macAddress;
	    }
	    
	    String macText = macAddress.substring(0, 2);
	     
	    for (int i = 2; i < macAddress.length(); i += 2) {
	        macText += ":" + macAddress.substring(i, i + 2);
	    }
	     
	    return macText;
	}
	
	/**
	 * Walks AdStructure entries from offset 0, advancing by each entry's 2 header bytes (length and
	 * type) plus its data length until the
	 * position reaches payloadIndex, then returns the type of the last entry read. Index 0 returns
	 * the first entry's type. An index of -1 returns 0.
	 */
	private byte getTlvType(byte[] payload, int payloadIndex) {
	    
	    if ( payloadIndex == -1 ) {
	        return 0;
	    }
	    
	    try {
    	    AdStructure adStructure = new AdStructure(payload, 0);
    	    
    	    // Example with two entries carrying 3 and 1 data bytes: position becomes 5 after the
    	    // first; an index of 5 skips the loop and yields the first type, while an index of 6
    	    // reads the entry at 5, moves position to 8 and yields the second type.
    	    int position = 2 + adStructure.getData().length;
    	    
    	    while ( position < payloadIndex ) {
    	        adStructure = new AdStructure(payload, position);
    	        position += 2 + adStructure.getData().length;
    	    }
    	    
    	    return adStructure.getType();
	    }
	    catch ( Exception e ) {
	        // Any exception while parsing is logged and reported as type 0, the same result as for
	        // index -1.
	        AppUtil.logError("ResourceInfoImpl", "Ignored: " + e.getMessage(), e);
	        
	        return 0;
	    }
	}
	
	/**
	 * Runs after each of the two failure setters, so setting data and then index evaluates twice:
	 * first with whatever index is stored (-1 gives type 0), then with the new one. Nothing
	 * happens until failure data exists.
	 */
	private void checkMaintenanceFailure() {
	    
	    if ( this.maintenanceFailureData == null ) {
	        return;
	    }
	    
	    byte tlvType = this.getTlvType(this.maintenanceFailureData, this.maintenanceFailureIndex);
	    
	    AppUtil.logInfo("ResourceInfoImpl", "Hard error: Maintenance failure caused by TLV type: 0x" + String.format("%02X", tlvType));
	    this.handleMaintenanceFailure(tlvType);
	}
	
	/**
	 * Receives the TLV type found by checkMaintenanceFailure; here it takes no action and returns
	 * this instance unchanged.
	 */
	public ResourceInfoImpl handleMaintenanceFailure(byte tlvType) {
	    return this;
	}
	
	public ResourceInfoImpl setMaintenanceFailureData(byte[] maintenanceFailureData) {
	    // A null argument throws NullPointerException at the length read, so callers must pass an
	    // array.
	    this.maintenanceFailureData = Arrays.copyOf(maintenanceFailureData, maintenanceFailureData.length);
	    this.checkMaintenanceFailure();
	    return this;
	}
	
	public ResourceInfoImpl setMaintenanceFailureIndex(int maintenanceFailureIndex) {
	    this.maintenanceFailureIndex = maintenanceFailureIndex;
	    this.checkMaintenanceFailure();
	    return this;
	}
	
	public ResourceInfoImpl setBuildHash(byte[] buildHash) {
	    
	    if ( buildHash == null ) {
	        this.buildHash = null;
	    }
	    else {
	        this.buildHash = Arrays.copyOf(buildHash, buildHash.length);
	    }
	    
	    return this;
	}
	
	public ResourceInfoImpl setHardwareId(byte[] hardwareId) {
	    
	    if ( hardwareId == null ) {
	        this.hardwareId = null;
	    }
	    else {
	        this.hardwareId = Arrays.copyOf(hardwareId, hardwareId.length);
	    }
	    
	    return this;
	}
	
	public ResourceInfoImpl setProtocolVersion(byte[] protocolVersion) {
	    
	    AppUtil.logInfo("ResourceInfoImpl", "setProtocolVersion 2: " + AppUtil.bytesToHex(protocolVersion));
	    
	    // Anything but exactly three bytes is only logged; the previous protocolVersion stays in
	    // place.
	    if ( protocolVersion == null || protocolVersion.length != 3 ) {
	        AppUtil.logInfo("ResourceInfoImpl", "Bad resource protocol version received from resource: " + AppUtil.toBase64String(protocolVersion));
	    }
	    else {
	        // Each byte is masked to 0..255 before printing, e.g. 0x01 0x0A 0xFF gives 1.10.255.
	        this.protocolVersion = (protocolVersion[0] & 0xFF) + "." + (protocolVersion[1] & 0xFF) + "." + (protocolVersion[2] & 0xFF);
	    }
	    
        return this;
	}
	
	public ResourceInfoImpl setResourceId(byte[] resourceId) {
	    if ( resourceId == null ) {
	        this.resourceId = null;
	    }
	    else {
	        this.resourceId = Arrays.copyOf(resourceId, resourceId.length);
	    }
        return this;
    }
    
    public ResourceInfoImpl setResourceTime(byte[] resourceTime) {
        if ( resourceTime == null ) {
            this.resourceTime = null;
        }
        else {
            
            // Copies to exactly four bytes: a longer input keeps its first four, a shorter one is
            // padded with zero bytes at the end, which moves the given bytes to the high end; one
            // byte 0x01 becomes 16777216 minutes.
            resourceTime = Arrays.copyOf(resourceTime, 4);
            
            // Big-endian count of minutes since 2000-01-01T00:00:00Z
            long offset = 0;
            
            for (int i = 0; i < resourceTime.length; i++) {
                // Each byte is read as unsigned and placed by position, most significant first:
                // bytes 00 00 01 00 give 256 minutes.
                offset += (resourceTime[i] & 0xFFL) << (8 * (resourceTime.length - 1 - i));
            }
            
            // Minutes times 60000 gives milliseconds, computed in long so the largest four-byte
            // count cannot overflow; 946684800000 is the millisecond value of the 2000 epoch, so
            // 60 minutes yields 2000-01-01T01:00Z.
            this.resourceTime = new Date(offset * 60 * 1000L + 946684800000L);
        }
        return this;
    }
    
    public ResourceInfoImpl setFirmwareInfo(byte[] firmwareInfo) {
        if ( firmwareInfo == null ) {
            this.firmwareInfo = null;
        }
        else {
            this.firmwareInfo = Arrays.copyOf(firmwareInfo, firmwareInfo.length);
        }
        return this;
    }
    
    public ResourceInfoImpl setSerialNumber(byte[] serialNumber) {
        if ( serialNumber == null ) {
            this.serialNumber = null;
        }
        else {
            this.serialNumber = Arrays.copyOf(serialNumber, serialNumber.length);
        }
        return this;
    }
	
	public ResourceInfoImpl addErrorNotificationData(byte[] errorNotification) {
	    // Only the first byte is used, as an unsigned code; an empty array throws
	    // ArrayIndexOutOfBoundsException and null throws NullPointerException.
	    this.addErrorNotification(errorNotification[0] & 0xFF);
	    return this;
	}
	
	public ResourceInfoImpl addErrorNotification(int errorNotification) {
	    this.errorNotificationMap.put(errorNotification, Boolean.TRUE);
	    return this;
	}
	
	/**
	 * Null is skipped; arrays are stored by reference and duplicates are kept in the order added,
	 * the same rules as addNotification.
	 */
	public ResourceInfoImpl addResourceLog(byte[] resourceLog) {
	    if ( resourceLog != null ) {
	        this.resourceLogs.add(resourceLog);
	    }
	    return this;
	}
	
	public ResourceInfoImpl addNotification(byte[] notification) {
	    if ( notification == null ) {
	        return this;
	    }
	    this.notifications.add(notification);
	    return this;
	}
	
	public boolean isMaintenanceFlagSet() {
	    return this.flagSet;
	}
	
	public ResourceInfoImpl(){}

	/**
	 * Unlike the identifier setters above, this and every array setter below keep the caller's
	 * array without copying.
	 */
	public ResourceInfoImpl setBatteryAlarm(byte[] batteryAlarm) {
		this.batteryAlarm = batteryAlarm;
		return this;
	}

	public ResourceInfoImpl setRssi(int rssi) {
		this.rssi = rssi;
		return this;
	}

	public ResourceInfoImpl setMaintenanceData(byte[] maintenanceData) {
		this.maintenanceData = maintenanceData;
		return this;
	}
	
	public ResourceInfoImpl setBatteryAlarmUrl(String batteryAlarmUrl) {
		this.batteryAlarmUrl = batteryAlarmUrl;
		return this;
	}

	public ResourceInfoImpl setMacAddress(String macAddress) {
		this.macAddress = this.normalizeMacAddress(macAddress);
		return this;
	}

	/**
	 * Either this flag or any recorded error notification makes hasMaintenanceFailed true;
	 * clearing the flag does not clear the notifications.
	 */
	public ResourceInfoImpl setMaintenanceFailed(boolean maintenanceFailed) {
		this.maintenanceFailed = maintenanceFailed;
		return this;
	}

	public ResourceInfoImpl setMaintenanceFlag(boolean flagSet) {
	    this.flagSet = flagSet;
        return this;
    }
	
	public ResourceInfoImpl setPayload(byte[] payload) {
	    this.payload = payload;
	    return this;
	}
	
	/**
	 * Sets the text directly, bypassing the three-byte check and formatting of setProtocolVersion.
	 */
	public ResourceInfoImpl setProtocolVersionText(String protocolVersion) {
	    this.protocolVersion = protocolVersion;
	    return this;
	}

    public ResourceInfoImpl setResourceType(String resourceType) {
        this.resourceType = resourceType;
        return this;
    }
	
	public ResourceInfoImpl setRetryCount(int retryCount) {
	    this.retryCount = retryCount;
	    return this;
	}
	
    public ResourceInfoImpl setScanRecord(ScanRecord scanRecord) {
        this.scanRecord = scanRecord;
        return this;
    }
    
    @Override
    public ScanRecord getScanRecord() {
        return this.scanRecord;
    }

    public ResourceInfoImpl setScanData(byte[] scanData) {
        this.scanData = scanData;
        return this;
    }

	@Override
	public int getRssi() {
		return this.rssi;
	}

	public ResourceInfoImpl setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
		return this;
	}
    
	@Override
	public int getBatteryLevel() {
		return this.batteryLevel;
	}

	public ResourceInfoImpl setAuxiliaryData(byte[] auxiliaryData) {
		this.auxiliaryData = auxiliaryData;
		return this;
	}

	@Override
	public byte[] getSerialNumber() {
		return this.serialNumber;
	}
	
	@Override
	public byte[] getScanData() {
	    return this.scanData;
	}

	@Override
	public String getBatteryAlarmUrl() {
		return this.batteryAlarmUrl;
	}
	
	/**
	 * Returns the live list, so additions or removals by the caller change this object;
	 * getNotifications behaves the same.
	 */
	@Override
	public List<byte[]> getResourceLogs() {
	    return this.resourceLogs;
	}

	/**
	 * Case-sensitive exact match; a null or differently cased type is neither NFC nor BLE.
	 */
	@Override
	public boolean isNfc() {
		return "NFC".equals(this.resourceType);
	}
	
	@Override
	public List<byte[]> getNotifications() {
	    return this.notifications;
	}

	@Override
	public boolean isBle() {
		return "BLE".equals(this.resourceType);
	}

	@Override
	public String getMacAddress() {
		return this.macAddress;
	}

	@Override
	public byte[] getBatteryAlarm() {
		return this.batteryAlarm;
	}

	@Override
	public Date getResourceTime() {
		return this.resourceTime;
	}

	@Override
	public byte[] getMaintenanceData() {
		return this.maintenanceData;
	}

	@Override
	public byte[] getHardwareId() {
		return this.hardwareId;
	}

	@Override
	public String getProtocolVersion() {
		return this.protocolVersion;
	}

	@Override
	public byte[] getBuildHash() {
		return this.buildHash;
	}

	/**
	 * A recorded code 0 counts too, since getErrorNotification never empties the map.
	 */
	@Override
	public boolean hasMaintenanceFailed() {
		return this.maintenanceFailed || this.errorNotificationMap.size() > 0;
	}

	@Override
	public byte[] getManufacturer() {
		return this.manufacturer;
	}

	public ResourceInfoImpl setManufacturer(byte[] manufacturer) {
		this.manufacturer = manufacturer;
		return this;
	}

	@Override
	public byte[] getModel() {
		return this.model;
	}

	public ResourceInfoImpl setModel(byte[] model) {
		this.model = model;
		return this;
	}

	@Override
	public TokenInfo getToken() {
		return this.token;
	}

	public ResourceInfoImpl setToken(TokenInfo token) {
		this.token = token;
		return this;
	}

	@Override
	public boolean isBackgroundScan() {
		return this.backgroundScan;
	}

	public ResourceInfoImpl setBackgroundScan(boolean backgroundScan) {
		this.backgroundScan = backgroundScan;
		return this;
	}

	/**
	 * A maintenance-only session answers the challenge without a token, so the lock stays shut.
	 */
	public boolean isMaintenanceOnly() {
		return this.maintenanceOnly;
	}

	public ResourceInfoImpl setMaintenanceOnly(boolean maintenanceOnly) {
		this.maintenanceOnly = maintenanceOnly;
		return this;
	}
}
