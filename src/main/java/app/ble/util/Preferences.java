package app.ble.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept as strings and booleans in SharedPreferences.
 */
public class Preferences {

    private static Preferences instance = null;

    private final SharedPreferences prefs;

    private Preferences(Context context) {
        prefs = context.getSharedPreferences("app.ble.util.Preferences", Context.MODE_PRIVATE);
    }

    /**
     * Uses AppUtil's context, which must be set first.
     */
    public static Preferences getInstance() {
        return getInstance(AppUtil.getContext());
    }

    public static synchronized Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Preferences(context.getApplicationContext());
        }
        return instance;
    }

    /** Null when the key is unset. */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public String get(String key) {
        return getString(key);
    }

    /** A null value removes the key. */
    public void putString(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public void set(String key, String value) {
        putString(key, value);
    }

    /** False when the key is unset. */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = prefs.getAll().get(key);
        // configuration properties (OblenexApi.setConfiguration) are stored as text
        return value instanceof String ? Boolean.parseBoolean((String) value) : prefs.getBoolean(key, defaultValue);
    }

    public boolean readBoolean(String key) {
        return getBoolean(key);
    }

    public boolean isEnabled(String key) {
        return getBoolean(key);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public void writeBoolean(String key, boolean value) {
        putBoolean(key, value);
    }
}
