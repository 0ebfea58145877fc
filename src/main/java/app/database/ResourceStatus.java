/*
 * Holds a status entry with a name, version, priority, timestamp and enabled flag, set through
 * chained setters.
 */
package app.database;

public class ResourceStatus {
    /**
     * Timestamp, version and priority are primitives, so unset ones read as 0, and no ordering or
     * range is enforced.
     */
    private long timestamp;
    private int version;
    private int priority;
    private String name = null;
    /**
     * Starts false, so a status is disabled until setEnabled(true) is called.
     */
    private boolean enabled = false;

    public boolean isEnabled() {
        return enabled;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getPriority() {
        return priority;
    }

    public int getVersion() {
        return version;
    }

    public ResourceStatus setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ResourceStatus setName(String name) {
        this.name = name;
        return this;
    }

    public ResourceStatus setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public ResourceStatus setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public ResourceStatus setVersion(int version) {
        this.version = version;
        return this;
    }
}
