/*
 * Wraps a ScanResult2 as a list row. getWrapper returns it and getAccount reads the account from
 * it on every call, while the remaining accessors, isDetail and isFlagged included, answer a fixed
 * null, false or 0. It matches FlaggedItem in every accessor except isFlagged.
 */
package app.items;

import app.oblenex.InstallationRequest;
import app.oblenex.ResourceUpdateManager;
import app.oblenex.ResourceWrapper;
import app.oblenex.ScanResult2;

public class DetailItem implements ListItem {
    private final ScanResult2 parent;

    /**
     * No null check is made here, so a null parent only fails later, with a NullPointerException,
     * when getAccount is called.
     */
    public DetailItem(ScanResult2 parent) {
        this.parent = parent;
    }

    @Override
    public int getOrder() { return 0; }

    @Override public boolean isExpandable() { return false; }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public boolean isContactNeeded() {
        return false;
    }

    @Override public ResourceUpdateManager.ResourceInfo getGroup() { return null; }

    @Override
    public ResourceWrapper getAccount() {
        return parent.getAccount();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override public boolean isHeader() { return false; }

    @Override public ScanResult2.Sample getProfile() {
        return null;
    }

    @Override
    public InstallationRequest getSection() {
        return null;
    }

    @Override public boolean isDetail() { return false; }

    @Override
    public ScanResult2 getWrapper() {
        return parent;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public String getPhone() {
        return null;
    }
}
