/*
 * Reads ACRA's on/off switch from shared preferences and chooses which preferences file ACRA uses:
 * a configured named file or the app's default preferences.
 */
package app.acra;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.acra.config.CoreConfiguration;

public class AcraPreferences {

    private final Context context;
    private final CoreConfiguration config;

    public AcraPreferences(Context context, CoreConfiguration config) {
        this.context = context;

        this.config = config;
    }

    /**
     * An explicit "acra.enable" value wins; without it, the result is the inverse of
     * "acra.disable", and with neither key the answer is true.
     */
    public static boolean isAcraEnabled(SharedPreferences p) {
        try {
            return p.getBoolean("acra.enable", !p.getBoolean("acra.disable", false));
        } catch (Exception e) {
            // unreadable preference values count as enabled
        }
        return true;
    }

    public SharedPreferences getAcraPreferences() {
        if (context == null) {
            throw new IllegalStateException("Cannot call ACRA.getACRASharedPreferences() before ACRA.init().");
        }

        // A non-empty configured name selects a private named file; otherwise the default
        // preferences are used.
        if (!"".equals(config.sharedPreferencesName())) {
            return context.getSharedPreferences(config.sharedPreferencesName(), Context.MODE_PRIVATE);
        }

        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
