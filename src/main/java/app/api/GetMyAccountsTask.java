/*
 * Fetches the user's accounts from the server in the background, saves each one to the preference
 * store, and hands a result code string to a listener. runInBackground sends a GET and maps the
 * reply's status to a result code, saving accounts as it parses them. onResult then forwards that
 * code to the ResultListener and logs it. The reply is a JSON object keyed by the HTTP status code
 * as text, whose value holds the body text.
 */
package app.api;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.AccountInfo;
import app.database.PreferenceStore;
import app.logic.BleException;

/**
 * AsyncGetMyAccounts
 *
 */

class GetMyAccountsTask extends ApiTask {
    private ResultListener listener;
    private PreferenceStore store;

    GetMyAccountsTask(ResultListener listener) {
        this.listener = listener;
        this.store = PreferenceStore.getInstance(AppUtil.getContext());
    }

    @Override
    protected String runInBackground(URL... params) {
        try {
            ServerConnection sc = new ServerConnection();
            JSONObject accountResponse;
            // Passes 0 as the numeric argument, unlike the resource tasks, which pass a stored
            // account id; a null reply falls through every branch to the failure code.
            accountResponse = sc.send("GET", 0, null, params);
            if (accountResponse != null && accountResponse.has(String.valueOf(HttpsURLConnection.HTTP_OK))) {
                // The body under "200" must be JSON array text; anything else throws and ends as
                // the failure code.
                JSONArray resArray = new JSONArray(accountResponse.getString(String.valueOf(HttpsURLConnection.HTTP_OK)));

                if (resArray.length() > 0) {
                    for (int i = 0; i < resArray.length(); i++) {
                        JSONObject resObj = resArray.getJSONObject(i);
                        AccountInfo accountInfo = new AccountInfo();
                        // id, role and both support fields are optional (a missing id becomes 0,
                        // missing text becomes empty). A missing name, country, city, street
                        // address or zip code throws and stops the loop, so accounts after it are
                        // not saved.
                        accountInfo.setAccountId(resObj.optInt("id"));
                        accountInfo.setAccountName(resObj.getString("accountName"));
                        accountInfo.setCountry(resObj.getString("country"));
                        accountInfo.setCity(resObj.getString("city"));
                        accountInfo.setStreetAddress(resObj.getString("streetAddress"));
                        accountInfo.setZipcode(resObj.getString("zipCode"));
                        accountInfo.setRole(resObj.optString("role"));
                        accountInfo.setSupportEmail(resObj.optString("supportEmail"));
                        accountInfo.setSupportNumber(resObj.optString("supportNumber"));
                        store.saveUserAccount(accountInfo);
                    }

                }
                // Also reached for an empty array, so success does not mean any account was saved.
                return "RESULT_GET_USER_ACCOUNTS_SUCCESSFUL";
            } else if ((accountResponse != null && accountResponse.has(String.valueOf(HttpsURLConnection.HTTP_FORBIDDEN)))) {
                return "RESULT_ACCESS_FORBIDDEN";
            } else if ((accountResponse != null && accountResponse.has(String.valueOf(HttpsURLConnection.HTTP_UNAUTHORIZED)))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            // The JSON error is logged, then wrapped in a BleException that is caught and logged
            // at once; nothing propagates, so control reaches the failure code below.
            AppUtil.logError("AsyncGetMyAccounts", "ERROR_GET_USER_ACCOUNTS", e);
            try {
                throw new BleException(e);
            } catch (BleException e1) {
                AppUtil.logError("AsyncGetMyAccounts", e1.getMessage(), e1);
            }
        }
        return "RESULT_GET_USER_ACCOUNTS_FAILED";
    }

    @Override
    protected void onResult(String result) {
        listener.deliver(result);
        AppUtil.logInfo("AsyncGetMyAccounts",result);
    }

    interface ResultListener {
        void deliver(String result);
    }
}
