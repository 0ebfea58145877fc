/*
 * SettingsBuilder collects name and value pairs into a Properties object. build wraps it, together
 * with an enabled flag, in a Settings2 whose getters are protected.
 */
package app.oblenex;

import java.util.Properties;

public final class Settings2 {

    private Properties properties;
    private boolean enabled;

    private Settings2(Properties properties, boolean enabled) {
        this.properties = properties;
        this.enabled = enabled;
    }

    protected boolean isEnabled() {
        return this.enabled;
    }

    protected Properties getProperties() {
        return properties;
    }

    public static final class SettingsBuilder {
        private Properties properties = new Properties();
        private boolean enabled = false;


        public Settings2 build() {
            // Passes the builder's own Properties object, so setProperty calls made after build
            // also show in settings already built.
            return new Settings2(this.properties, this.enabled);
        }


        public SettingsBuilder setProperty(String name, String value) {
            this.properties.setProperty(name, value);
            return this;
        }
    }
}
