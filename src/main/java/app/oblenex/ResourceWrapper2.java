package app.oblenex;

import app.database.UserProfile;

/**
 * Presents a UserProfile under resource-style names. Each property reads or writes one fixed
 * profile field, so check the delegate call rather than the property name.
 */
public class ResourceWrapper2 {

    private UserProfile delegate;

    protected ResourceWrapper2(UserProfile delegate) {
        this.delegate = delegate;
    }

    public String getLabel() {
        return delegate.getCity();
    }

    public String getDescription() {
        return delegate.getCountry();
    }

    public String getAddress() {
        return delegate.getEmail();
    }

    public String getPhone() {
        return delegate.getFirstName();
    }

    public String getEmail() {
        return delegate.getLastName();
    }

    public String getWebsite() {
        return delegate.getPhoneNumber();
    }

    public String getNotes() {
        return delegate.getStreetAddress();
    }

    protected UserProfile getDelegate() {
        return delegate;
    }

    public String getUrl() { return delegate.getFax(); }

    public String getToken() { return delegate.getZipcode(); }

    public void setLabel(String label) {
        delegate.setCity(label);
    }

    public void setDescription(String description) {
        delegate.setCountry(description);
    }

    public void setAddress(String address) {
        delegate.setFirstName(address);
    }

    public void setPhone(String phone) {
        delegate.setLastName(phone);
    }

    public void setEmail(String email) {
        delegate.setPhoneNumber(email);
    }

    public void setWebsite(String website) {
        delegate.setStreetAddress(website);
    }

    /**
     * Replaces the wrapped profile in place and returns this, so every holder of this wrapper sees
     * the new profile.
     */
    protected ResourceWrapper2 withDelegate(UserProfile delegate) {
        this.delegate = delegate;
        return this;
    }

    public void setNotes(String notes) {
        delegate.setZipcode(notes);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
