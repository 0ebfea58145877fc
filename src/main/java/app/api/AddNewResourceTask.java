/*
 * Builds a JSON body from a resource's details and its installation request id, then posts it
 * through ServerConnection under the installer account id and turns the reply into a result
 * string. The reply is a JSONObject keyed by an HTTP status code written as text, and its value is
 * itself JSON text. A 200 reply that carries keyUpdate becomes a ResourceConfig labelled PENDING.
 * That config is saved through PreferenceStore, and the reply body is returned. Every other
 * outcome maps to a RESULT_ constant.
 */
package app.api;

import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.PreferenceStore;
import app.database.ResourceConfig;
import app.database.ResourceDetails;

/**
 * Sends the installation info of a new resource to the server.
 */
public class AddNewResourceTask extends ApiTask
{
    /**
     * Sent in the request body and also stored as the request id of the saved ResourceConfig.
     */
    private int installationRequestId;
    private ResourceDetails
            resourceInfo;
    /**
     * Taken at construction and used twice: for the installer account id and to save the new
     * config.
     */
    private PreferenceStore
            session = PreferenceStore.getInstance(AppUtil.getContext());
    /**
     * Resolved once in the constructor, so runInBackground uses the account id that was current
     * when the task was built.
     */
    private int roleId;

    AddNewResourceTask(int installationRequestId, ResourceDetails resourceInfo)
    {
        this.installationRequestId = installationRequestId ;
        this.resourceInfo = resourceInfo;
        roleId = session.getAccountId("ROLE_INSTALLER");
    }

    /**
     * A JSONException is only logged, and the partly filled object is still returned. The request
     * then goes out with whichever keys were set before the failure.
     */
    private JSONObject buildRequestJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("installationRequestId", installationRequestId);
            json.put("serialnumber", resourceInfo.getSerialNumber());
            json.put("firmwareInfo", resourceInfo.getFirmwareInfo());
            json.put("buildHash", resourceInfo.getBuildHash());
            json.put("resourceId", resourceInfo.getResourceId());
            json.put("macAddress", resourceInfo
                    .getMacAddress());
            // protocolVersion is omitted when getProtocolVersion is null. The other fields are also
            // dropped when null, because org.json's put removes the key for a null value.
            if (resourceInfo.getProtocolVersion() != null)
            {
                json.put("protocolVersion", resourceInfo.getProtocolVersion());
            }
        }
        catch (JSONException e)
        {
            AppUtil.logError("AsyncAddNewResource", e.getMessage(), e);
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

            jsonResponse = connection.send("POST", roleId,
                    buildRequestJson(), urls);

            // Status keys are checked in this order: 200, 403, 401, the 5xx group, then any other
            // key. A null response skips every branch and ends in the generic failure.
            if (jsonResponse != null && jsonResponse.has
                    (String.valueOf(200)))
            {
                // The value under "200" is JSON text, so it is parsed again to reach the fields.
                // Text that is not an object throws and ends in the generic failure.
                JSONObject responseObj = new JSONObject(jsonResponse.getString(String.valueOf(200)));
                // A 200 reply without keyUpdate saves nothing and falls through to
                // RESULT_ADD_NEW_RESOURCE_FAILED.
                if(responseObj.has("keyUpdate")){
                    ResourceConfig resourceConfig = new ResourceConfig();
                    // The resource id is held as base64 text and converted to raw bytes for the
                    // config.
                    resourceConfig.setResourceId(AppUtil.base64ToBytes(resourceInfo.getResourceId()));
                    resourceConfig.setRequestId(installationRequestId);

                    // Each getString throws if its key is missing. The catch below then returns
                    // the generic failure, and nothing is saved, because the save runs only after
                    // every field has been read.
                    resourceConfig.setKeyUpdate(responseObj.getString("keyUpdate"));
                    resourceConfig.setSetTime(responseObj.getString("setTime"));
                    resourceConfig.setTestToken(responseObj.getString("testToken"));
                    resourceConfig.setLabel("PENDING");
                    resourceConfig.setDesfireConfig(responseObj.getString("desfireConfiguration"));
                    resourceConfig.setResourceConfig(responseObj.getString("resourceConfig"));
                    resourceConfig.setBleConfig((String)responseObj.getString("bleConfig"));

                    session.saveNewResourceConfig(resourceConfig);
                    return String.valueOf(responseObj);
                }
            }
            else if (jsonResponse != null && jsonResponse.has(String.valueOf(403)))
            {
                return "RESULT_ACCESS_FORBIDDEN";
            }
            else if (jsonResponse != null && jsonResponse.has(String.valueOf(401)))
            {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
            else if (jsonResponse != null && (jsonResponse.has(String.valueOf(500))
                    || jsonResponse.has(String.valueOf(501)) || jsonResponse.has(String.valueOf
                    (502)) || jsonResponse.has(String
                    .valueOf(503)) || jsonResponse.has
                    (String.valueOf(504)) || jsonResponse
                    .has(String.valueOf(505)) || jsonResponse
                    .has(String.valueOf(502))))
            {
                return "RESULT_ADD_NEW_RESOURCE_FAILED_INTERNAL_SERVER_ERROR";
            }
            else if (jsonResponse != null) {
                // Only the first key the iterator yields is examined. It is expected to hold JSON
                // text with "exception" and optionally "message".
                Iterator iterator = jsonResponse.keys();
                if (iterator != null && iterator.hasNext()) {
                    String key = (String)iterator.next();
                    JSONObject errorJSON = new JSONObject(jsonResponse.getString(key));

                    // If "exception" is absent this throws, so the message checks below are
                    // skipped and the generic failure is returned.
                    AppUtil.logInfo("AsyncAddNewResource", errorJSON.getString("exception"));

                    String exception = errorJSON.optString("message", "RESULT_ADD_NEW_RESOURCE_FAILED");
                    // This is an exact match that embeds the serial, so for serial X only the text
                    // "Serial number X is already used by other resource" selects this result.
                    if (exception.equals("Serial number " + resourceInfo.getSerialNumber() + " is already used by other resource")) {
                        return "RESULT_ADD_NEW_RESOURCE_FAILED_SERIAL_NUMBER_ALREADY_EXISTS";
                    }

                    // This is the same message without a serial. Any other message falls to the
                    // generic failure.
                    if (exception.equals("Serial number is already used by other resource")) {
                        return "RESULT_ADD_NEW_RESOURCE_FAILED_ALREADY_INSTALLED";
                    }
                }
            }
        }
        catch (JSONException e)
        {
            AppUtil.logError("AsyncAddNewResource", "ERROR_ADD_NEW_RESOURCE", e);
        }
        // Catch-all result for a null reply, an unmatched status or message, a 200 without
        // keyUpdate, and any JSON parse error.
        return "RESULT_ADD_NEW_RESOURCE_FAILED";
    }
}
