package app.database;

import java.util.List;

/**
 * A black list snapshot of one resource: its version, its entries as tags, and the delivery
 * receipt the resource gave for it.
 */
public class ResourceQuery {
    /**
     * Every field starts as null, meaning not set. Setters return this, so a snapshot can be
     * built in one chained expression.
     */
    private String resourceId = null;
    private List<String> tags = null;
    private String version = null;
    private String receipt = null;

    public String getResourceId() {
        return resourceId;
    }

    public String getReceipt() {
        return receipt;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getVersion() {
        return version;
    }

    public ResourceQuery setResourceId(String resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public ResourceQuery setReceipt(String receipt) {
        this.receipt = receipt;
        return this;
    }

    public ResourceQuery setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list change this query.
     */
    public ResourceQuery setTags(List<String> tags) {
        this.tags = tags;
        return this;
    }
}
