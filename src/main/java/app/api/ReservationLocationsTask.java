/*
 * Requests the locations open for reservation under the user role. On success it returns the
 * response array as JSON text, and a RESULT_ code otherwise. A location id of 0 sends the request
 * without a body; any other id sends {"locationId": id}.
 */
package app.api;

import app.ble.util.AppUtil;
import app.database.PreferenceStore;
import app.logic.BleException;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationLocationsTask extends ApiTask {

    private int locationId;
    /**
     * Read once at construction from the stored ROLE_USER account id.
     */
    private final int roleId;

    ReservationLocationsTask(int locationId) {
        this.locationId = locationId;
        roleId = PreferenceStore.getInstance(AppUtil.getContext()).getAccountId("ROLE_USER");
    }

    private JSONObject buildBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("locationId", locationId);
        } catch (JSONException e) {
            // On failure the error is logged and the object is returned with whatever was put
            // before the failure.
            AppUtil.logError("AsyncGetListOfReservationLocations", e.getMessage(), e);
        }
        return jsonObject;
    }

    @Override
    protected String runInBackground(URL... params) {

        try {
            ServerConnection connection = new ServerConnection();
            JSONObject responseBody;

            if (locationId == 0) {
                responseBody = connection.send("GET", roleId, null, params);
            } else {
                responseBody = connection.send("GET", roleId, buildBody(), params);
            }

            if (responseBody != null && responseBody.has(String.valueOf(200))) {
                // Parsing and then re-serialising checks that the body is a JSON array. A
                // non-array body throws and gives the failed code. Callers must tell array text
                // apart from RESULT_ codes.
                return String.valueOf(new JSONArray(String.valueOf(responseBody.getString(String.valueOf(200)))));

            } else if (responseBody != null && responseBody.has(String.valueOf(403))) {
                return "RESULT_ACCESS_FORBIDDEN";

            } else if (responseBody != null && responseBody.has(String.valueOf(401))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            AppUtil.logError("AsyncGetListOfReservationLocations", "ERROR_GET_LOCATION_LIST_FOR_RESERVATION", e);
            try {
                throw new BleException(e);
            } catch (BleException exc) {
                AppUtil.logError("AsyncGetListOfReservationLocations", exc.getMessage(), exc);
            }

        }

        return "RESULT_GET_LOCATION_LIST_FOR_RESERVATION_FAILED";
    }

    @Override
    protected void onResult(String result) {
        // Logs the full result, which on success is the whole array text.
        AppUtil.logInfo("AsyncGetListOfReservationLocations", String.valueOf(result));
    }
}
