/*
 * Holds three fixed booleans, built through a builder whose only choices are all false, the
 * default, or all true via setAll.
 */
package ble.resource;

/**
 * Set of three flags, created with {@link ResourceFlagsBuilder}.
 */
public final class ResourceFlags {

    /**
     * Written only in the constructor, so a built instance never changes.
     */
    private boolean flagA;
    private boolean flagB;
    private boolean flagC;
    
    private ResourceFlags(boolean flagA, boolean flagB, boolean flagC) {
        this.flagA = flagA;
        this.flagB = flagB;
        this.flagC = flagC;
    }

    public boolean isFlagC() {
        return flagC;
    }

    public boolean isFlagB() {
        return flagB;
    }

    public boolean isFlagA() {
        return flagA;
    }

    /**
     * Builder used to instantiate instance of flags.
     */
    public final static class ResourceFlagsBuilder {
        
        private boolean flagA = false;
        private boolean flagB = false;
        private boolean flagC = false;
        
        public ResourceFlagsBuilder() {
        }
        
        /**
         * No setter exists for a single flag, so the three values are always equal; build after
         * setAll gives true from all three getters.
         */
        public ResourceFlagsBuilder setAll() {
            this.flagA = true;
            this.flagB = true;
            this.flagC = true;
            return this;
        }
        
        public ResourceFlags build() {
            return new ResourceFlags(this.flagA, this.flagB, this.flagC);
        }
    }
}
