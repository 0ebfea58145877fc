/*
 * Gathers device data (serial number, MAC address, manufacturer, model, firmware, door id and
 * position, location id) together with the ticket id, status, message and resource id of a request
 * and its list of ListEntry changes. An instance is built empty, filled by chaining setters and
 * read back through getters, and no value is validated or copied. Each ListEntry carries its own
 * ticketId and resourceId, and nothing here keeps them in step with the outer object's values.
 */
package app.database;

import java.util.List;

/**
 * One resource update request (ticket) with chainable setters and no toString. Fields not set
 * stay null, or 0 for the numeric ones.
 */
public class SystemInfo
{
    private String serialNumber = null;
    /**
     * Has no explicit initializer, unlike the other strings, but as a reference field it still
     * starts null.
     */
    private String doorPositionDescription;
    /**
     * Stays 0 until setLocationId is called, so 0 cannot be told apart from a location that was
     * never set.
     */
    private int locationId;
    private String additionalInfo = null;
    private String firmwareInfo = null;
    private String description = null;
    private String message = null;
    private String doorId = null;
    private String macAddress = null;
    private String manufacturer = null;
    private String modelInfo = null;
    private long ticketId;
    /**
     * Kept as the caller's array, so later edits to that array show through getResourceId.
     */
    private byte[] resourceId = null;
    private String status = null;
    /**
     * Null until setEntries is called, not an empty list, so code that iterates getEntries must
     * check for null first.
     */
    private List<SystemInfo.ListEntry> entries;






    /**
     * Sets nothing, so every field keeps its default until a setter runs.
     */
    public SystemInfo()
    {
    }


    /**
     * Stores the caller's list reference, so entries added to or removed from that list later show
     * through getEntries.
     */
    public SystemInfo setEntries( List<SystemInfo.ListEntry> entries )
    {
        this.entries = entries;
        return this;
    }

    /**
     * Each setter returns this, so a caller can write new
     * SystemInfo().setTicketId(5).setStatus(s).setEntries(list).
     */
    public SystemInfo setTicketId( long ticketId )
    {
        this.ticketId = ticketId;
        return this;
    }


    public SystemInfo setMessage( String message )
    {
        this.message = message;
        return this;
    }


    public SystemInfo setStatus( String status )
    {
        this.status = status;
        return this;
    }


    public String getDescription()
    {
        return description;
    }

    public String getDoorId()
    {
        return doorId;
    }

    public int getLocationId()
    {
        return locationId;
    }

    public String getAdditionalInfo()
    {
        return additionalInfo;
    }

    public String getFirmwareInfo()
    {
        return firmwareInfo;
    }

    public byte[] getResourceId()
    {
        return resourceId;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    public String getModelInfo()
    {
        return modelInfo;
    }

    public String getDoorPositionDescription()
    {
        return doorPositionDescription;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public List<SystemInfo.ListEntry> getEntries()
    {
        return entries;
    }

    public String getStatus()
    {
        return status;
    }

    public long getTicketId()
    {
        return ticketId;
    }

    public String getMessage()
    {
        return message;
    }







    public SystemInfo setDescription( String description )
    {
        this.description = description;
        return this;
    }

    public SystemInfo setDoorId( String doorId )
    {
        this.doorId = doorId;
        return this;
    }

    public SystemInfo setLocationId( int locationId )
    {
        this.locationId = locationId;
        return this;
    }

    public SystemInfo setAdditionalInfo( String additionalInfo )
    {
        this.additionalInfo = additionalInfo;
        return this;
    }

    public SystemInfo setFirmwareInfo( String firmwareInfo )
    {
        this.firmwareInfo = firmwareInfo;
        return this;
    }

    public SystemInfo setResourceId( byte[] resourceId )
    {
        this.resourceId = resourceId;
        return this;
    }

    public SystemInfo setMacAddress( String macAddress )
    {
        this.macAddress = macAddress;
        return this;
    }

    public SystemInfo setManufacturer( String manufacturer )
    {
        this.manufacturer = manufacturer;
        return this;
    }

    public SystemInfo setModelInfo( String modelInfo )
    {
        this.modelInfo = modelInfo;
        return this;
    }

    public SystemInfo setDoorPositionDescription( String doorPositionDescription )
    {
        this.doorPositionDescription = doorPositionDescription;
        return this;
    }

    public SystemInfo setSerialNumber( String serialNumber )
    {
        this.serialNumber = serialNumber;
        return this;
    }











    /**
     * One change of the request (its type with the from and to values), with chainable setters.
     * Any field that is never set stays null, or 0 for ticketId.
     */
    public static class ListEntry
    {
        private String from;
        private String type;
        /**
         * Set separately from the enclosing SystemInfo's ticketId, so the two can differ.
         */
        private long ticketId;
        private String status;
        private String to;
        /**
         * Kept as the caller's array, like the outer resourceId.
         */
        private byte[] resourceId = null;






        public byte[] getResourceId()
        {
            return resourceId;
        }

        public String getFrom()
        {
            return from;
        }

        public long getTicketId()
        {
            return ticketId;
        }

        public String getStatus()
        {
            return status;
        }

        public String getTo()
        {
            return to;
        }

        public String getType()
        {
            return type;
        }








        /**
         * Each setter stores its value and returns this, so an entry can be built in one chained
         * expression.
         */
        public ListEntry setResourceId( byte[] resourceId )
        {
            this.resourceId = resourceId;
            return this;
        }

        public ListEntry setFrom( String from )
        {
            this.from = from;
            return this;
        }

        public ListEntry setTicketId( long ticketId )
        {
            this.ticketId = ticketId;
            return this;
        }

        public ListEntry setStatus( String status )
        {
            this.status = status;
            return this;
        }

        public ListEntry setTo( String to )
        {
            this.to = to;
            return this;
        }

        public ListEntry setType( String type )
        {
            this.type = type;
            return this;
        }
    }















}
