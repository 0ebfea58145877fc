/*
 * Fetches the user's profile with a GET request sent with account id 0 and saves it to the
 * PreferenceStore as one UserProfile. The 200 body is parsed as a JSON object. "403" and "401"
 * give their own codes, and any other outcome gives the failed code. onResult passes the code to
 * the callback and then logs it.
 */
package app.api;

import app.ble.util.AppUtil;
import app.database.PreferenceStore;
import app.database.UserProfile;
import app.logic.BleException;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class PersonalInfoTask extends ApiTask
{
    /**
     * Must be non-null, because onResult calls it directly.
     */
    private PersonalInfoCallback listener;
    private PreferenceStore repository;

    interface PersonalInfoCallback {
        void onComplete(String result);
    }

    PersonalInfoTask(PersonalInfoCallback listener)
    {
        this.listener = listener;
        repository = PreferenceStore.getInstance(AppUtil.getContext());
    }

    @Override
    protected String runInBackground(URL... params) {

        try
        {
            ServerConnection connection = new ServerConnection();

            JSONObject responseBody = connection.send("GET", 0, null, params);

            if (responseBody != null && responseBody.has(String.valueOf(200))) {
                JSONObject personalInfoObject = new JSONObject(responseBody.getString(String.valueOf(200)));

                // Every field except the two support fields uses getString. A missing key
                // therefore throws before savePersonalData runs, and nothing is saved.
                UserProfile user = new UserProfile();
                user.setUserId(personalInfoObject.getString("userId"));
                user.setFirstName(personalInfoObject.getString("firstName"));
                user.setLastName(personalInfoObject.getString("lastName"));
                user.setEmail(personalInfoObject.getString("email"));
                user.setStreetAddress(personalInfoObject.getString("streetAddress"));
                user.setCity(personalInfoObject.getString("city"));
                user.setZipcode(personalInfoObject.getString("zipCode"));
                user.setCountry(personalInfoObject.getString("country"));
                user.setPhoneNumber(personalInfoObject.getString("phoneNumber"));
                user.setRole(personalInfoObject.getString("role"));
                user.setRoleName(personalInfoObject.getString("roleName"));
                // The account id is kept as text here, unlike the int account ids the other tasks
                // read from the store.
                user.setAccountId(personalInfoObject.getString("accountId"));
                user.setAccountName(personalInfoObject.getString("accountName"));
                // optString gives an empty string for missing support details instead of failing
                // the fetch.
                user.setSupportEmail(personalInfoObject.optString("supportEmail"));
                user.setSupportNumber(personalInfoObject.optString("supportNumber"));

                repository.savePersonalData(user);

                return "RESULT_GET_PERSONAL_INFO_SUCCESSFUL";

            } else if (responseBody != null && responseBody.has(String.valueOf(403))) {
                return "RESULT_ACCESS_FORBIDDEN";

            } else if (responseBody != null && responseBody.has(String.valueOf(401))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        }
        catch (JSONException e)
        {
            // The error is logged, wrapped in BleException, caught at once and logged again, and
            // the method then returns the failed code.
            AppUtil.logError("AsyncGetPersonalInfo", "ERROR_PERSONAL_INFO",e);
            try {
                throw new BleException(e);
            }
            catch (BleException exc)
            {
                AppUtil.logError("AsyncGetPersonalInfo", exc.getMessage(), exc);
            }
        }
        return "RESULT_GET_PERSONAL_INFO_FAILED";
    }


    @Override
    protected void onResult(String result) {
        // Runs on the handler thread after runInBackground. The callback sees the code before it
        // is logged.
        listener.onComplete(result);
        AppUtil.logInfo("AsyncGetPersonalInfo",result);
    }
}
