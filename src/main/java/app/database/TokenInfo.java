/*
 * Describes an access token: the resource and MAC address it targets, its raw data bytes, an
 * exception group, a schedule, a validity range kept as strings, and a TokenType. Setters store
 * values as given and return this for chaining.
 */
package app.database;

public class TokenInfo
{
    /**
     * The four kinds a token can have. The type field stays null until setType, so a switch on
     * getType must handle null.
     */
    public enum TokenType
    {
        REGULAR_TOKEN,
        TEST_TOKEN,
        FACTORY_TOKEN,
        ANY_USER_TOKEN
    }

    private String resourceId = null;
    private String macAddress = null;
    private byte[] data = null;
    private int exceptionGroupId;
    private int scheduleId;

    /**
     * Kept as strings and never parsed, so their format depends on the caller.
     */
    private String validFrom = null;
    private String validUntil = null;

    private TokenType type = null;




    public String getResourceId()
    {
        return resourceId;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public byte[] getData()
    {
        return data;
    }

    public int getExceptionGroupId()
    {
        return exceptionGroupId;
    }


    public int getScheduleId()
    {
        return scheduleId;
    }

    public TokenType getType()
    {
        return type;
    }


    public String getValidUntil()
    {
        return validUntil;
    }

    public String getValidFrom()
    {
        return validFrom;
    }


    /**
     * True only for a non-null array of at least one byte. An empty array passed to setData counts
     * as no data, the same as null.
     */
    public boolean hasData()
    {
        return data != null && data.length > 0;
    }


    public TokenInfo setResourceId( String resourceId )
    {
        this.resourceId = resourceId;
        return this;
    }


    public TokenInfo setMacAddress( String macAddress )
    {
        this.macAddress = macAddress;
        return this;
    }

    /**
     * Stores the caller's array, so later edits to it change what getData and hasData see.
     */
    public TokenInfo setData( byte[] data )
    {
        this.data = data;
        return this;
    }

    public TokenInfo setExceptionGroupId( int exceptionGroupId )
    {
        this.exceptionGroupId = exceptionGroupId;
        return this;
    }

    public TokenInfo setScheduleId( int scheduleId )
    {
        this.scheduleId = scheduleId;
        return this;
    }


    public TokenInfo setType( TokenType type )
    {
        this.type = type;
        return this;
    }


    public TokenInfo setValidUntil( String validUntil )
    {
        this.validUntil = validUntil;
        return this;
    }

    public TokenInfo setValidFrom( String validFrom )
    {
        this.validFrom = validFrom;
        return this;
    }
}
