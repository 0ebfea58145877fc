/*
 * Fetches a list of accounts with a GET request sent with account id 0, and appends one
 * three-string row per returned entry to a list the caller supplies. The response is read as a
 * JSON object keyed by status code text, and the body under "200" is parsed as an array. "403" and
 * "401" map to their own codes; any other outcome, including a null response, ends in the failed
 * code.
 */
package app.api;

import app.ble.util.AppUtil;
import app.logic.BleException;

import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AccountListTask extends ApiTask {

    /**
     * Owned by the caller and filled in place. Rows are only appended here, so a reused list keeps
     * its earlier rows.
     */
    private List<String[]> accounts;

    AccountListTask(List<String[]> accList) {

        accounts = accList;
    }

    @Override
    protected String runInBackground(URL... params) {

        try {

            ServerConnection connection = new ServerConnection();

            JSONObject responseBody = connection.send("GET", 0, null, params);

            if (responseBody != null && responseBody.has(String.valueOf(200))) {
                JSONArray responseArray = new JSONArray(responseBody.getString(String.valueOf(200)));

                if (responseArray.length() > 0) {
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject obj = responseArray.getJSONObject(i);
                        // Row order is name, https base URL, custom base URL. A missing key throws
                        // and ends the fetch, but the rows added before it stay in the list.
                        String[] ac = new String[]{obj.getString("name"), obj.getString("httpsBaseUrl"), obj.getString("customBaseUrl")};
                        accounts.add(ac);
                    }
                }

                return "RESULT_GET_NFC_URLS_SUCCESSFUL";

            } else if (responseBody != null && responseBody.has(String.valueOf(403))) {
                return "RESULT_ACCESS_FORBIDDEN";

            } else if (responseBody != null && responseBody.has(String.valueOf(401))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            AppUtil.logError("AsyncGetMyAccounts", "ERROR_GET_USER_ACCOUNTS", e);
            try {
                throw new BleException(e);
            } catch (BleException exc) {
                AppUtil.logError("AsyncGetMyAccounts", exc.getMessage(), exc);
            }
        }
        return "RESULT_GET_USER_ACCOUNTS_FAILED";
    }
}
