/*
 * Forwards every call to a UserProfile, so all reads and writes go to whichever profile is
 * current. Email and role have getters but no setters.
 */
package app.oblenex;

import app.database.UserProfile;

/**
 * Presents a UserProfile to the app. Each property reads or writes the profile field of its name.
 */
public class ResourceWrapper2 {

    /**
     * Not final, because withDelegate can swap the profile after construction.
     */
    private UserProfile delegate;

    protected ResourceWrapper2(UserProfile delegate) {
        this.delegate = delegate;
    }

    public String getCity() {
        return delegate.getCity();
    }

    public String getCountry() {
        return delegate.getCountry();
    }

    public String getEmail() {
        return delegate.getEmail();
    }

    public String getFirstName() {
        return delegate.getFirstName();
    }

    public String getLastName() {
        return delegate.getLastName();
    }

    public String getPhoneNumber() {
        return delegate.getPhoneNumber();
    }

    public String getStreetAddress() {
        return delegate.getStreetAddress();
    }

    protected UserProfile getDelegate() {
        return delegate;
    }

    public String getRole() { return delegate.getRole(); }

    public String getZipcode() { return delegate.getZipcode(); }

    public void setCity(String city) {
        delegate.setCity(city);
    }

    public void setCountry(String country) {
        delegate.setCountry(country);
    }

    public void setFirstName(String firstName) {
        delegate.setFirstName(firstName);
    }

    public void setLastName(String lastName) {
        delegate.setLastName(lastName);
    }

    public void setPhoneNumber(String phoneNumber) {
        delegate.setPhoneNumber(phoneNumber);
    }

    public void setStreetAddress(String streetAddress) {
        delegate.setStreetAddress(streetAddress);
    }

    /**
     * Repoints this wrapper at another profile and returns the same object. Later calls read and
     * write the new profile, and the old one is no longer touched.
     */
    protected ResourceWrapper2 withDelegate(UserProfile delegate) {
        this.delegate = delegate;
        return this;
    }

    public void setZipcode(String zipcode) {
        delegate.setZipcode(zipcode);
    }

    @Override
    public String toString() {
        // The text comes entirely from the profile's own toString.
        return delegate.toString();
    }
}
