/*
 * Carries the optional byte payloads of one maintenance exchange (time command, key update,
 * configurations, black list, pin codes, scan data, test token) with aborted and closed flags and
 * two step callbacks. A builder collects the values and hands them to the private constructor; the
 * bundle exposes only getters, so its fields stay as they were at build time. A null payload means
 * the item is absent: each has method is a null check, and the three is...Updated methods group
 * those checks by kind. Arrays and listeners are passed along by reference and are not copied at
 * any step.
 */
package ble.resource;

/**
 * Bundle of resource data, created with {@link ResourceBundleBuilder}.
 */
public final class ResourceBundle {

    /**
     * Receives the bytes of a step that succeeded; it has the same single method as
     * ByteArrayCallback but is a separate type, so one cannot be passed where the other is
     * declared.
     */
    public interface ByteArrayListener {
        
        void onBytes(byte[] bytes);
    }
    
    /**
     * Receives the bytes of a step that failed, as returned by getStepFailedListener.
     */
    public interface ByteArrayCallback {
        
        void onBytes(byte[] resource);
    }
    
    /**
     * Each byte array field stays null unless the matching builder setter supplied one; null is
     * what every has method tests.
     */
    private boolean  aborted;
    private byte[]   blackList;
    private byte[]   bleConfig;
    private byte[]   desfireConfig;
    private byte[]   setTimeCommand;
    private byte[]   scanData;
    private byte[]   pinCodes;
    private byte[]   resourceConfig;
    private byte[]   keyUpdate;
    private boolean  closed;
    /**
     * Either listener is null when the builder never set it, so callers must check before invoking
     * it.
     */
    private ByteArrayCallback   stepFailedListener;
    private ByteArrayListener   stepSucceededListener;
    private byte[]   testToken;
    
    /**
     * Parameters are positional and ordered differently from the field list. build() must pass its
     * arguments in exactly this order: setTimeCommand, keyUpdate, desfireConfig, bleConfig,
     * resourceConfig, testToken, blackList, and so on.
     */
    private ResourceBundle(boolean aborted, byte[] setTimeCommand, byte[] keyUpdate, byte[] desfireConfig, byte[] bleConfig, 
            byte[] resourceConfig, byte[] testToken, byte[] blackList, byte[] pinCodes, byte[] scanData, boolean closed, 
            ByteArrayCallback stepFailedListener, ByteArrayListener stepSucceededListener) {
        
        this.aborted               = aborted;
        this.setTimeCommand        = setTimeCommand;
        this.keyUpdate             = keyUpdate;
        this.desfireConfig         = desfireConfig;
        this.bleConfig             = bleConfig;
        this.resourceConfig        = resourceConfig;
        this.testToken             = testToken;
        this.blackList             = blackList;
        this.pinCodes              = pinCodes;
        this.scanData              = scanData;
        this.closed                = closed;
        this.stepFailedListener    = stepFailedListener;
        this.stepSucceededListener = stepSucceededListener;
    }

    /**
     * Returns the stored array itself, so writing into the result alters what this bundle and any
     * other holder of the array see.
     */
    public byte[] getBlackList() {
        return blackList;
    }

    public byte[] getBleConfig() {
        return bleConfig;
    }

    public byte[] getDesfireConfig() {
        return desfireConfig;
    }
    
    public byte[] getSetTimeCommand() {
        return setTimeCommand;
    }

    public byte[] getScanData() {
        return scanData;
    }

    public ByteArrayListener getStepSucceededListener() {
        return stepSucceededListener;
    }

    public ByteArrayCallback getStepFailedListener() {
        return stepFailedListener;
    }

    public byte[] getPinCodes() {
        return pinCodes;
    }

    public byte[] getResourceConfig() {
        return resourceConfig;
    }

    public byte[] getKeyUpdate() {
        return keyUpdate;
    }

    /**
     * An empty array still counts as present; only null means absent.
     */
    public boolean hasBlackList() {
        return blackList != null;
    }

    public boolean hasBleConfig() {
        return bleConfig != null;
    }

    public boolean hasDesfireConfig() {
        return desfireConfig != null;
    }

    public boolean hasSetTimeCommand() {
        return setTimeCommand != null;
    }

    public boolean hasScanData() {
        return scanData != null;
    }

    public boolean hasPinCodes() {
        return pinCodes != null;
    }

    public boolean hasResourceConfig() {
        return resourceConfig != null;
    }

    public boolean hasKeyUpdate() {
        return keyUpdate != null;
    }

