/*
 * Holds an account's id, name, address, role and support contacts as a mutable value object whose
 * setters return the same instance, so a caller can fill it in one chained expression such as new
 * AccountInfo().setAccountId(7).setAccountName(name). No setter checks or converts its argument,
 * the string fields start null and accountId starts 0. toString is the only method that reads
 * every field at once.
 */
package app.database;

public class AccountInfo
{
    /**
     * Stays 0 until setAccountId is called, so an id of 0 cannot be told apart from one that was
     * never set.
     */
    private int accountId;

    private String role = null;
    private String accountName = null;
    private String streetAddress = null;
    private String zipcode = null;
    private String city = null;
    private String country = null;
    private String email = null;
    private String supportEmail = null;
    private String supportNumber = null;



    @Override
    public String toString()
    {
        // Builds a multi-line dump with one labelled value per line. A null field is appended as
        // the text null rather than skipped, so an unset zipcode prints as "Zipcode: null". The
        // printed order differs from the declaration order.
        return new StringBuffer()
                .append( "Account info \n" )
                .append( "  Account name: " ).append( accountName ).append( "\n" )
                .append( "  Account Id: " ).append( accountId ).append( "\n" )
                .append( "  Street address: " ).append( streetAddress ).append( "\n" )
                .append( "  Zipcode: " ).append( zipcode ).append( "\n" )
                .append( "  City: " ).append( city ).append( "\n" )
                .append( "  Country: " ).append( country ).append( "\n" )
                .append( "  Email: " ).append( email ).append( "\n" )
                .append( "  Role: " ).append( role ).append( "\n" )
                .append( "  Support email: " ).append( supportEmail ).append( "\n" )
                .append( "  Support number: " ).append( supportNumber ).append( "\n" )

                .toString();
    }


    public int getAccountId()
    {
        return accountId;
    }

    public String getAccountName()
    {
        return accountName;
    }

    public String getCity()
    {
        return city;
    }

    public String getCountry()
    {
        return country;
    }

    public String getStreetAddress()
    {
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

    public String getRole()
    {
        return role;
    }

    public String getZipcode()
    {
        return zipcode;
    }


    /**
     * Each setter stores its argument and returns this. Nothing is checked, so a null or empty
     * string simply replaces the earlier value.
     */
    public AccountInfo setAccountId( int accountId )
    {
        this.accountId = accountId;
        return this;
    }

    public AccountInfo setAccountName( String accountName )
    {
        this.accountName = accountName;
        return this;
    }

    public AccountInfo setCity( String city )
    {
        this.city = city;
        return this;
    }

    public AccountInfo setCountry( String country )
    {
        this.country = country;
        return this;
    }

    public AccountInfo setStreetAddress( String streetAddress )
    {
        this.streetAddress = streetAddress;
        return this;
    }

    public AccountInfo setSupportEmail( String supportEmail )
    {
        this.supportEmail = supportEmail;
        return this;
    }

    public AccountInfo setSupportNumber( String supportNumber )
    {
        this.supportNumber = supportNumber;
        return this;
    }


    /**
     * Role is kept as a raw string, and no set of allowed values is enforced here.
     */
    public AccountInfo setRole( String role )
    {
        this.role = role;
        return this;
    }

    public AccountInfo setZipcode( String zipcode )
    {
        this.zipcode = zipcode;
        return this;
    }
}
