package ble.resource;

import android.bluetooth.le.ScanRecord;

import app.database.TokenInfo;

import java.util.Date;
import java.util.List;

/**
 * Information about a resource.
 */
public interface ResourceInfo {

	/**
	 * In ResourceInfoImpl this is the same id shown as lowercase hex, while getResourceId gives
	 * Base64.
	 */
	String getResourceIdHex();

	String getResourceId();
	
	byte[] getDeviceInfo();
	
	String getResourceIdText();
	
	byte[] getFirmwareInfo();
	
	byte[] getSerialNumber();
	
	byte[] getErrorNotification();

	byte[] getHardwareId();
	
	String getProtocolVersion();
	
	byte[] getBuildHash();
	
	String getMacAddress();
	
	ScanRecord getScanRecord();
	
	byte[] getScanData();
	
	String getBatteryAlarmUrl();
	
	List<byte[]> getResourceLogs();
	
	List<byte[]> getNotifications(); 
	
	byte[] getBatteryAlarm();

	Date getResourceTime();

	byte[] getMaintenanceData();
	
	int getBatteryLevel();

	/**
	 * In ResourceInfoImpl both come from one type string, so at most one is true.
	 */
	boolean isNfc();
	
	boolean isBle();
	
	int getRssi();
	
	boolean hasMaintenanceFailed();

	byte[] getManufacturer();

	byte[] getModel();

	/**
	 * The token the app answers the lock's challenge with; null until then.
	 */
	TokenInfo getToken();

	/**
	 * True for scan errors reported while the background scan runs.
	 */
	boolean isBackgroundScan();

}
