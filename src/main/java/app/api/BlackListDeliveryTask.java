/*
 * Reports a delivered black list snapshot by posting its resource id in hex, its version and its
 * receipt under the account id of the stored resource. A 200 reply deletes the stored black list
 * entry for that resource and version. Replies with 403 or 401 map to access and token results,
 * and anything else maps to a delivery failure. onResult hands the result string to the caller's
 * listener and then logs it.
 */
package app.api;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.DbResource;
import app.database.PreferenceStore;
import app.database.ResourceQuery;

/**
 * Reports a delivered black list snapshot to the server.
 */
class BlackListDeliveryTask extends ApiTask
{
    /**
     * Callback that receives the final result string on the result path.
     */
    interface SnapshotListener
    {
        void onResult(String result);
    }

    private SnapshotListener
            listener;
    private ResourceQuery snapshot;
    private DbResource
            resource;
    private PreferenceStore
            session = PreferenceStore.getInstance(AppUtil.getContext());
    private int roleId;

    /**
     * Looks up the stored resource right away and reads its account id. The resource must already
     * be known to PreferenceStore when the task is built.
     */
    BlackListDeliveryTask(SnapshotListener listener, ResourceQuery snapshot)
    {
        this.listener = listener;
        this.snapshot = snapshot;
        resource = session.getUserResourceById(snapshot.getResourceId());
        roleId = resource.getAccountId();
    }

    private JSONObject buildRequestJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            // The snapshot holds the resource id as base64, but the server receives it as hex.
            json.put("resourceId",
                    AppUtil.base64ToHex(snapshot.getResourceId()));
            json.put("snapshotVersion", snapshot.getVersion());
            json.put("blTLV", snapshot.getReceipt());
        }
        catch (JSONException e)
        {
            AppUtil.logError("AsyncBlackListDeliveryStatus",
                    e.getMessage(), e);
        }
        return json;
    }

    @Override
    protected String runInBackground(URL... urls)
    {
        ServerConnection connection = new ServerConnection();
        JSONObject jsonResponse = connection.send("POST", roleId,
                buildRequestJson(), urls);

        if (jsonResponse != null && jsonResponse.has
                (String.valueOf(200)))
        {
            // Only a confirmed delivery removes the entry, matched on both resource id and
            // version. Failed deliveries leave it stored.
            session.deleteResourceBlackListEntry(snapshot.getResourceId(), snapshot.getVersion());
            return "RESULT_BLACK_LIST_DELIVERY_SUCCESSFUL";
        }
        else if (jsonResponse != null && jsonResponse.has(String.valueOf(403)))
        {
            return "RESULT_ACCESS_FORBIDDEN";
        }
        else if (jsonResponse != null && jsonResponse.has(String.valueOf(401)))
        {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        }
        return "RESULT_BLACK_LIST_DELIVERY_FAILED";
    }

    @Override
    protected void onResult(String result)
    {
        listener.onResult(result);
        AppUtil.logInfo("AsyncBlackListDeliveryStatus", result);
    }
}
