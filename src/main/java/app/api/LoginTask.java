/*
 * Posts the user's email and password to the server in the background and hands either the login
 * response JSON or a result code to a listener. buildCredentials makes the request body,
 * runInBackground sends it and interprets the reply, and onResult forwards the outcome without
 * logging it.
 */
package app.api;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;

/**
 * AsyncLogin
 *
 */
class LoginTask extends ApiTask {
    private ResultListener listener;
    private String email;
    private String password;

    LoginTask(ResultListener listener, String email, String password) {
        this.listener = listener;
        this.email = email;
        this.password = password;
    }

    private JSONObject buildCredentials() {
        JSONObject ret = new JSONObject();

        try {
            // All whitespace is removed from the email, so "a b " becomes "ab"; the password is
            // sent as given.
            String processedEmail = email.replaceAll("\\s", "");
            String processedPassword = this.password;

            ret.put("email", processedEmail);
            ret.put("password", processedPassword);
        } catch (JSONException exc) {
            AppUtil.logError("AsyncLogin", exc.getMessage(), exc);
        }

        return ret;
    }

    @Override
    protected String runInBackground(URL... params) {
        try {
            ServerConnection sc = new ServerConnection();
            JSONObject loginResponse;
            // Uses sendWithRetry rather than send, and passes 0 as the numeric argument.
            loginResponse = sc.sendWithRetry(false, "POST", 0, buildCredentials(), params);
            if (loginResponse != null && loginResponse.has(String.valueOf(HttpsURLConnection.HTTP_OK))) {
                JSONObject resForward = new JSONObject(loginResponse.getString(String.valueOf(HttpsURLConnection.HTTP_OK)));
                if (resForward.has("token")) {
                    // Success returns the whole parsed body as JSON text, so the listener must
                    // tell it apart from the RESULT_ codes. A 200 body without "token" falls
                    // through to the communication-error code.
                    return resForward.toString();
                }
            } else if (loginResponse != null && loginResponse.has(String.valueOf(HttpsURLConnection.HTTP_UNAUTHORIZED))) {
                return "RESULT_LOGIN_FAILED";
            }

        } catch (JSONException e) {
            AppUtil.logError("AsyncLogin", "ERROR_LOGIN", e);
        }
        // Also returned for a null reply, for statuses other than 200 and 401, and for JSON
        // errors.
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
