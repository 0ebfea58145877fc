/*
 * Posts the signed-in user's email together with the old and new passwords, and maps the
 * status-keyed reply to a result string. On success the stored credentials are saved again with
 * the email and a null second value. For a 400 reply, two known exception message prefixes map to
 * specific results, and any other message falls to the generic failure. Replies with 403 or 401
 * map to access and token results. onResult forwards the result to the listener and then logs it.
 */
package app.api;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.PreferenceStore;

/**
 * Sends a change password request for the signed-in user to the server.
 */
public class ChangePasswordTask extends ApiTask
{
    interface PasswordListener
    {
        void onResult(String result);
    }

    private PasswordListener
            listener;
    private String
            email;
    private String
            oldPassword;
    private String
            newPassword;

    /**
     * The email is read from PreferenceStore at construction, not when the request runs.
     */
    ChangePasswordTask(PasswordListener listener, String oldPassword, String newPassword)
    {
        PreferenceStore
                session = PreferenceStore.getInstance(AppUtil.getContext());
        this.listener = listener;
        this.email = session.getUserEmail();
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    private JSONObject buildRequestJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("email", email);
            json.put("oldPassword", oldPassword);
            json.put("newPassword", newPassword);
        }
        catch (JSONException e)
        {
            AppUtil.logError("AsyncChangePassword", e.getMessage(), e);
        }
        return json;
    }

    @Override
    protected String runInBackground(URL... urls)
    {
        try
        {
            JSONObject jsonResponse;
            ServerConnection connection = new ServerConnection();

            // Sent with account id 0 rather than a role lookup like the other tasks.
            jsonResponse = connection.send("POST", 0,
                    buildRequestJson(), urls);

            if (jsonResponse != null && jsonResponse.has
                    (String.valueOf(200)))
            {
                // Re-saves the current email with null as the second argument, replacing the
                // stored value that goes with it.
                PreferenceStore.getInstance(AppUtil.getContext()).saveUserCredentials(PreferenceStore.getInstance(AppUtil.getContext()).getUserEmail(), null);
                return "RESULT_CHANGE_PASSWORD_SUCCESSFUL";
            }
            else if (jsonResponse != null && jsonResponse.has(String.valueOf
                    (400)))
            {
                // The 400 value is JSON text and must contain "exception". Without it, getString
                // throws and the generic failure is returned.
                JSONObject errorJSON = new JSONObject(jsonResponse.getString(String.valueOf(
                        400)));
                String exception = errorJSON.getString("exception");
                // A prefix match, so extra detail after the sentence still selects this result.
                if (exception.startsWith("Given password is not strong enough."))
                {
                    return "RESULT_CHANGE_PASSWORD_MUST_CONTAIN_8_TO_16_CHARS_AND_1_UPER_CHAR_1_LOWER_CHAR";
                }
                else if (exception.startsWith("Old password does not match."))
                {
                    return "RESULT_CHANGE_PASSWORD_OLD_PASSWORD_DOES_NOT_MATCH";
                }
            }
            else if (jsonResponse != null && jsonResponse.has(String.valueOf(403)))
            {
                return "RESULT_ACCESS_FORBIDDEN";
            }
            else if (jsonResponse != null && jsonResponse.has(String.valueOf(401)))
            {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        }
        catch (JSONException e)
        {
            AppUtil.logError("AsyncChangePassword", "ERROR_CHANGE_PASSWORD", e);
        }
        // Reached on a null reply, an unknown status, an unmatched 400 message or a JSON error.
        return "RESULT_CHANGE_PASSWORD_FAILED";
    }

    @Override
    protected void onResult(String result)
    {
        listener.onResult(result);
        AppUtil.logInfo("AsyncChangePassword", result);
    }
}
