/*
 * Stores lists of objects as JSON strings in one private SharedPreferences file and reads them
 * back with Gson. The preferences field is static and is set only by the private constructor. So
 * init or getInstance must run with a Context before any other static method, or those methods
 * dereference a null field.
 */
package login;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

import app.oblenex.ResourceWrapper;
import com.google.gson.reflect.TypeToken;

public class PreferenceStore {
    private static SharedPreferences preferences;
    private static PreferenceStore instance;

    private PreferenceStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("SHARED_PREF_NAME", Context.MODE_PRIVATE);
    }

    public static List<ResourceWrapper> getStoredAccounts(String key) {

        List<ResourceWrapper> returnList = null;
        // A key that was never written returns null, so the caller gets a null list rather than an
        // empty one.
        String ret = preferences.getString(key, null);
        if (ret != null) {
            Gson g = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type, which Gson needs to
            // build ResourceWrapper items rather than plain maps.
            Type type = new TypeToken<List<ResourceWrapper>>(){}.getType();
            returnList = g.fromJson(ret, type);
        }
        return returnList;
    }

    public static List<LoginDetails> getStoredLoginDetails(String key) {
        List<LoginDetails> returnList = null;
        String ret = preferences.getString(key, null);
        if (ret != null) {
            Gson g = new Gson();
            Type type = new TypeToken<List<LoginDetails>>(){}.getType();
            returnList = g.fromJson(ret, type);
        }
        return returnList;
    }

    public static PreferenceStore getInstance(Context context) {
        // Only the first call creates the instance, so the Context passed in later calls is
        // ignored.
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    public static void init(Context context) {
        getInstance(context);
    }
    /**
     * Serializes a list of any type. Reading it back needs the element type, and the readers here
     * handle only ResourceWrapper and LoginDetails lists.
     */
    public static <T> void putList(String key, List<T> list) {
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String value = gson.toJson(list);
        editor.putString(key, value);
        editor.apply();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
