/*
 * Read-only view of an AccountInfo record: each getter forwards to the held handle, and the
 * protected constructor leaves creation to subclasses or same-package code.
 */
package app.oblenex;

import app.database.AccountInfo;

public class ResourceWrapper {

    private AccountInfo handle;

    protected ResourceWrapper( AccountInfo handle ) {
        this.handle = handle;
    }

    public int getAccountId() {
        return handle.getAccountId();
    }

    public String getAccountName() {
        return handle.getAccountName();
    }

    public String getSupportEmail() {
        return handle.getSupportEmail();
    }

    public String getSupportNumber() {
        return handle.getSupportNumber();
    }

    public String getRole() {
        return handle.getRole();
    }

    @Override
    public String toString() {
        // The text form is the handle's own toString.
        return handle.toString();
    }
}
