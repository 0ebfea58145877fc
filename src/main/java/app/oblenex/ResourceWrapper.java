package app.oblenex;

import app.database.AccountInfo;

/**
 * Thin view over an AccountInfo; every getter reads the handle at call time.
 */
public class ResourceWrapper {

    private AccountInfo handle;

    /**
     * Protected, so only subclasses or this package create wrappers.
     */
    protected ResourceWrapper( AccountInfo handle ) {
        this.handle = handle;
    }

    public int getId() {
        return handle.getAccountId();
    }

    public String getName() {
        return handle.getAccountName();
    }

    public String getPath() {
        return handle.getSupportEmail();
    }

    public String getKind() {
        return handle.getSupportNumber();
    }

    public String getUrl() {
        return handle.getRole();
    }

    @Override
    public String toString() {
        return handle.toString();
    }
}
