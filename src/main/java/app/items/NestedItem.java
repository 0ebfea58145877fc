/*
 * Represents an expandable group row that carries a ResourceUpdateManager.ResourceInfo and a
 * display title. isExpandable returns true, which no other ListItem class here does. Only getGroup
 * and getTitle hand back data; the remaining accessors answer a fixed null, false or 0, so the row
 * has no account, wrapper, section or contact details.
 */
package app.items;

import app.oblenex.InstallationRequest;
import app.oblenex.ResourceUpdateManager;
import app.oblenex.ResourceWrapper;
import app.oblenex.ScanResult2;

public class NestedItem implements ListItem {
    private final ResourceUpdateManager.ResourceInfo group;
    private final String title;

    /**
     * Both values are stored as given with no null check, so a null title or group comes straight
     * back from getTitle or getGroup.
     */
    public NestedItem(ResourceUpdateManager.ResourceInfo group, String title) {
        this.group = group;
        this.title = title;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public boolean isContactNeeded() {
        return false;
    }

    @Override public ResourceUpdateManager.ResourceInfo getGroup() {
        return group;
    }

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
