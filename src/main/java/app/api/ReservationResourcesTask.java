/*
 * Requests the reservable resources for one account with a GET request that has no body, and
 * passes the response array through as text.
 */
package app.api;

import app.ble.util.AppUtil;
import app.logic.BleException;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account id comes from the caller; success returns the JSON array text instead of a RESULT_
 * code.
 */
public class ReservationResourcesTask extends ApiTask {

    /**
     * Sent as the id argument of the request. Unlike most of the other tasks, this value is not
     * read from the PreferenceStore.
     */
    private final int accountId;

    ReservationResourcesTask(int accountId) {
        this.accountId = accountId;
    }

    @Override
    protected String runInBackground(URL... params) {

        try {
            ServerConnection connection = new ServerConnection();

            JSONObject responseBody = connection.send("GET", accountId, null, params);

            if (responseBody != null && responseBody.has(String.valueOf(200))) {
                // Re-serialising through JSONArray rejects a non-array body with JSONException,
                // which ends in the failed code. The "403" and "401" checks run only when "200" is
                // absent.
                return String.valueOf(new JSONArray(String.valueOf(responseBody.getString(String.valueOf(200)))));

            } else if (responseBody != null && responseBody.has(String.valueOf(403))) {
                return "RESULT_ACCESS_FORBIDDEN";

            } else if (responseBody != null && responseBody.has(String.valueOf(401))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            AppUtil.logError("AsyncGetListOfReservationResources", "ERROR_GET_RESERVATION_RESOURCES_LIST", e);
            try {
                throw new BleException(e);
            } catch (BleException exc) {
                AppUtil.logError("AsyncGetListOfReservationResources", exc.getMessage(), exc);
            }

        }

        return "RESULT_GET_RESERVATION_RESOURCES_FAILED";
    }

    @Override
    protected void onResult(String result) {
        // Only logs; callers read the result text back through getResult.
        AppUtil.logInfo("AsyncGetListOfReservationResources", String.valueOf(result));
    }
}
