/*
 * Common row model for a mixed list. The implementations here fill only their own kind's accessors
 * and answer null, false or 0 for the rest, so each kind shows in which flag or object is set.
 */
package app.items;

import app.oblenex.InstallationRequest;
import app.oblenex.ResourceUpdateManager;
import app.oblenex.ResourceWrapper;
import app.oblenex.ScanResult2;

public interface ListItem {
    int getOrder();
    boolean isExpandable();

    String getEmail();
    boolean isContactNeeded();

    ResourceUpdateManager.ResourceInfo getGroup();
    ResourceWrapper getAccount();

    boolean isEnabled();
    String getTitle();
    boolean isHeader();

    ScanResult2.Sample getProfile();
    InstallationRequest getSection();

    boolean isDetail();

    ScanResult2 getWrapper();

    boolean isFlagged();

    String getPhone();
}
