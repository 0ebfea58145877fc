package diagnostics;

import app.diagnostics.UserPreferences;

/**
 * Settings the app reads by key; they are the ones the user saved in UserPreferences.
 */
public class AppConfig {

    private AppConfig() {
    }

    /** True when the user has saved settings to read. */
    public static boolean isLoaded() {
        return UserPreferences.hasPreferenceFile();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return UserPreferences.readBoolean(key, defaultValue);
    }
}
