package app.database;

import java.util.List;

/**
 * Contains all fields necessary to perform a resource query.
 */
public class ResourceQuery {
    /**
     * Every criterion starts as null, meaning not set. Setters return this, so a query can be
     * built in one chained expression.
     */
    private String resourceId = null;
    private List<String> tags = null;
    private String name = null;
    private String description = null;

    public String getResourceId() {
        return resourceId;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getName() {
        return name;
    }

    public ResourceQuery setResourceId(String resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public ResourceQuery setDescription(String description) {
        this.description = description;
        return this;
    }

    public ResourceQuery setName(String name) {
        this.name = name;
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
