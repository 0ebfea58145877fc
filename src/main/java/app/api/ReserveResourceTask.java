/*
 * Posts a reservation request for a resource and a start and end time under the user-role account
 * id. A 200 reply returns the reply body itself as JSON text. A 403 or 401 reply maps to a RESULT_
 * constant, and everything else maps to the reservation failure. The listener receives whichever
 * string is produced, so it must tell a JSON body apart from the RESULT_ constants.
 */
package app.api;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.DbResource;
import app.database.PreferenceStore;

/**
 * Sends a resource reservation request for a time range to the server.
 */
public class ReserveResourceTask extends ApiTask
{
    interface ReserveListener
    {
        void onResult(String result);
    }

    private ReserveListener
            listener;
    private String
            resourceId;
    private long
            startTime;
    private long
            endTime;
    private DbResource
        resource;
    /**
     * Taken from the ROLE_USER account at construction and logged before sending.
     */
    private int accountId;

    ReserveResourceTask(ReserveListener listener, String resourceId, long startTime, long endTime)
    {
        this.listener = listener;
        this.resourceId = resourceId;
        this.startTime = startTime;
        this.endTime = endTime;
        resource = PreferenceStore.getInstance(AppUtil.getContext()).getUserResourceById(resourceId);
        accountId = PreferenceStore.getInstance(AppUtil.getContext()).getAccountId("ROLE_USER");
    }

    private JSONObject buildRequestJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            // The resource id arrives as base64 and is sent as hex.
            json.put("resourceId", AppUtil.base64ToHex(resourceId));
            // Both times are sent unchanged as long values.
            json.put("startTime", startTime);
            json.put("endTime", endTime);
        }
        catch (JSONException e)
        {
            AppUtil.logError("AsyncReserveResource", e.getMessage(), e);
        }
        return json;
    }

    @Override
    protected String runInBackground(URL... urls)
    {
        try
        {
            JSONObject jsonResponse;
            ServerConnection connection = new ServerConnection();
            AppUtil.logInfo("AsyncReserveResource", "Account Id in the AsyncResourceReservation call : " + accountId);

            jsonResponse = connection.send("POST", accountId,
                    buildRequestJson(), urls);

            if (jsonResponse != null && jsonResponse.has
                    (String.valueOf(200)))
            {
                // Parsing and re-serialising the value checks that it is a JSON object. Text that
                // is not an object throws, so the caller gets the failure result instead.
                return String.valueOf(new JSONObject(jsonResponse.getString(String.valueOf(200))));
            }

            else if (jsonResponse != null && jsonResponse.has(String.valueOf(403)))
            {
                return "RESULT_ACCESS_FORBIDDEN";
            }

            else if (jsonResponse != null && jsonResponse.has(String.valueOf(401)))
            {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        }
        catch (JSONException e)
        {
            AppUtil.logError("AsyncReserveResource", "ERROR_RESOURCE_RESERVATION", e);
        }
        // Reached on a null reply, an unlisted status or a JSON error.
        return "RESULT_RESOURCE_RESERVATION_FAILED";
    }

    @Override
    protected void onResult(String result)
    {
        listener.onResult(result);
        AppUtil.logInfo("AsyncReserveResource", result);
    }
}
