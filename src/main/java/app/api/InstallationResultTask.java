/*
 * Posts the outcome of a resource installation, meaning the request id, the serial converted to
 * base64, a success flag and a message, under the installer account id. The status-keyed reply
 * maps to a completed, access-forbidden, token-expired or failed result. The result is only
 * logged, because this task takes no listener.
 */
package app.api;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.PreferenceStore;

/**
 * Sends the result of a new resource installation to the server.
 */
public class InstallationResultTask extends ApiTask
{
    private int
            installationRequestId;
    private String serialNumber;
    private boolean
            success;
    private String resultMessage;
    /**
     * Final and resolved from the installer role at construction.
     */
    private final int roleId;

    InstallationResultTask(int installationRequestId, String serialNumber, boolean success,
                           String resultMessage)
    {
        this.installationRequestId = installationRequestId;
        this.serialNumber = serialNumber;
        this.success = success;
        this.resultMessage = resultMessage;
        roleId = PreferenceStore.getInstance(AppUtil.getContext()).getAccountId("ROLE_INSTALLER");
    }

    private JSONObject buildRequestJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("installationRequestId", installationRequestId);
            // The caller passes the serial as hex, and the server receives it as base64.
            json.put("serialnumber", AppUtil.hexToBase64(serialNumber));
            json.put("success", success);
            json.put("resultMsg", resultMessage);
        }
        catch (JSONException e)
        {
            AppUtil.logError("AsyncSendNewResourceInstallationResult",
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
            return "RESULT_NEW_RESOURCE_INSTALLATION_COMPLETED_SUCCESSFUL";
        }
        else if (jsonResponse != null && jsonResponse.has(String.valueOf(403)))
        {
            return "RESULT_ACCESS_FORBIDDEN";
        }
        else if (jsonResponse != null && jsonResponse.has(String.valueOf(401)))
        {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        }
        return "RESULT_NEW_RESOURCE_INSTALLATION_COMPLETED_FAILED";
    }

    @Override
    protected void onResult(String result)
    {
        AppUtil.logInfo("AsyncSendNewResourceInstallationResult", result);
    }
}
