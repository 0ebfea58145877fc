/*
 * Reports receipt of a resource configuration update by posting the resource id and the receipt
 * bytes, both hex-encoded, under the admin account id. The status-keyed reply maps to a delivered,
 * access-forbidden, token-expired or failed result. onResult forwards the result to the listener
 * and then logs it.
 */
package app.api;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.PreferenceStore;

/**
 * Reports the receipt of a resource configuration update to the server.
 */
class ResourceDeliveryStatusTask extends ApiTask
{
    interface DeliveryListener
    {
        void onResult(String result);
    }

    private DeliveryListener
            listener;
    private byte[] resourceIdBytes;
    private byte[] receiptBytes;
    private PreferenceStore
            session = PreferenceStore.getInstance(AppUtil.getContext());
    /**
     * Resolved from the ROLE_ADMIN account in the constructor.
     */
    private int roleId;

    ResourceDeliveryStatusTask(DeliveryListener listener, byte[] resourceIdBytes, byte[] receiptBytes)
    {
        this.resourceIdBytes = resourceIdBytes;
        this.listener = listener;
        this.receiptBytes = receiptBytes;
        roleId = session.getAccountId("ROLE_ADMIN");
    }

    /**
     * Both byte arrays are sent as hex text, so the caller's raw bytes never appear in the body
     * directly.
     */
    private JSONObject buildRequestJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("resourceId", AppUtil.bytesToHex(resourceIdBytes));
            json.put("receipt", AppUtil.bytesToHex(receiptBytes));
        }
        catch (JSONException e)
        {
            AppUtil.logError("AsyncResourceUpdateConfigDeliveryStatus",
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
            return "RESULT_RESOURCE_UPDATE_CONFIG_RECEIPT_DELIVERY_SUCCESSFUL";
        }
        else if (jsonResponse != null && jsonResponse.has(String.valueOf(403)))
        {
            return "RESULT_ACCESS_FORBIDDEN";
        }
        else if (jsonResponse != null && jsonResponse.has(String.valueOf(401)))
        {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        }
        // Covers a null reply and any status other than 200, 403 or 401.
        return "RESULT_RESOURCE_UPDATE_CONFIG_RECEIPT_DELIVERY_FAILED";
    }

    @Override
    protected void onResult(String result)
    {
        listener.onResult(result);
        AppUtil.logInfo("AsyncResourceUpdateConfigDeliveryStatus", result);
    }
}
