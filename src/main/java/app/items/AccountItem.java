/*
 * Adapts one ScanResult2.Sample to the ListItem row model. getProfile hands back the sample given
 * to the constructor, and every other accessor answers a fixed null, false or 0, so no header,
 * detail, flagged or expandable flag is set. Among the ListItem classes here it is the only one
 * whose getProfile can return something other than null.
 */
package app.items;

import app.oblenex.InstallationRequest;
import app.oblenex.ResourceUpdateManager;
import app.oblenex.ResourceWrapper;
import app.oblenex.ScanResult2;

public class AccountItem implements ListItem {
    private final ScanResult2.Sample account;

    /**
     * The sample is stored without a null check, so passing null leaves getProfile returning null
     * like the other item kinds.
     */
    public AccountItem(ScanResult2.Sample account) {
        this.account = account;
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
        return null;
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
        return account;
    }

    @Override
    public InstallationRequest getSection() {
        return null;
    }

    @Override public boolean isDetail() { return false; }

    @Override
    public ScanResult2 getWrapper() {
        return null;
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
