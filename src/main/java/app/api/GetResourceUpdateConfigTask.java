/*
 * Downloads the configuration update for one ticket and resource, stores its config entries plus
 * one aggregate update record marked pending, and reports a result code to a listener. The
 * constructor looks up the stored resource to get the account id sent with the request.
 * runInBackground turns a 200 body into ConfigEntry rows and one ResourceConfig2, or maps error
 * statuses and a ticket-not-found message to their own codes. onResult forwards the code to the
 * ResultListener and logs it.
 */
package app.api;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.DbResource;
import app.database.PreferenceStore;
import app.database.ResourceConfig2;
import app.logic.BleException;

/**
 * AsyncGetResourceUpdateConfiguration
 *
 */
public class GetResourceUpdateConfigTask extends ApiTask {
    private ResultListener listener;
    /**
     * Ticket id of the update; it is stored on every entry and on the aggregate record, and it is
     * compared against the server's not-found message.
     */
    private long ticketId;
    private String resourceId;
    private PreferenceStore store;
    private DbResource deviceRecord;
    private int accountId;

    /**
     * The resource id must match a stored resource. That record's account id is sent with this
     * request.
     */
    GetResourceUpdateConfigTask(GetResourceUpdateConfigTask.ResultListener listener, long ticketId, String resourceId) {
        this.listener = listener;
        this.store = PreferenceStore.getInstance(AppUtil.getContext());
        this.ticketId = ticketId;
        this.resourceId = resourceId;
        deviceRecord = store.getUserResourceById(resourceId);
        accountId = deviceRecord.getAccountId();
    }


