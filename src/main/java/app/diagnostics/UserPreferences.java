package app.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;

import app.ble.util.AppUtil;

/**
 * The user's own settings, in one private preferences file of the app's context.
 */
public class UserPreferences {
    private static final String FILE_NAME = "UserPreferences";

    private UserPreferences() {
    }

    private static SharedPreferences preferences() {
        return AppUtil.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** True once a setting has been saved, and until the settings are cleared. */
    public static boolean hasPreferenceFile() {
        return !preferences().getAll().isEmpty();
    }

    public static boolean readBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void writeBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static void clearPreferences() {
        preferences().edit().clear().apply();
    }
}
