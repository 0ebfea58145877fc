/*
 * Holds what a Bluetooth Low Energy scan reports for one device: a display name, a MAC address, a
 * signal strength and the raw scan record. The two-argument constructor fills in a signal of -101
 * and no record, and setRssi and setScanRecord return the same instance so later scan results can
 * update it in a chain; toString renders the record bytes as hex.
 */
package ble.resource;

import android.bluetooth.le.ScanRecord;

import app.ble.util.AppUtil;

/**
 * Basic information about a Bluetooth Low Energy resource.
 */
public class BleResourceInfo {

	private String friendlyName;
	
	private String macAddress;
	
	private int    rssi;
	
	private ScanRecord scanRecord;
	
	public BleResourceInfo(String friendlyName, String macAddress) {
		this(friendlyName, macAddress, -101, null);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("BLEResourceInfo:\n");
		sb.append("  FriendlyName: " + this.getFriendlyName() + "\n");
		sb.append("  MacAddress: " + this.getMacAddress() + "\n");
		sb.append("  Rssi: " + this.getRssi() + "\n");
		
		ScanRecord scanRecord = this.getScanRecord();
		// A null record prints as the literal text null instead of being passed to the hex
		// conversion, so toString works on an info built with the short constructor.
		if ( scanRecord != null ) {
			sb.append("  ScanRecordData: " + AppUtil.bytesToHex(scanRecord.getBytes()));
		}
		else {
			sb.append("  ScanRecordData: null");
		}
		
		return sb.toString();
	}
	
	public BleResourceInfo(String friendlyName, String macAddress, int rssi, ScanRecord scanRecord) {
		this.friendlyName    = friendlyName;
		this.macAddress      = macAddress;
		this.rssi            = rssi;
		this.scanRecord      = scanRecord;
	}
	
	public String getFriendlyName() {
		return this.friendlyName;
	}

	public String getMacAddress() {
		return this.macAddress;
	}
	
	public int getRssi() {
		return this.rssi;
	}
	
	public ScanRecord getScanRecord() {
		return this.scanRecord;
	}
	
	public BleResourceInfo setRssi(int rssi) {
		this.rssi = rssi;
		return this;
	}
	
	public BleResourceInfo setScanRecord(ScanRecord scanRecord) {
		this.scanRecord = scanRecord;
		return this;
	}

}
