package ble.resource;

/**
 * Bundle of resource data, created with {@link ResourceBundleBuilder}.
 */
public final class ResourceBundle {

    /**
     * Same shape as ByteArrayCallback; the bundle keeps one of each so the two listeners stay
     * distinct types.
     */
    public interface ByteArrayListener {
        
        void onBytes(byte[] bytes);
    }
    
    public interface ByteArrayCallback {
        
        void onBytes(byte[] resource);
    }
    
    /**
     * Set only through ResourceBundleBuilder; no setters exist, but arrays are kept by reference,
     * so later changes by the caller show through the getters.
     */
    private boolean  aborted;
    private byte[]   resourceId;
    private byte[]   resultCode;
    private byte[]   firmwareInfo;
    private byte[]   serialNumber;
    private byte[]   scanData;
    private byte[]   deviceInfo;
    private byte[]   buildHash;
    private byte[]   protocolVersion;
    private boolean  closed;
    private ByteArrayCallback   resourceListener;
    private ByteArrayListener   valueListener;
    /**
     * Has no getter.
     */
    private byte[]   errorNotification;
    
    /**
     * Parameters are positional and ordered differently from the field list. build() must pass its
     * arguments in exactly this order: serialNumber, protocolVersion, firmwareInfo, resultCode,
     * buildHash, errorNotification, resourceId, and so on.
     */
    private ResourceBundle(boolean aborted, byte[] serialNumber, byte[] protocolVersion, byte[] firmwareInfo, byte[] resultCode, 
            byte[] buildHash, byte[] errorNotification, byte[] resourceId, byte[] deviceInfo, byte[] scanData, boolean closed, 
            ByteArrayCallback resourceListener, ByteArrayListener valueListener) {
        
        this.aborted               = aborted;
        this.serialNumber          = serialNumber;
        this.protocolVersion       = protocolVersion;
        this.firmwareInfo          = firmwareInfo;
        this.resultCode            = resultCode;
        this.buildHash             = buildHash;
        this.errorNotification     = errorNotification;
        this.resourceId            = resourceId;
        this.deviceInfo            = deviceInfo;
        this.scanData              = scanData;
        this.closed                = closed;
        this.resourceListener      = resourceListener;
        this.valueListener         = valueListener;
    }

    public byte[] getResourceId() {
        return resourceId;
    }

    public byte[] getResultCode() {
        return resultCode;
    }

    public byte[] getFirmwareInfo() {
        return firmwareInfo;
    }
    
    public byte[] getSerialNumber() {
        return serialNumber;
    }

    public byte[] getScanData() {
        return scanData;
    }

    public ByteArrayListener getValueListener() {
        return valueListener;
    }

    public ByteArrayCallback getResourceListener() {
        return resourceListener;
    }

    public byte[] getDeviceInfo() {
        return deviceInfo;
    }

    public byte[] getBuildHash() {
        return buildHash;
    }

    public byte[] getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * The has* checks test only for null, so an empty array still counts as present.
     */
    public boolean hasResourceId() {
        return resourceId != null;
    }

    public boolean hasResultCode() {
        return resultCode != null;
    }

    public boolean hasFirmwareInfo() {
        return firmwareInfo != null;
    }

    public boolean hasSerialNumber() {
        return serialNumber != null;
    }

    public boolean hasScanData() {
        return scanData != null;
    }

    public boolean hasDeviceInfo() {
        return deviceInfo != null;
    }

    public boolean hasBuildHash() {
        return buildHash != null;
    }

    public boolean hasProtocolVersion() {
        return protocolVersion != null;
    }

    /**
     * The set-time command (serialNumber) was part of the exchange.
     */
    public boolean isTimeUpdated() {
        return serialNumber != null;
    }

    /**
     * The key update (protocolVersion), black list (resourceId) or pin codes (deviceInfo) were part
     * of the exchange.
     */
    public boolean isKeyUpdated() {
        return protocolVersion != null || resourceId != null || deviceInfo != null;
    }

