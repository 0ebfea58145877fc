/*
 * Keeps one process-wide reader over the private "com.google.android.gms.signin" preferences file
 * and rebuilds the saved Google account from it. getInstance creates the instance on the first
 * call, under a static lock. getSavedGoogleSignInAccount reads the default account id, uses it to
 * form the key of that account's JSON record, and parses the record. Each preference read goes
 * through loadString, which holds a per-instance lock.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * Reads the Google account stored in the sign-in shared preferences.
 */
public class SignInStorage {
    private static final Lock instanceLock = new ReentrantLock();
    private static SignInStorage instance;
    private final Lock lock = new ReentrantLock();
    private final SharedPreferences prefs;

    SignInStorage(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. Only the preferences object is kept, not the context.
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static SignInStorage getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                // Later calls return this first instance, whatever context they pass.
                instance = new SignInStorage(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    public GoogleSignInAccount getSavedGoogleSignInAccount() {
        String accountId = loadString("defaultGoogleSignInAccount");
        // An absent or empty id, a missing record, or JSON that fails to parse each yield null
        // rather than an exception.
        if (!TextUtils.isEmpty(accountId)) {
            String accountJson = loadString(createKey("googleSignInAccount", accountId));
            if (accountJson != null) {
                try {
                    return GoogleSignInAccount.zab(accountJson);
                } catch (JSONException e) {
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    protected final String loadString(String key) {
        this.lock.lock();
        try {
            return this.prefs.getString(key, null);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Joins the two parts with a colon, e.g. ("googleSignInAccount", "42") gives
     * "googleSignInAccount:42".
     */
    private static final String createKey(String prefix, String value) {
        StringBuilder sb = new StringBuilder(prefix.length() + 1 + String.valueOf(value).length());
        sb.append(prefix);
        sb.append(":");
        sb.append(value);
        return sb.toString();
    }
}
