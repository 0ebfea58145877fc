/*
 * Holds one configuration request for a resource: several binary payloads, each paired with an
 * integer status, plus a request id, label, note and acknowledged flag. The payload setters take
 * Base64 text and decode it through AppUtil.base64ToBytes, and the getters hand back the decoded
 * bytes. Only setResourceId takes bytes directly. toString prints each payload as hex next to its
 * status.
 */
package app.database;

import app.ble.util.AppUtil;

public class ResourceConfig {
    /**
     * The request id and the five status codes are primitive ints, so an unset one reads as 0;
     * nothing here interprets their values.
     */
    private int requestId;
    private String label;
    private int keyUpdateStatus;
    private int setTimeStatus;
    private int desfireConfigStatus;
    private int resourceConfigStatus;
    private int bleConfigStatus;
    /**
     * False until setAcknowledged is called; no other setter changes it.
     */
    private boolean acknowledged;
    private String note;
    /**
     * The only field taken as raw bytes. setResourceId stores the caller's array itself, so later
     * writes to that array change this record.
     */
    private byte[] resourceId = null;
    /**
     * Decoded payloads, null until their setter runs. What a null or malformed Base64 string
     * becomes is decided by AppUtil.base64ToBytes.
     */
    private byte[] testToken = null;
    private byte[] keyUpdate = null;
    private byte[] setTime = null;
    private byte[] desfireConfig = null;
    private byte[] resourceConfig = null;
    private byte[] bleConfig = null;

    @Override
    public String toString() {
        // Pairs each payload with its status in a fixed order: set time, key update, desfire
        // config, resource config, BLE config, then the test token, which has no status. Label,
        // note and the acknowledged flag are not printed.
        return new StringBuffer()
                .append("ResourceConfig:\n")
                .append("  RequestId:      ").append(getRequestId()).append("\n")
                .append("  ResourceId:     ").append(AppUtil.bytesToHex(getResourceId())).append("\n")
                .append("  SetTime:        ").append(AppUtil.bytesToHex(getSetTime())).append("\n")
                .append("   - status:      ").append(getSetTimeStatus()).append("\n")
                .append("  KeyUpdate:      ").append(AppUtil.bytesToHex(getKeyUpdate())).append("\n")
                .append("   - status:      ").append(getKeyUpdateStatus()).append("\n")
                .append("  DesfireConfig:  ").append(AppUtil.bytesToHex(getDesfireConfig())).append("\n")
                .append("   - status:      ").append(getDesfireConfigStatus()).append("\n")
                .append("  ResourceConfig: ").append(AppUtil.bytesToHex(getResourceConfig())).append("\n")
                .append("   - status:      ").append(getResourceConfigStatus()).append("\n")
                .append("  BleConfig:      ").append(AppUtil.bytesToHex(getBleConfig())).append("\n")
                .append("   - status:      ").append(getBleConfigStatus()).append("\n")
                .append("  TestToken:      ").append(AppUtil.bytesToHex(getTestToken()))
                .toString();
    }

    /**
     * Replaces the stored key update with the decoded text. The status set by setKeyUpdateStatus
     * is kept separately and is not reset.
     */
    public ResourceConfig setKeyUpdate(String base64) {
        this.keyUpdate = AppUtil.base64ToBytes(base64);
        return this;
    }

    public ResourceConfig setKeyUpdateStatus(int status) {
        this.keyUpdateStatus = status;
        return this;
    }

    public ResourceConfig setLabel(String label) {
        this.label = label;
        return this;
    }

    public ResourceConfig setSetTime(String base64) {
        this.setTime = AppUtil.base64ToBytes(base64);
        return this;
    }

    public ResourceConfig setSetTimeStatus(int status) {
        this.setTimeStatus = status;
        return this;
    }

    /**
     * The test token has no matching status field, and toString prints it last.
     */
    public ResourceConfig setTestToken(String base64) {
        this.testToken = AppUtil.base64ToBytes(base64);
        return this;
    }

    public byte[] getBleConfig() {
        return bleConfig;
    }

    public int getBleConfigStatus() {
        return bleConfigStatus;
    }

    public byte[] getDesfireConfig() {
        return desfireConfig;
    }

    public int getDesfireConfigStatus() {
        return desfireConfigStatus;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getNote() {
        return note;
    }

    public byte[] getResourceConfig() {
        return resourceConfig;
    }

    public int getResourceConfigStatus() {
        return resourceConfigStatus;
    }

    public byte[] getResourceId() {
        return resourceId;
    }

    public byte[] getKeyUpdate() {
        return keyUpdate;
    }

    public int getKeyUpdateStatus() {
        return keyUpdateStatus;
    }

    public String getLabel() {
        return label;
    }

    public byte[] getSetTime() {
        return setTime;
    }

    public int getSetTimeStatus() {
        return setTimeStatus;
    }

    public byte[] getTestToken() {
        return testToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public ResourceConfig setBleConfig(String base64) {
        this.bleConfig = AppUtil.base64ToBytes(base64);
        return this;
    }

    public ResourceConfig setBleConfigStatus(int status) {
        this.bleConfigStatus = status;
        return this;
    }

    public ResourceConfig setDesfireConfig(String base64) {
        this.desfireConfig = AppUtil.base64ToBytes(base64);
        return this;
    }

    public ResourceConfig setDesfireConfigStatus(int status) {
        this.desfireConfigStatus = status;
        return this;
    }

    public ResourceConfig setRequestId(int requestId) {
        this.requestId = requestId;
        return this;
    }

    public ResourceConfig setAcknowledged(boolean state) {
        this.acknowledged = state;
        return this;
    }

    public ResourceConfig setNote(String note) {
        this.note = note;
        return this;
    }

    public ResourceConfig setResourceConfig(String base64) {
        this.resourceConfig = AppUtil.base64ToBytes(base64);
        return this;
    }

    public ResourceConfig setResourceConfigStatus(int status) {
        this.resourceConfigStatus = status;
        return this;
    }

    /**
     * Takes bytes rather than Base64 text, so callers that hold text must decode it first.
     */
    public ResourceConfig setResourceId(byte[] resourceId) {
        this.resourceId = resourceId;
        return this;
    }
}
