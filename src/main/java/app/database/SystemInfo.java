package app.database;

import java.util.List;

/**
 * Device description with chainable setters and no toString. Fields not set stay null, or 0 for
 * the numeric ones.
 */
public class SystemInfo
{
    private String deviceName = null;
    private String serialNumber;
    private int version;
    private String firmwareVersion = null;
    private String hardwareVersion = null;
    private String model = null;
    private String productCode = null;
    private String manufacturer = null;
    private String region = null;
    private String locale = null;
    private String timezone = null;
    private long timestamp;
    private byte[] publicKey = null;
    private String owner = null;
    /**
     * Null until setEntries is called. Getters return whatever list reference was stored.
     */
    private List<SystemInfo.ListEntry> entries;






    /**
     * Leaves every field at its default, so a caller must set each value it needs.
     */
    public SystemInfo()
    {
    }


    /**
     * Keeps the caller's list reference, so later changes to that list show up here.
     */
    public SystemInfo setEntries( List<SystemInfo.ListEntry> entries )
    {
        this.entries = entries;
        return this;
    }

    public SystemInfo setTimestamp( long timestamp )
    {
        this.timestamp = timestamp;
        return this;
    }


    public SystemInfo setProductCode( String productCode )
    {
        this.productCode = productCode;
        return this;
    }


    public SystemInfo setOwner( String owner )
    {
        this.owner = owner;
        return this;
    }


    public String getModel()
    {
        return model;
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    public int getVersion()
    {
        return version;
    }

    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }

    public String getHardwareVersion()
    {
        return hardwareVersion;
    }

    public byte[] getPublicKey()
    {
        return publicKey;
    }

    public String getRegion()
    {
        return region;
    }

    public String getLocale()
    {
        return locale;
    }

    public String getTimezone()
    {
        return timezone;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public List<SystemInfo.ListEntry> getEntries()
    {
        return entries;
    }

    public String getOwner()
    {
        return owner;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public String getProductCode()
    {
        return productCode;
    }







    public SystemInfo setModel( String model )
    {
        this.model = model;
        return this;
    }

    public SystemInfo setManufacturer( String manufacturer )
    {
        this.manufacturer = manufacturer;
        return this;
    }

    public SystemInfo setVersion( int version )
    {
        this.version = version;
        return this;
    }

    public SystemInfo setFirmwareVersion( String firmwareVersion )
    {
        this.firmwareVersion = firmwareVersion;
        return this;
    }

    public SystemInfo setHardwareVersion( String hardwareVersion )
    {
        this.hardwareVersion = hardwareVersion;
        return this;
    }

    /**
     * Stores the array reference as given, so later changes to the caller's array show up here.
     */
    public SystemInfo setPublicKey( byte[] publicKey )
    {
        this.publicKey = publicKey;
        return this;
    }

    public SystemInfo setRegion( String region )
    {
        this.region = region;
        return this;
    }

    public SystemInfo setLocale( String locale )
    {
        this.locale = locale;
        return this;
    }

    public SystemInfo setTimezone( String timezone )
    {
        this.timezone = timezone;
        return this;
    }

    public SystemInfo setSerialNumber( String serialNumber )
    {
        this.serialNumber = serialNumber;
        return this;
    }

    public SystemInfo setDeviceName( String deviceName )
    {
        this.deviceName = deviceName;
        return this;
    }











    /**
     * One item of the entries list, with chainable setters. Any field that is never set stays
     * null, or 0 for createdAt.
     */
    public static class ListEntry
    {
        private String type;
        private String name;
        private long createdAt;
        private String url;
        private String checksum;
        private byte[] signature = null;






        public byte[] getSignature()
        {
            return signature;
        }

        public String getType()
        {
            return type;
        }

        public long getCreatedAt()
        {
            return createdAt;
        }

        public String getUrl()
        {
            return url;
        }

        public String getChecksum()
        {
            return checksum;
        }

        public String getName()
        {
            return name;
        }








        /**
         * Stores the array reference as given, with no copy made.
         */
        public ListEntry setSignature( byte[] signature )
        {
            this.signature = signature;
            return this;
        }

        public ListEntry setType( String type )
        {
            this.type = type;
            return this;
        }

        public ListEntry setCreatedAt( long createdAt )
        {
            this.createdAt = createdAt;
            return this;
        }

        public ListEntry setUrl( String url )
        {
            this.url = url;
            return this;
        }

        public ListEntry setChecksum( String checksum )
        {
            this.checksum = checksum;
            return this;
        }

        public ListEntry setName( String name )
        {
            this.name = name;
            return this;
        }
    }















}
