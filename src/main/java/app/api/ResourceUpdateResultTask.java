/*
 * Posts a ticket id and a status string under the admin account id and maps the status-keyed reply
 * to a sent, access-forbidden, token-expired or failed result. The result is only logged, because
 * this task takes no listener.
 */
package app.api;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.PreferenceStore;

/**
 * Sends the status of a resource update ticket to the server.
 */
public class ResourceUpdateResultTask extends ApiTask
{
    private long
            ticketId;
    private String status;
    /**
     * Resolved from the ROLE_ADMIN account when the task is created.
     */
    private int roleId;

    ResourceUpdateResultTask(long ticketId, String status)
    {
        this.ticketId = ticketId;
        this.status = status;
        roleId = PreferenceStore.getInstance(AppUtil.getContext()).getAccountId("ROLE_ADMIN");
    }

    private JSONObject buildRequestJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("ticketId", ticketId);
            json.put("status", status);
        }
        catch (JSONException e)
        {
            AppUtil.logError("AsyncSendResourceUpdateResult", e.getMessage(), e);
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
            return "RESULT_SEND_RESOURCE_UPDATE_STATUS_SUCCESSFUL";
        }
        else if (jsonResponse != null && jsonResponse.has(String.valueOf(403)))
        {
            return "RESULT_ACCESS_FORBIDDEN";
        }
        else if (jsonResponse != null && jsonResponse.has(String.valueOf(401)))
        {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        }
        return "RESULT_SEND_RESOURCE_UPDATE_STATUS_FAILED";
    }

    @Override
    protected void onResult(String result)
    {
        AppUtil.logInfo("AsyncSendResourceUpdateResult", result);
    }
}
