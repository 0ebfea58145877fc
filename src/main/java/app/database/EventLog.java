/*
 * Carries one log message's fields as strings plus a numeric timestamp. The fields are filled
 * through chained setters that each return this, and read back through plain getters. toString
 * prints every field except the timestamp.
 */
package app.database;

/**
 * Event log contains all fields of a log message.
 */
public class EventLog {
    /**
     * A primitive long, so an unset timestamp reads as 0.
     */
    private long timestamp;
    /**
     * The remaining fields start as null and are stored as given. Battery level, alarm and error
     * code are kept as text, not parsed into numbers.
     */
    private String resourceId = null;
    private String serialNr = null;
    private String batteryLevel = null;
    private String alarm = null;
    private String data = null;
    private String deliveryStatus = null;
    private String serverErrorCode = null;

    public String getAlarm() {
        return alarm;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public String getData() {
        return data;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public String getResourceId() {
        return resourceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSerialNr() {
        return serialNr;
    }

    public String getServerErrorCode() {
        return serverErrorCode;
    }

    public EventLog setAlarm(String alarm) {
        this.alarm = alarm;
        return this;
    }

    public EventLog setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
        return this;
    }

    public EventLog setData(String data) {
        this.data = data;
        return this;
    }

    public EventLog setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
        return this;
    }

    public EventLog setResourceId(String resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    /**
     * Accepts any long, including 0 and negative values; this class fixes no unit for it.
     */
    public EventLog setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public EventLog setServerErrorCode(String serverErrorCode) {
        this.serverErrorCode = serverErrorCode;
        return this;
    }

    public EventLog setSerialNr(String serialNr) {
        this.serialNr = serialNr;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out the timestamp, so two logs that differ only in time print the same. Null
        // fields print as the word null.
        return new StringBuilder("EventLog: ")
                .append("resourceId=").append(resourceId)
                .append(", serialNr=").append(serialNr)
                .append(", batteryLevel=").append(batteryLevel)
                .append(", alarm=").append(alarm)
                .append(", data=").append(data)
                .append(", deliveryStatus=").append(deliveryStatus)
                .append(", serverErrorCode=").append(serverErrorCode)
                .toString();
    }
}
