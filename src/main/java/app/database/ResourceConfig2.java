/*
 * Describes the configuration tied to one resource request: a request id, resource id, name,
 * description and enabled flag, plus set-time, desfire and BLE sections and a list of ConfigEntry
 * slots, each paired with an int status. Callers fill it through chainable setters. The setters
 * for setTime, desfireConfig, bleConfig and testToken take Base64 text and store the bytes decoded
 * by AppUtil.base64ToBytes, while resourceId is taken as raw bytes. toString shows byte fields
 * through AppUtil.bytesToHex, so this data goes in as Base64 and comes out as hex.
 */
package app.database;

import app.ble.util.AppUtil;
import java.util.List;

public class ResourceConfig2
{
    private String name;
    private long requestId;
    private boolean enabled;
    /**
     * Set as raw bytes, unlike the Base64-decoded byte fields below, and kept as the caller's
     * array.
     */
    private byte[] resourceId = null;
    private byte[] testToken = null;

    private String description;

    private int setTimeStatus;
    private byte[] setTime = null;

    private int desfireStatus;
    private byte[] desfireConfig = null;

    private int bleStatus;                  // TODO: What rules apply to these?
    private byte[] bleConfig = null;

    private int resourceConfigStatus;       // TODO: What rules apply to these?
    /**
     * Null until setResourceConfig is called. The caller's list reference is stored as it is, so
     * later changes to that list show through getResourceConfig.
     */
    private List<ResourceConfig2.ConfigEntry> resourceConfig;



    @Override
    public String toString()
    {
        // Name, description and enabled are left out of this dump. The entry list is appended
        // through the list's own toString, and since ConfigEntry does not override toString, each
        // entry shows as an object identity. The last line has no trailing newline.
        return new StringBuffer()
            .append("ResourceConfig:\n")
            .append("  RequestId:      ").append( getRequestId() ).append( "\n" )
            .append("  ResourceId:     ").append( AppUtil.bytesToHex( getResourceId() ) ).append( "\n" )
            .append("  SetTime:        ").append( AppUtil.bytesToHex( getSetTime() ) ).append( "\n" )
            .append("   - status:      ").append( getSetTimeStatus() ).append( "\n" )
            .append("  DesfireConfig:  ").append( AppUtil.bytesToHex( getDesfireConfig() ) ).append( "\n" )
            .append("   - status:      ").append( getDesfireStatus() ).append( "\n" )
            .append("  ResourceConfig: ").append( getResourceConfig() ).append( "\n" )
            .append("   - status:      ").append( getResourceConfigStatus() ).append( "\n" )
            .append("  BleConfig:      ").append( AppUtil.bytesToHex( getBleConfig() ) ).append( "\n" )
            .append("   - status:      ").append( getBleStatus() ).append( "\n" )
            .append("  TestToken:      ").append( AppUtil.bytesToHex( getTestToken() ) )
            .toString();
    }

    public ResourceConfig2 setName( String name )
    {
        this.name = name;
        return this;
    }


    /**
     * Stays 0 until set, like the int status fields.
     */
    public ResourceConfig2 setRequestId( long requestId )
    {
        this.requestId = requestId;
        return this;
    }

    public byte[] getBleConfig() {
        return bleConfig;
    }

    public int getBleStatus() {
        return bleStatus;
    }

    public byte[] getDesfireConfig() {
        return desfireConfig;
    }

    public int getDesfireStatus() {
        return desfireStatus;
    }

    public List<ConfigEntry> getResourceConfig() {
        return resourceConfig;
    }

    public int getResourceConfigStatus() {
        return resourceConfigStatus;
    }

    public byte[] getResourceId() {
        return resourceId;
    }

    public String getDescription()
    {
        return description;
    }

    public byte[] getSetTime() {
        return setTime;
    }

    public int getSetTimeStatus() {
        return setTimeStatus;
    }

