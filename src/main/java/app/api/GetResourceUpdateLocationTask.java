/*
 * Fetches the locations that have pending resource updates for the admin account, replaces the
 * stored update location data with them, and reports a result code to a listener. The admin
 * account id is read once in the constructor and sent with the GET. runInBackground saves one
 * UpdateReqLocation per array element, and onResult forwards the code to the ResultListener and
 * logs it.
 */
package app.api;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.PreferenceStore;
import app.database.UpdateReqLocation;
import app.logic.BleException;

/**
 * AsyncGetResourceUpdateLocation
 *
 */

public class GetResourceUpdateLocationTask extends ApiTask {
    private ResultListener listener;
    private PreferenceStore store;
    private int adminRoleId;


    GetResourceUpdateLocationTask(ResultListener listener) {
        this.listener = listener;
        this.store = PreferenceStore.getInstance(AppUtil.getContext());
        this.adminRoleId = store.getAccountId("ROLE_ADMIN");
    }

    @Override
    protected String runInBackground(URL... params) {
        try {
            ServerConnection connection = new ServerConnection();
            JSONObject response = connection.send("GET", adminRoleId, null, params);

            if (response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_OK))) {
                // Tables are cleared before the body is parsed, so a body that is not a JSON array
                // leaves them empty while the task reports failure.
                store.clearResourceUpdateTables();
                JSONArray locationArray = new JSONArray(response.getString(String.valueOf(HttpsURLConnection.HTTP_OK)));
                for (int i = 0; i < locationArray.length(); i++) {
                    JSONObject obj = locationArray.getJSONObject(i);
                    UpdateReqLocation location = new UpdateReqLocation();
                    // Every field is read with a default: missing numbers become 0, missing
                    // coordinates NaN and missing text empty, so a missing field does not stop the
                    // loop.
                    location.setLocationId(obj.optInt("locationId"));
                    location.setName(obj.optString("locationName"));
                    location.setStreet(obj.optString("streetAddress"));
                    location.setCity(obj.optString("city"));
                    location.setCountry(obj.optString("country"));
                    location.setLatitude(obj.optDouble("latitude"));
                    location.setLongitude(obj.optDouble("longitude"));
                    location.setZipCode(obj.optString("zipCode"));
                    location.setPendingUpdates(obj.optInt("pendingUpdates"));
                    store.saveUpdateRequestLocation(location);
                }

                return "RESULT_GET_RESOURCE_UPDATE_LOCATION_SUCCESSFUL";
            } else if ((response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_FORBIDDEN)))) {
                return "RESULT_ACCESS_FORBIDDEN";
            } else if ((response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_UNAUTHORIZED)))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            AppUtil.logError("AsyncGetResourceUpdateLocation", "ERROR_GET_RESOURCE_UPDATE_LOCATION", e);
            try {
                throw new BleException(e);
            } catch (BleException e1) {
                AppUtil.logError("AsyncGetResourceUpdateLocation", e1.getMessage(), e1);
            }
        }
        // A null reply, a status other than 200, 403 or 401, or a JSON error all end here.
        return "RESULT_GET_RESOURCE_UPDATE_LOCATION_FAILED";
    }

    @Override
    protected void onResult(String result) {
        listener.deliver(result);
        AppUtil.logInfo("AsyncGetResourceUpdateLocation", String.valueOf(result));
    }

    interface ResultListener {
        void deliver(String result);
    }

}