    /**
     * A DESFire (firmwareInfo), BLE (resultCode) or resource (buildHash) configuration was part of
     * the exchange.
     */
    public boolean isConfigUpdated() {
        return firmwareInfo != null || resultCode != null || buildHash != null;
    }

    /**
     * False unless the builder's setAborted() was called.
     */
    public boolean isAborted() {
        return aborted;
    }

    /**
     * Comes from the builder's setClosed; defaults to false.
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Builder used to instantiate instance of bundle. What a maintenance exchange writes to the
     * resource (app.resource.BasicListener): serialNumber = set-time command, protocolVersion = key
     * update, firmwareInfo = DESFire config, buildHash = resource config, resultCode = BLE config,
     * resourceId = black list, deviceInfo = pin codes, errorNotification = test token; closed = one
     * TLV per block with valueListener told of each written step (resourceListener of failed ones);
     * aborted = end the session.
     */
    public final static class ResourceBundleBuilder {
        
        /**
         * Everything starts unset: arrays and listeners null, flags false. A bundle built with no
         * setters therefore returns null from every getter and false from every has* and is*
         * method.
         */
        private boolean   aborted        = false;
        private byte[]    resourceId     = null;
        private byte[]    resultCode     = null;
        private byte[]    firmwareInfo   = null;
        private byte[]    serialNumber   = null;
        private byte[]    scanData       = null;
        private byte[]    deviceInfo     = null;
        private byte[]    buildHash      = null;
        private byte[]    protocolVersion    = null;
        private boolean   closed             = false;
        private ByteArrayCallback    resourceListener = null;
        private ByteArrayListener    valueListener    = null;
        private byte[]    errorNotification = null;
        
        public ResourceBundleBuilder() {
        }
        
        public ResourceBundle build() {
            // Arguments are matched by position to the private constructor, not by name.
            // Reordering either list changes which getter returns which array.
            return new ResourceBundle(this.aborted, this.serialNumber, this.protocolVersion, this.firmwareInfo, this.resultCode, this.buildHash, 
                                  this.errorNotification, this.resourceId, this.deviceInfo, this.scanData, 
                                  this.closed, this.resourceListener, this.valueListener);
        }
        
        /**
         * One-way: no builder method clears aborted again.
         */
        public ResourceBundleBuilder setAborted() {
            this.aborted = true;
            return this;
        }
        
        /**
         * Builder setters store the reference they are given without copying it; passing null just
         * leaves the field unset.
         */
        public ResourceBundleBuilder setResourceId(byte[] resourceId) {
            this.resourceId = resourceId;
            return this;
        }
        
        public ResourceBundleBuilder setErrorNotification(byte[] errorNotification) {
            this.errorNotification = errorNotification;
            return this;
        }
        
        public ResourceBundleBuilder setFirmwareInfo(byte[] firmwareInfo) {
            this.firmwareInfo = firmwareInfo;
            return this;
        }
        
        public ResourceBundleBuilder setProtocolVersion(byte[] protocolVersion) {
            this.protocolVersion = protocolVersion;
            return this;
        }
        
        public ResourceBundleBuilder setValueListener(ByteArrayListener valueListener) {
            this.valueListener = valueListener;
            return this;
        }
        
        public ResourceBundleBuilder setResourceListener(ByteArrayCallback resourceListener) {
            this.resourceListener = resourceListener;
            return this;
        }
        
        public ResourceBundleBuilder setDeviceInfo(byte[] deviceInfo) {
            this.deviceInfo = deviceInfo;
            return this;
        }
        
        public ResourceBundleBuilder setBuildHash(byte[] buildHash) {
            this.buildHash = buildHash;
            return this;
        }
        
        /**
         * Unlike setAborted, this takes an explicit value and can turn the flag back off.
         */
        public ResourceBundleBuilder setClosed(boolean closed) {
            this.closed = closed;
            return this;
        }
        
        public ResourceBundleBuilder setSerialNumber(byte[] serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }
        
        public ResourceBundleBuilder setResultCode(byte[] resultCode) {
            this.resultCode = resultCode;
            return this;
        }
    }
}
