package app.api;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;

/**
 * AsyncRegisterDevice: sends the device key's certificate and attestation, and returns the
 * Base64 CA certificates that the server answers with.
 */
class RegisterDeviceTask extends ApiTask {
    private ResultListener listener;
    private String certificate;
    private String attestation;
    private String imei;
    private String manufacturer;
    private String model;
    private String sdkVersion;
    private String platform;
    private String pushToken;

    RegisterDeviceTask(ResultListener listener, String certificate, String attestation, String imei, String manufacturer,
                       String model, String sdkVersion, String platform, String pushToken) {
        this.listener = listener;
        this.certificate = certificate;
        this.attestation = attestation;
        this.imei = imei;
        this.manufacturer = manufacturer;
        this.model = model;
        this.sdkVersion = sdkVersion;
        this.platform = platform;
        this.pushToken = pushToken;
    }

    private JSONObject buildRequestJson() {
        JSONObject ret = new JSONObject();

        try {
            ret.put("certificate", certificate);
            ret.put("attestation", attestation);
            ret.put("imei", imei);
            ret.put("manufacturer", manufacturer);
            ret.put("model", model);
            ret.put("sdkVersion", sdkVersion);
            ret.put("platform", platform);
            ret.put("pushToken", pushToken);
        } catch (JSONException exc) {
            AppUtil.logError("AsyncRegisterDevice", exc.getMessage(), exc);
        }

        return ret;
    }

    @Override
    protected String runInBackground(URL... params) {
        try {
            ServerConnection sc = new ServerConnection();
            JSONObject response = sc.send("POST", 0, buildRequestJson(), params);
            if (response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_OK))) {
                return new JSONObject(response.getString(String.valueOf(HttpsURLConnection.HTTP_OK))).getString("caCertificates");
            } else if (response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_FORBIDDEN))) {
                return "RESULT_ACCESS_FORBIDDEN";
            } else if (response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_UNAUTHORIZED))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            AppUtil.logError("AsyncRegisterDevice", "ERROR_REGISTER_DEVICE", e);
        }
        return "RESULT_REGISTER_DEVICE_FAILED";
    }

    @Override
    protected void onResult(String result) {
        listener.deliver(result);
    }

    interface ResultListener {
        void deliver(String result);
    }
}