    /**
     * The set-time command was part of the exchange.
     */
    public boolean isTimeUpdated() {
        // Same test as hasSetTimeCommand.
        return setTimeCommand != null;
    }

    /**
     * The key update, black list or pin codes were part of the exchange.
     */
    public boolean isKeyUpdated() {
        // Example: a bundle built with only setPinCodes reports true here while hasKeyUpdate stays
        // false.
        return keyUpdate != null || blackList != null || pinCodes != null;
    }

    /**
     * A DESFire, BLE or resource configuration was part of the exchange.
     */
    public boolean isConfigUpdated() {
        // True if any one of the three configurations is non-null, for example when only
        // setBleConfig was called.
        return desfireConfig != null || bleConfig != null || resourceConfig != null;
    }

    /**
     * False unless the builder's setAborted() was called.
     */
    public boolean isAborted() {
        return aborted;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Builder used to instantiate instance of bundle. What a maintenance exchange writes to the
     * resource (app.resource.BasicListener), one item per setter; closed = one TLV per block with
     * stepSucceededListener told of each written step (stepFailedListener of failed ones);
     * aborted = end the session.
     */
    public final static class ResourceBundleBuilder {
        
        /**
         * These defaults make an empty bundle: build() with no setters yields every has method
         * false and both flags false.
         */
        private boolean   aborted        = false;
        private byte[]    blackList      = null;
        private byte[]    bleConfig      = null;
        private byte[]    desfireConfig  = null;
        private byte[]    setTimeCommand = null;
        private byte[]    scanData       = null;
        private byte[]    pinCodes       = null;
        private byte[]    resourceConfig = null;
        private byte[]    keyUpdate          = null;
        private boolean   closed             = false;
        private ByteArrayCallback    stepFailedListener = null;
        private ByteArrayListener    stepSucceededListener = null;
        private byte[]    testToken = null;
        
        public ResourceBundleBuilder() {
        }
        
        /**
         * May be called more than once; each call makes a new bundle holding the builder's current
         * references, so setters called afterwards do not change bundles already built, but writes
         * into a shared array show in all of them.
         */
        public ResourceBundle build() {
            return new ResourceBundle(this.aborted, this.setTimeCommand, this.keyUpdate, this.desfireConfig, this.bleConfig, this.resourceConfig, 
                                  this.testToken, this.blackList, this.pinCodes, this.scanData, 
                                  this.closed, this.stepFailedListener, this.stepSucceededListener);
        }
        
        /**
         * One-way: no builder method clears aborted again.
         */
        public ResourceBundleBuilder setAborted() {
            this.aborted = true;
            return this;
        }
        
        /**
         * Passing null removes an item set earlier; the same holds for every array setter in this
         * builder.
         */
        public ResourceBundleBuilder setBlackList(byte[] blackList) {
            this.blackList = blackList;
            return this;
        }
        
        public ResourceBundleBuilder setTestToken(byte[] testToken) {
            this.testToken = testToken;
            return this;
        }
        
        public ResourceBundleBuilder setDesfireConfig(byte[] desfireConfig) {
            this.desfireConfig = desfireConfig;
            return this;
        }
        
        public ResourceBundleBuilder setKeyUpdate(byte[] keyUpdate) {
            this.keyUpdate = keyUpdate;
            return this;
        }
        
        /**
         * The listener is only stored; the bundle itself never calls either listener.
         */
        public ResourceBundleBuilder setStepSucceededListener(ByteArrayListener stepSucceededListener) {
            this.stepSucceededListener = stepSucceededListener;
            return this;
        }
        
        public ResourceBundleBuilder setStepFailedListener(ByteArrayCallback stepFailedListener) {
            this.stepFailedListener = stepFailedListener;
            return this;
        }
        
        public ResourceBundleBuilder setPinCodes(byte[] pinCodes) {
            this.pinCodes = pinCodes;
            return this;
        }
        
        public ResourceBundleBuilder setResourceConfig(byte[] resourceConfig) {
            this.resourceConfig = resourceConfig;
            return this;
        }
        
        /**
         * Unlike setAborted, this takes an explicit value and can turn the flag back off.
         */
        public ResourceBundleBuilder setClosed(boolean closed) {
            this.closed = closed;
            return this;
        }
        
        public ResourceBundleBuilder setSetTimeCommand(byte[] setTimeCommand) {
            this.setTimeCommand = setTimeCommand;
            return this;
        }
        
        public ResourceBundleBuilder setBleConfig(byte[] bleConfig) {
            this.bleConfig = bleConfig;
            return this;
        }
    }
}
