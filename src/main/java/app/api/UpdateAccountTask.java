package app.api;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;

/**
 * AsyncOAuth2Login
 *
 */
class UpdateAccountTask extends ApiTask {
    private ResultListener listener;
    private String authDomain;
    private String authToken;
    private String refreshToken;
    private String grantType;
    private String redirectUri;

    UpdateAccountTask(ResultListener listener, String authDomain, String authToken, String refreshToken, String grantType, String redirectUri) {
        this.listener = listener;
        this.authDomain = authDomain;
        this.authToken = authToken;
        this.refreshToken = refreshToken;
        this.grantType = grantType;
        this.redirectUri = redirectUri;
    }

    private JSONObject buildCredentials() {
        JSONObject ret = new JSONObject();

        try {
            ret.put("authDomain", authDomain);
            ret.put("authToken", authToken);
            ret.put("refreshToken", refreshToken);
            ret.put("grantType", grantType);
            ret.put("redirectUri", redirectUri);
        } catch (JSONException exc) {
            AppUtil.logError("AsyncOAuth2Login", exc.getMessage(), exc);
        }

        return ret;
    }

    @Override
    protected String runInBackground(URL... params) {
        try {
            ServerConnection sc = new ServerConnection();
            JSONObject loginResponse = sc.sendWithRetry(false, "POST", 0, buildCredentials(), params);
            if (loginResponse != null && loginResponse.has(String.valueOf(HttpsURLConnection.HTTP_OK))) {
                // The whole response JSON (userId, role, token) is delivered.
                return new JSONObject(loginResponse.getString(String.valueOf(HttpsURLConnection.HTTP_OK))).toString();
            } else if (loginResponse != null && loginResponse.has(String.valueOf(HttpsURLConnection.HTTP_NOT_FOUND))) {
                return "RESULT_OAUTH_LOGIN_FAILED_BECAUSE_USER_DOES_NOT_EXISTS";
            } else if (loginResponse != null && (loginResponse.has(String.valueOf(HttpsURLConnection.HTTP_UNAUTHORIZED))
                    || loginResponse.has(String.valueOf(HttpsURLConnection.HTTP_FORBIDDEN)))) {
                return "RESULT_OAUTH_LOGIN_FAILED";
            }
        } catch (JSONException e) {
            AppUtil.logError("AsyncOAuth2Login", "ERROR_LOGIN", e);
        }
        return "RESULT_SERVER_COMMUNICATION_ERROR";
    }

    @Override
    protected void onResult(String result) {
        listener.deliver(result);
    }

    interface ResultListener {
        void deliver(String result);
    }
}
