/*
 * Wraps a ScanResult2 as a row marked by isFlagged returning true, and it is the only ListItem
 * class here that does so. getWrapper returns the wrapped result and getAccount delegates to its
 * getAccount. The remaining accessors answer a fixed null, false or 0.
 */
package app.items;

import app.oblenex.InstallationRequest;
import app.oblenex.ResourceUpdateManager;
import app.oblenex.ResourceWrapper;
import app.oblenex.ScanResult2;

public class FlaggedItem implements ListItem {
    private final ScanResult2 parent;

    public FlaggedItem(ScanResult2 parent) {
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
        // Read from parent on each call rather than stored, so a null parent throws
        // NullPointerException at this point.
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

    @Override
    public ScanResult2.Sample getProfile() {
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
        return true;
    }

    @Override
    public String getPhone() {
        return null;
    }
}
