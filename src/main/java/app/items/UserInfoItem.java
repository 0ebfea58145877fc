/*
 * Holds one contact or user row. Its title, phone, email, order, account, enabled and
 * contact-needed values are fixed at construction and returned unchanged by their accessors.
 * isDetail is true, which no other ListItem class here returns. getOrder is the only accessor
 * among these classes that can return a value other than 0.
 */
package app.items;

import app.oblenex.InstallationRequest;
import app.oblenex.ResourceUpdateManager;
import app.oblenex.ResourceWrapper;
import app.oblenex.ScanResult2;

public class UserInfoItem implements ListItem {
    private final String title;
    private final String email;
    private final int order;
    private final boolean enabled;
    private final boolean contactNeeded;
    private final ResourceWrapper account;
    private final String phone;

    /**
     * The parameters run title, phone, email while the fields are declared title, email, phone.
     * The two Strings are easy to swap at a call site, and the compiler will not catch it.
     */
    public UserInfoItem(String title, String phone, String email, int order, boolean contactNeeded, ResourceWrapper account, boolean enabled) {
        this.title = title;
        this.email = email;
        this.order = order;
        this.phone = phone;
        this.account = account;
        this.enabled = enabled;
        this.contactNeeded = contactNeeded;
    }

    @Override
    public int getOrder() { return order; }

    @Override public boolean isExpandable() { return false; }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public boolean isContactNeeded() {
        return contactNeeded;
    }

    @Override public ResourceUpdateManager.ResourceInfo getGroup() { return null; }

    @Override
    public ResourceWrapper getAccount() {
        return account;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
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

    @Override public boolean isDetail() { return true; }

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
        return phone;
    }
}
