package app.oblenex;

import app.database.ResourceStatus;

/**
 * One access log entry of the user, as stored by PreferenceStore.getResourceAccessLogs.
 */
public class Access {
    private final ResourceStatus data;

    Access(ResourceStatus data) {
        this.data = data;
    }
}
