/*
 * Sends a reservation status update for one stored resource as a PUT request and reports the
 * outcome to a callback. The constructor reads the account id to send from the stored reservation
 * for the given resource id.
 */
package app.api;

import app.ble.util.AppUtil;
import app.database.DbResource;
import app.database.PreferenceStore;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateReservationStatusTask extends ApiTask {

    interface StatusCallback {
        void onComplete(String result);
    }

    private StatusCallback listener;
    private String resourceId;
    private String status;
    private String scanRecord;
    private int roleId;
    private DbResource reservation;

    UpdateReservationStatusTask(StatusCallback listener, String resId, String status, String scanRecord) {

        this.listener = listener;
        this.resourceId = resId;
        this.status = status;
        this.scanRecord = scanRecord;

        reservation = PreferenceStore.getInstance(AppUtil.getContext()).getUserResourceById(resId);
        roleId = reservation.getAccountId();
    }

    private JSONObject buildBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The stored id is base64 but is sent as hex, the reverse of the conversion in
            // CurrentReservationsTask.
            jsonObject.put("resourceId", AppUtil.base64ToHex(resourceId));
            jsonObject.put("status", status);
            jsonObject.put("scanRecord", scanRecord);
        } catch (JSONException e) {
            // JSON errors are only logged here, which is why runInBackground has no JSONException
            // to catch.
            AppUtil.logError("AsyncUpdateResourceReservationStatus", e.getMessage(), e);
        }
        return jsonObject;
    }

    @Override
    protected String runInBackground(URL... params) {

        ServerConnection connection = new ServerConnection();
        JSONObject responseBody = connection.send("PUT", roleId, buildBody(), params);

        // Only the presence of a "200" key counts as success; the body under it is not read.
        if (responseBody != null && responseBody.has(String.valueOf(200))) {
            return "RESULT_UPDATE_RESOURCE_RESERVATION_STATUS_SUCCESSFUL";

        } else if (responseBody != null && responseBody.has(String.valueOf(403))) {
            return "RESULT_ACCESS_FORBIDDEN";

        } else if (responseBody != null && responseBody.has(String.valueOf(401))) {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        }

        // A null response or any other status key gives the failed code.
        return "RESULT_UPDATE_RESOURCE_RESERVATION_STATUS_FAILED";
    }

    @Override
    protected void onResult(String result) {

        listener.onComplete(result);
    }
}
