package app.database;

/**
 * Fields with additional information about the resource in human-readable form.
 */
public class ResourceDetails {
    /**
     * All address parts start as null and stay null until set, so readers must handle any of them
     * missing.
     */
    private String deviceName = null;
    private String location = null;
    private String city = null;
    private String street = null;
    private String postalCode = null;
    private String country = null;

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountry() {
        return country;
    }

    public String getLocation() {
        return location;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Each setter returns this, so callers can fill in only the parts they have in a single chain.
     */
    public ResourceDetails setStreet(String street) {
        this.street = street;
        return this;
    }

    public ResourceDetails setCity(String city) {
        this.city = city;
        return this;
    }

    public ResourceDetails setPostalCode(String postalCode) {
        this.postalCode = postalCode;
        return this;
    }

    public ResourceDetails setLocation(String location) {
        this.location = location;
        return this;
    }

    public ResourceDetails setCountry(String country) {
        this.country = country;
        return this;
    }

    public ResourceDetails setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }
}
