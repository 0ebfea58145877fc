package app.database;

/**
 * Person record with chainable setters. Fields stay null until set.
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
    private String phoneNumber = null;

    /**
     * Neither these fields nor website are included in toString.
     */
    private String fax = null;
    private String secondaryEmail = null;
    private String middleName = null;
    private String nickname = null;
    private String company = null;
    private String jobTitle = null;





    private String website = null;



    /**
     * Prints only the name, address, email and phone fields. A null field appears as the text
     * "null", and the output ends with a newline.
     */
    @Override
    public String toString()
    {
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
     * Like every setter here, it returns this and accepts null, which clears the field.
     */
    public UserProfile setJobTitle( String jobTitle )
    {
        this.jobTitle = jobTitle;
        return this;
    }



    public UserProfile setWebsite( String website )
    {
        this.website = website;
        return this;
    }

    public UserProfile setCompany( String company )
    {
        this.company = company;
        return this;
    }


    public UserProfile setZipcode( String zipcode ) {
        this.zipcode = zipcode;
        return this;
    }


    public String getMiddleName()
    {
        return middleName;
    }

    public String getNickname()
    {
        return nickname;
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

    public String getFax()
    {
        return fax;
    }

    public String getSecondaryEmail()
    {
        return secondaryEmail;
    }

    public String getStreetAddress() {
        return streetAddress;
    }



    public String getJobTitle()
    {
        return jobTitle;
    }



    public String getWebsite()
    {
        return website;
    }

    public String getCompany()
    {
        return company;
    }

    public String getZipcode()
    {
        return zipcode;
    }




    public UserProfile setMiddleName( String middleName )
    {
        this.middleName = middleName;
        return this;
    }

    public UserProfile setNickname( String nickname )
    {
        this.nickname = nickname;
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

    public UserProfile setFax( String fax )
    {
        this.fax = fax;
        return this;
    }

    public UserProfile setSecondaryEmail( String secondaryEmail )
    {
        this.secondaryEmail = secondaryEmail;
        return this;
    }

    public UserProfile setStreetAddress( String streetAddress ) {
        this.streetAddress = streetAddress;
        return this;
    }


}
