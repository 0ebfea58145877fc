package app.api;

import java.net.URL;

import app.ble.util.AppUtil;
import app.database.DbResource;
import app.database.PreferenceStore;
import app.database.ResourceAuth;

import org.json.JSONObject;

/**
 * Tells the server that a resource's maintenance pin was delivered to it, or failed; the URL
 * carries the resource id. After a 200 the local pin entry is removed.
 */
class PinNotificationTask extends ApiTask
{
    interface PinListener
    {
        void onResult(String result);
    }

    private PinListener listener;
    private ResourceAuth pin;
    private PreferenceStore session = PreferenceStore.getInstance(AppUtil.getContext());
    private int roleId;

    PinNotificationTask(PinListener listener, ResourceAuth pin)
    {
        this.listener = listener;
        this.pin = pin;
        // The access token holds the Base64 resource id.
        DbResource resource = session.getUserResourceById(pin.getAccessToken());
        roleId = resource.getAccountId();
    }

    @Override
    protected String runInBackground(URL... urls)
    {
        ServerConnection connection = new ServerConnection();
        JSONObject jsonResponse = connection.send("POST", roleId, null, urls);

        if (jsonResponse != null && jsonResponse.has(String.valueOf(200)))
        {
            session.deleteResourcePinCode(pin.getAccessToken(), pin.getIssuer());
            return "RESULT_PIN_NOTIFICATION_SUCCESSFUL";
        }
        else if (jsonResponse != null && jsonResponse.has(String.valueOf(403)))
        {
            return "RESULT_ACCESS_FORBIDDEN";
        }
        else if (jsonResponse != null && jsonResponse.has(String.valueOf(401)))
        {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        }
        return "RESULT_PIN_NOTIFICATION_FAILED";
    }

    @Override
    protected void onResult(String result)
    {
        listener.onResult(result);
        AppUtil.logInfo("AsyncPinNotification", result);
    }
}