    public byte[] getTestToken() {
        return testToken;
    }

    public String getName() {
        return name;
    }

    public long getRequestId()
    {
        return requestId;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Takes Base64 text and keeps the decoded bytes. What happens on null or malformed text is
     * left to AppUtil.base64ToBytes.
     */
    public ResourceConfig2 setBleConfig( String bleConfig ) {
        this.bleConfig = AppUtil.base64ToBytes( bleConfig );
        return this;
    }

    public ResourceConfig2 setBleStatus( int bleStatus ) {
        this.bleStatus = bleStatus;
        return this;
    }

    public ResourceConfig2 setDesfireConfig( String desfireConfig ) {
        this.desfireConfig = AppUtil.base64ToBytes( desfireConfig );
        return this;
    }

    public ResourceConfig2 setDesfireStatus( int desfireStatus ) {
        this.desfireStatus = desfireStatus;
        return this;
    }

    public ResourceConfig2 setResourceConfig( List<ResourceConfig2.ConfigEntry> resourceConfig) {
        this.resourceConfig = resourceConfig;
        return this;
    }

    public ResourceConfig2 setResourceConfigStatus( int resourceConfigStatus ) {
        this.resourceConfigStatus = resourceConfigStatus;
        return this;
    }

    /**
     * Stored as given without decoding, so callers must pass the bytes themselves.
     */
    public ResourceConfig2 setResourceId( byte[] resourceId ) {
        this.resourceId = resourceId;
        return this;
    }

    public ResourceConfig2 setDescription( String description )
    {
        this.description = description;
        return this;
    }

    /**
     * Decodes the Base64 argument the same way setBleConfig does.
     */
    public ResourceConfig2 setSetTime( String setTime ) {
        this.setTime = AppUtil.base64ToBytes( setTime );
        return this;
    }

    public ResourceConfig2 setSetTimeStatus( int setTimeStatus ) {
        this.setTimeStatus = setTimeStatus;
        return this;
    }

    public ResourceConfig2 setTestToken( String testToken ) {
        this.testToken = AppUtil.base64ToBytes( testToken );
        return this;
    }


    public ResourceConfig2 setEnabled( boolean enabled )
    {
        this.enabled = enabled;
        return this;
    }






    /**
     * One slot of the resource config, holding an index, payload bytes, a key, a label, a note,
     * and a validity range kept as two longs. Its setters return void, so unlike the outer class
     * they cannot be chained.
     */
    public static class ConfigEntry
    {
        private int slotIndex;
        private byte[] payload = null;
        private byte[] key = null;
        private String label = null;
        private String note = null;
        private long validFrom;
        private long validUntil;






        public String getLabel()
        {
            return label;
        }

        public String getNote()
        {
            return note;
        }

        public int getSlotIndex()
        {
            return slotIndex;
        }

        public byte[] getKey()
        {
            return key;
        }

        public long getValidUntil() {
            return validUntil;
        }

        public byte[] getPayload() {
            return payload;
        }

        public long getValidFrom() {
            return validFrom;
        }






        public void setLabel( String label )
        {
            this.label = label;
        }

        public void setNote( String note )
        {
            this.note = note;
        }

        public void setSlotIndex( int slotIndex )
        {
            this.slotIndex = slotIndex;
        }

        /**
         * The key arrives as Base64 text and is decoded, while setPayload takes raw bytes, so the
         * two byte fields are filled differently.
         */
        public void setKey( String key )
        {
            this.key = AppUtil.base64ToBytes( key );
        }

        /**
         * No check ties validUntil to validFrom, so a range that ends before it starts is stored
         * as given.
         */
        public void setValidUntil( long validUntil )
        {
            this.validUntil = validUntil;
        }

        public void setPayload( byte[] payload )
        {
            this.payload = payload;
        }
        public void setValidFrom( long validFrom )
        {
            this.validFrom = validFrom;
        }
    }





}
