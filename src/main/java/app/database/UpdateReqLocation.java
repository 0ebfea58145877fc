/*
 * Carries a location update: a numeric id, coordinates and a pending-update count plus text
 * address parts. The fields are filled through setters that return this and are printed in full by
 * toString.
 */
package app.database;

/**
 * Location update request can be used to update resource location information.
 */
public class UpdateReqLocation {
    /**
     * Primitive int, so an unset id reads as 0.
     */
    private int locationId;
    /**
     * Coordinates are doubles that read as 0.0 when unset, so a location never given coordinates
     * cannot be told apart from one at 0,0; no range is checked.
     */
    private double latitude;
    private double longitude;
    /**
     * A plain int counter stored as given; nothing here increments it or keeps it non-negative.
     */
    private int pendingUpdates;
    private String name = null;         // Location name
    private String street = null;       // Street name
    private String city = null;         // City name
    private String country = null;      // Country name
    private String zipCode = null;      // Postal code of the location

    @Override
    public String toString() {
        // Prints every field on its own line. Null text fields print as the word null, and the
        // doubles print in Java's default form, so 52.5 prints as 52.5 and an unset latitude as
        // 0.0.
        return new StringBuffer()
                .append("Resource update location: \n")
                .append("  Location ID: ").append(locationId).append("\n")
                .append("  Location name: ").append(name).append("\n")
                .append("  Street address: ").append(street).append("\n")
                .append("  City: ").append(city).append("\n")
                .append("  Country: ").append(country).append("\n")
                .append("  Zip Code: ").append(zipCode).append("\n")
                .append("  Latitude: ").append(latitude).append("\n")
                .append("  Longitude: ").append(longitude).append("\n")
                .append("  Pending updates: ").append(pendingUpdates).append("\n")
                .toString();
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getName() {
        return name;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getPendingUpdates() {
        return pendingUpdates;
    }

    public String getStreet() {
        return street;
    }

    public String getZipCode() {
        return zipCode;
    }

    public UpdateReqLocation setCity(String city) {
        this.city = city;
        return this;
    }

    public UpdateReqLocation setCountry(String country) {
        this.country = country;
        return this;
    }

    /**
     * Accepts any double, including NaN or values outside -90 to 90.
     */
    public UpdateReqLocation setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public UpdateReqLocation setLocationId(int locationId) {
        this.locationId = locationId;
        return this;
    }

    public UpdateReqLocation setName(String name) {
        this.name = name;
        return this;
    }

    public UpdateReqLocation setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public UpdateReqLocation setPendingUpdates(int pendingUpdates) {
        this.pendingUpdates = pendingUpdates;
        return this;
    }

    public UpdateReqLocation setStreet(String street) {
        this.street = street;
        return this;
    }

    public UpdateReqLocation setZipCode(String zipCode) {
        this.zipCode = zipCode;
        return this;
    }
}
