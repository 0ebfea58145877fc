package app.database;

/**
 * Token record with chainable setters. Object fields start null and the int fields start at 0.
 */
public class TokenInfo
{
    public enum TokenType
    {
        REGULAR_TOKEN,
        TEST_TOKEN,
        FACTORY_TOKEN,
        ANY_USER_TOKEN
    }

    private String token = null;
    private String issuer = null;
    private byte[] data = null;
    private int maxUses;
    /**
     * Backs the validity-days accessors. No other accessor reads or writes it.
     */
    private int userId;

    private String owner = null;
    private String label = null;

    private TokenType type = null;




    public String getToken()
    {
        return token;
    }

    public String getIssuer()
    {
        return issuer;
    }

    public byte[] getData()
    {
        return data;
    }

    public int getMaxUses()
    {
        return maxUses;
    }


    public int getValidityDays()
    {
        return userId;
    }

    public TokenType getType()
    {
        return type;
    }


    public String getLabel()
    {
        return label;
    }

    public String getOwner()
    {
        return owner;
    }


    /**
     * Returns false for both a null array and an empty one, so callers need only this check.
     */
    public boolean hasData()
    {
        return data != null && data.length > 0;
    }


    public TokenInfo setToken( String token )
    {
        this.token = token;
        return this;
    }


    public TokenInfo setIssuer( String issuer )
    {
        this.issuer = issuer;
        return this;
    }

    public TokenInfo setData( byte[] data )
    {
        this.data = data;
        return this;
    }

    public TokenInfo setMaxUses( int maxUses )
    {
        this.maxUses = maxUses;
        return this;
    }

    /**
     * Writes the userId field, which getValidityDays reads back.
     */
    public TokenInfo setValidityDays( int userId )
    {
        this.userId = userId;
        return this;
    }


    public TokenInfo setType( TokenType type )
    {
        this.type = type;
        return this;
    }


    public TokenInfo setLabel( String label )
    {
        this.label = label;
        return this;
    }

    public TokenInfo setOwner( String owner )
    {
        this.owner = owner;
        return this;
    }
}
