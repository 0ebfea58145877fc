/*
 * Fetches the list of pending resource update tickets for the admin account, replaces stale update
 * data in the preference store with it, and reports a result code to a listener. The admin account
 * id is read once in the constructor and sent with the GET. runInBackground saves one SystemInfo
 * per ticket and one ListEntry per listed change, linking them by ticket id. onResult forwards the
 * code to the ResultListener and logs it.
 */
package app.api;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.PreferenceStore;
import app.database.SystemInfo;
import app.logic.BleException;

/**
 * AsyncGetResourceUpdateList
 *
 */

public class GetResourceUpdateListTask extends ApiTask {
    private ResultListener listener;
    private PreferenceStore store;
    /**
     * Account id the store holds for the ROLE_ADMIN role, read once at construction, so a later
     * change is not seen by this task.
     */
    private int adminRoleId;

    GetResourceUpdateListTask(ResultListener listener) {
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
                JSONArray resourceArray = new JSONArray(response.getString(String.valueOf(HttpsURLConnection.HTTP_OK)));
                // Stale data is deleted only after a 200 reply and before items are read. An empty
                // array therefore still succeeds with nothing new saved, and a missing required
                // field in one item stops the loop there and reports failure.
                store.deleteStaleUpdateData();
                if (resourceArray.length()>0) {
                    for (int i = 0; i < resourceArray.length(); i++) {
                        JSONObject obj = resourceArray.getJSONObject(i);
                        SystemInfo systemInfo = new SystemInfo();
                        long id = obj.getLong("id");
                        String nodeId = null;
                        // The server id is the ticket id, and change entries below
                        // are linked to it by the same value.
                        systemInfo.setTicketId(id);
                        systemInfo.setLocationId(obj.getInt("locationId"));
                        nodeId = obj.getString("resourceId");
                        // "resourceId" is hex and is stored as bytes via Base64. An empty value or
                        // "null" leaves the resource id unset.
                        if (!nodeId.isEmpty() && !nodeId.equals("null"))
                            systemInfo.setResourceId(AppUtil.base64ToBytes(AppUtil.hexToBase64(nodeId)));
                        // The MAC text is upper-cased first, so the "null" check ignores case. The
                        // regex inserts a colon after every pair of characters except the last:
                        // "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6".
                        String macAddress = obj.getString("macAddress").toUpperCase();
                        if (macAddress != null && !"null".equalsIgnoreCase(macAddress) && !macAddress.isEmpty()) {
                            systemInfo.setMacAddress(macAddress.replaceAll(".{2}(?=.)", "$0:"));
                        }
                        systemInfo.setSerialNumber(obj.optString("serialNumber"));
                        systemInfo.setModelInfo(obj.optString("modelInfo"));
                        systemInfo.setFirmwareInfo(obj.optString("firmwareInfo"));
                        // doorId, description, manufacturer, doorPositionDescription and status
                        // are required; the three optional fields before them default to empty
                        // text.
                        systemInfo.setDoorId(obj.getString("doorId"));
                        systemInfo.setDescription(obj.getString("description"));
                        systemInfo.setManufacturer(obj.getString("manufacturer"));
                        systemInfo.setDoorPositionDescription(obj.getString("doorPositionDescription"));
                        systemInfo.setStatus(obj.getString("status"));
                        store.saveUpdateRequest(systemInfo);

                        // "changes" is optional. Each change entry copies the ticket id and
                        // resource id of its parent and takes its status from the parent ticket
                        // rather than from the change.
                        JSONArray changesArray = obj.optJSONArray("changes");

                        if (changesArray != null && changesArray.length() > 0) {
                            for (int j = 0; j < changesArray.length(); j++) {
                                JSONObject changesObj = changesArray.getJSONObject(j);
                                SystemInfo.ListEntry entry = new SystemInfo.ListEntry();
                                entry.setResourceId(AppUtil.base64ToBytes(AppUtil.hexToBase64(nodeId)));
                                entry.setTicketId(id);
                                entry.setType(changesObj.getString("type"));
                                entry.setFrom(changesObj.getString("from"));
                                entry.setTo(changesObj.getString("to"));
                                entry.setStatus(obj.getString("status"));
                                store.saveResourceUpdateChange(entry);
                            }
                        }
                    }
                }

                return "RESULT_GET_RESOURCE_UPDATE_LIST_SUCCESSFUL";
            } else if ((response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_FORBIDDEN)))) {
                return "RESULT_ACCESS_FORBIDDEN";
            } else if ((response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_UNAUTHORIZED)))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            // A JSON error is logged directly and again through a wrapping BleException, then ends
            // as the failure code. A null reply or any status other than 200, 403 and 401 ends
            // there too.
            AppUtil.logError("AsyncGetResourceUpdateList", "ERROR_GET_RESOURCE_UPDATE_LIST", e);
            try {
                throw new BleException(e);
            } catch (BleException e1) {
                AppUtil.logError("AsyncGetResourceUpdateList", e1.getMessage(), e1);
            }
        }
        return "RESULT_GET_RESOURCE_UPDATE_LIST_FAILED";
    }

    @Override
    protected void onResult(String result) {
        listener.deliver(result);
        AppUtil.logInfo("AsyncGetResourceUpdateList", String.valueOf(result));
    }

    interface ResultListener {
        void deliver(String result);
    }

}