    @Override
    protected String runInBackground(URL... params) {
        try {
            ServerConnection sc = new ServerConnection();
            ResourceConfig2 resourceConfig2;
            JSONObject response = sc.send("GET", accountId, null, params);
            if (response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_OK))) {
                // Unlike the list tasks, the body here is a single JSON object, not an array.
                JSONObject resObj = new JSONObject(response.getString(String.valueOf(HttpsURLConnection.HTTP_OK)));
                List<ResourceConfig2.ConfigEntry> entries = new ArrayList<>();
                if (resObj.has("resourceConfigs")) {
                    // Existing TLV rows for this ticket are deleted only when the array key is
                    // present, before any new row is written. If the key is absent, earlier rows
                    // stay and only the single config below may be added.
                    store.deleteResourceConfigTlv(ticketId);
                    JSONArray resourceConfigArray = resObj.getJSONArray("resourceConfigs");
                    for (int i = 0; i < resourceConfigArray.length(); ++i) {
                        JSONObject config = resourceConfigArray.getJSONObject(i);
                        ResourceConfig2.ConfigEntry configEntry = new ResourceConfig2.ConfigEntry();
                        // Each row stores the resource id bytes as payload, the ticket id as
                        // validFrom, the server's config id as validUntil, orderNr as slot index
                        // and configTLV as key, with both status strings set to NOT_DELIVERED. id,
                        // orderNr and configTLV are required, so a missing one throws and ends as
                        // the failure code.
                        configEntry.setPayload(AppUtil.base64ToBytes(resourceId));
                        configEntry.setValidFrom(ticketId);
                        configEntry.setValidUntil(config.getLong("id"));
                        configEntry.setSlotIndex(config.getInt("orderNr")); //slot index
                        configEntry.setKey(config.getString("configTLV"));
                        configEntry.setLabel("NOT_DELIVERED");
                        configEntry.setNote("NOT_DELIVERED");
                        entries.add(configEntry);
                        store.saveResourceConfigTlv(configEntry);
                    }
                }

                if (resObj.has("resourceConfig")) {
                    String resourceConfig = resObj.getString("resourceConfig");
                    // The literal text "null" is treated like a missing value, so no extra entry
                    // is made.
                    if ("null".equals(resourceConfig)){
                        resourceConfig = null;
                    }
                    if (resourceConfig != null) {
                        ResourceConfig2.ConfigEntry configEntry = new ResourceConfig2.ConfigEntry();
                        configEntry.setPayload(AppUtil.base64ToBytes(resourceId));
                        configEntry.setValidFrom(ticketId);
                        // The single config gets validUntil 1 and the slot after the list entries:
                        // with three entries from the array it takes slot index 4, and with none
                        // it takes 1.
                        configEntry.setValidUntil(0x01);
                        configEntry.setSlotIndex(entries.size() + 1); //slot index
                        configEntry.setKey(resourceConfig);
                        configEntry.setLabel("NOT_DELIVERED");
                        configEntry.setNote("NOT_DELIVERED");
                        entries.add(configEntry);
                        store.saveResourceConfigTlv(configEntry);
                    }


                }

                // The aggregate record holds the same entries list plus optional fields that
                // default to empty text, and is saved with description PENDING.
                resourceConfig2 = new ResourceConfig2();
                resourceConfig2.setResourceId(AppUtil.base64ToBytes(resourceId));
                resourceConfig2.setRequestId(ticketId);
                resourceConfig2.setBleConfig(resObj.optString("bleConfig"));
                resourceConfig2.setResourceConfig(entries);
                resourceConfig2.setDesfireConfig(resObj.optString("desfireConfiguration"));
                resourceConfig2.setSetTime(resObj.optString("setTime"));
                resourceConfig2.setTestToken(resObj.optString("testToken"));
                resourceConfig2.setDescription("PENDING");
                store.saveResourceUpdate(resourceConfig2);
                return "RESULT_GET_RESOURCE_UPDATE_CONFIGURATION_SUCCESSFUL";
            }else if ((response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_FORBIDDEN)))) {
                return "RESULT_ACCESS_FORBIDDEN";
            } else if ((response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_UNAUTHORIZED)))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            } else if (
                    (response != null && (response.has(String.valueOf(HttpsURLConnection.HTTP_INTERNAL_ERROR)) ||
                    response.has(String.valueOf(HttpsURLConnection.HTTP_NOT_IMPLEMENTED)) ||
                    response.has(String.valueOf(HttpsURLConnection.HTTP_BAD_GATEWAY)) ||
                    response.has(String.valueOf(HttpsURLConnection.HTTP_UNAVAILABLE)) ||
                    response.has(String.valueOf(HttpsURLConnection.HTTP_GATEWAY_TIMEOUT)) ||
                    response.has(String.valueOf(HttpsURLConnection.HTTP_VERSION)) ||
                    response.has(String.valueOf(HttpsURLConnection.HTTP_BAD_GATEWAY)))
                    )) {
                // Any of the listed 5xx statuses (500, 501, 502, 503, 504, 505) maps to one
                // server-error code.
                return "RESULT_RESOURCE_UPDATE_FAILED_INTERNAL_SERVER_ERROR";
            } else if ((response != null)) {
                // For any other status, the first key's value is parsed as a JSON object whose
                // required "exception" field is logged. If its message equals the not-found text
                // for this ticket (ticket 42 gives "Ticket not found with id :42"), a dedicated
                // code is returned; otherwise control falls through to the generic failure code.
                Iterator<String> keys = response.keys();
                if (keys != null && keys.hasNext()) {
                    String key = keys.next();
                    JSONObject resObj = new JSONObject(response.getString(key));
                    String stacktrace = resObj.getString("exception");
                    String exception = resObj.optString("message", "RESULT_GET_RESOURCE_UPDATE_CONFIGURATION_FAILED");
                    AppUtil.logInfo("AsyncGetResourceUpdateConfiguration", stacktrace);
                    if ((exception.equals("Ticket not found with id :" + ticketId))) {
                        return "RESULT_TICKET_NOT_FOUND_WITH_ID";
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error, including an error body that lacks "exception", is logged directly and
            // again through a wrapping BleException, then ends as the failure code.
            AppUtil.logError("AsyncGetResourceUpdateConfiguration", "ERROR_GET_RESOURCE_UPDATE_CONFIGURATION", e);
            try {
                throw new BleException(e);
            } catch (BleException e1) {
                AppUtil.logError("AsyncGetResourceUpdateConfiguration", e1.getMessage(), e1);
            }
        }
        // Also returned for a null reply and for an unmatched error message.
        return "RESULT_GET_RESOURCE_UPDATE_CONFIGURATION_FAILED";
    }

    @Override
    protected void onResult(String result) {
        listener.deliver(result);
        AppUtil.logInfo("AsyncGetResourceUpdateConfiguration", String.valueOf(result));
    }

    interface ResultListener {
        void deliver(String result);
    }
}
