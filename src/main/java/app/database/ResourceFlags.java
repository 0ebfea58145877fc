package app.database;

/**
 * Resource flags.
 */
public class ResourceFlags {
    // User identity details for the resource
    private String firstName = null;
    /**
     * Identity fields start as null and are stored as given, with no format check on email or
     * phone.
     */
    private String lastName = null;
    private String email = null;
    private String phone = null;
    private String city = null;

    // Resource state flag
    private boolean enabled = false;
    /**
     * Every flag starts false and is set on its own. No setter changes another, so combinations
     * such as deleted but visible can be stored.
     */
    private boolean visible = false;
    private boolean locked = false;
    private boolean archived = false;
    private boolean deleted = false;
    private boolean verified = false;

    /**
     * Role flags are independent as well, so admin and guest can both be true at once.
     */
    private boolean admin = false;
    private boolean guest = false;

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDeleted() {
        return deleted;
    }


    public boolean isArchived() {
        return archived;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getCity() {
        return city;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean isGuest() {
        return guest;
    }

    public boolean isAdmin() {
        return admin;
    }

    /**
     * Setters return this, so flags and details can be set in one chain in any order.
     */
    public ResourceFlags setEmail(String email) {
        this.email = email;
        return this;
    }

    public ResourceFlags setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public ResourceFlags setVerified(boolean verified) {
        this.verified = verified;
        return this;
    }

    public ResourceFlags setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public ResourceFlags setGuest(boolean guest) {
        this.guest = guest;
        return this;
    }

    public ResourceFlags setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ResourceFlags setDeleted(boolean deleted) {
        this.deleted = deleted;
        return this;
    }

    public ResourceFlags setArchived(boolean archived) {
        this.archived = archived;
        return this;
    }

    public ResourceFlags setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }

    public ResourceFlags setAdmin(boolean admin) {
        this.admin = admin;
        return this;
    }

    public ResourceFlags setCity(String city) {
        this.city = city;
        return this;
    }

    public ResourceFlags setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public ResourceFlags setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }
}
