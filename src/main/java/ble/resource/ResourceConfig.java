/*
 * Pairs a payload with a flag holder, a value listener and a flag listener, all public final
 * fields that are non-null once any constructor returns. The shorter constructors chain into the
 * four-argument one, which swaps each null for a default: an empty array, a disabled ConfigFlag,
 * or one of two shared no-op listeners.
 */
package ble.resource;

public class ResourceConfig {

    /**
     * Immutable boolean wrapper; the no-argument form is disabled.
     */
    public static class ConfigFlag {
        public final boolean enabled;

        public ConfigFlag() {
            this(false);
        }

        public ConfigFlag(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Shared static no-op instances: every config built without its own listener refers to the
     * same object, and calling it has no effect.
     */
    private static ValueListener defaultValueListener = new ValueListener() {
        @Override
        public void onBytes(final byte[] value) {}
    };

    private static FlagListener defaultFlagListener = new FlagListener() {
        @Override
        public void onBytes(final byte[] flags) {}
    };

    public interface ValueListener {
        void onBytes(final byte[] value);
    }

    public interface FlagListener {
        void onBytes(final byte[] flags);
    }

    public final byte[]                             payload;
    public final ConfigFlag                         bytesListener;
    public final ValueListener                      valueListener;
    public final FlagListener                       flagListener;

    /**
     * Creates config with an empty payload.
     */
    public ResourceConfig() {
        this(new byte[0]);
    }

    /**
     * Creates config with the given payload, a disabled flag and no-op listeners.
     */
    public ResourceConfig(final byte[] payload) {
        this(payload, new ConfigFlag(), defaultValueListener, defaultFlagListener);
    }

    /**
     * Creates config; null arguments are replaced by defaults.
     */
    public ResourceConfig(final byte[] payload, final ConfigFlag bytesListener, final ValueListener valueListener, final FlagListener flagListener) {
        // The payload array is kept by reference, not copied; an empty array stands in for null.
        if (payload != null) {
            this.payload = payload;
        }
        else {
            this.payload = new byte[0];
        }

        if (bytesListener != null) {
            this.bytesListener = bytesListener;
        }
        else {
            this.bytesListener = new ConfigFlag();
        }

        if (valueListener != null) {
            this.valueListener = valueListener;
        }
        else {
            this.valueListener = defaultValueListener;
        }

        if (flagListener != null) {
            this.flagListener = flagListener;
        }
        else {
            this.flagListener = defaultFlagListener;
        }
    }
}
