/*
 * Represents a section header row that carries an InstallationRequest section and a title.
 * isHeader returns true, which no other ListItem class here does. getSection and getTitle return
 * the stored values, and every other accessor answers a fixed null, false or 0, so headers have no
 * account, contact data or order of their own.
 */
package app.items;

import app.oblenex.InstallationRequest;
import app.oblenex.ResourceUpdateManager;
import app.oblenex.ResourceWrapper;
import app.oblenex.ScanResult2;

public class TitledItem implements ListItem {
    private final InstallationRequest section;
    private final String title;

    /**
     * Values are kept as passed, with no null checks.
     */
    public TitledItem(InstallationRequest section, String title) {
        this.section = section;
        this.title = title;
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
        return title;
    }

    @Override public boolean isHeader() { return true; }

    @Override public ScanResult2.Sample getProfile() {
        return null;
    }

    @Override
    public InstallationRequest getSection() {
        return section;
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
