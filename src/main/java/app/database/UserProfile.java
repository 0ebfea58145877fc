/*
 * Holds a user's name, address, contact data, account id and name, role, user id and support
 * contacts. Values go in through chained setters and come out through getters, with no validation
 * or copying. toString gives a readable dump of the personal fields only.
 */
package app.database;

/**
 * The user's personal data, account, role and support contacts, with chainable setters. Fields
 * stay null until set.
 */
public class UserProfile
{
    private String firstName = null;
    private String lastName = null;
    private String streetAddress = null;
    private String zipcode = null;
    private String city = null;
    private String country = null;
    private String email = null;
    /**
     * Kept as free text, and no format is checked.
     */
    private String phoneNumber = null;

    /**
     * Neither these fields nor supportNumber are included in toString.
     */
    private String role = null;
    private String roleName = null;
    /**
     * Kept as a String here, while AccountInfo keeps its account id as an int, so matching the two
     * needs a conversion.
     */
    private String accountId = null;
    private String accountName = null;
    private String userId = null;
    private String supportEmail = null;





    private String supportNumber = null;



    @Override
    public String toString()
    {
        // Prints the name, address, email and phone fields, one per line. Null values print as the
        // text null, and the output ends with a newline.
        return new StringBuffer()
            .append( "User\n" )
            .append( "  First name: " ).append( firstName ).append( "\n" )
            .append( "  Last name: " ).append( lastName ).append( "\n" )
            .append( "  Street address: " ).append( streetAddress ).append( "\n" )
            .append( "  Zipcode: " ).append( zipcode ).append( "\n" )
            .append( "  City: " ).append( city ).append( "\n" )
            .append( "  Country: " ).append( country ).append( "\n" )
            .append( "  Email: " ).append( email ).append( "\n" )
            .append( "  Phone number: " ).append( phoneNumber ).append( "\n" )
            .toString();
    }


    /**
     * Each setter stores its argument and returns this, so a profile can be filled in one chained
     * expression.
     */
    public UserProfile setSupportEmail( String supportEmail )
    {
        this.supportEmail = supportEmail;
        return this;
    }



    public UserProfile setSupportNumber( String supportNumber )
    {
        this.supportNumber = supportNumber;
        return this;
    }

    /**
     * Accepts null or empty strings without complaint, and so does every other setter here.
     */
    public UserProfile setUserId( String userId )
    {
        this.userId = userId;
        return this;
    }


    public UserProfile setZipcode( String zipcode ) {
        this.zipcode = zipcode;
        return this;
    }


    public String getAccountId()
    {
        return accountId;
    }

    public String getAccountName()
    {
        return accountName;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getRole()
    {
        return role;
    }

    public String getRoleName()
    {
        return roleName;
    }

    public String getStreetAddress() {
        return streetAddress;
    }



    public String getSupportEmail()
    {
        return supportEmail;
    }



    public String getSupportNumber()
    {
        return supportNumber;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getZipcode()
    {
        return zipcode;
    }




    /**
     * Replaces any earlier account id, with no check that it matches accountName.
     */
    public UserProfile setAccountId( String accountId )
    {
        this.accountId = accountId;
        return this;
    }

    public UserProfile setAccountName( String accountName )
    {
        this.accountName = accountName;
        return this;
    }

    public UserProfile setCity( String city ) {
        this.city = city;
        return this;
    }

    public UserProfile setCountry( String country ) {
        this.country = country;
        return this;
    }

    public UserProfile setEmail( String email ) {
        this.email = email;
        return this;
    }

    public UserProfile setFirstName( String firstName ) {
        this.firstName = firstName;
        return this;
    }

    public UserProfile setLastName( String lastName ) {
        this.lastName = lastName;
        return this;
    }

    public UserProfile setPhoneNumber( String phoneNumber )
    {
        this.phoneNumber = phoneNumber;
        return this;
    }

    /**
     * Role and roleName are set independently, so nothing keeps the two consistent.
     */
    public UserProfile setRole( String role )
    {
        this.role = role;
        return this;
    }

    public UserProfile setRoleName( String roleName )
    {
        this.roleName = roleName;
        return this;
    }

    public UserProfile setStreetAddress( String streetAddress ) {
        this.streetAddress = streetAddress;
        return this;
    }


}
