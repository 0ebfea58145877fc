/*
 * Asks the server for a set-time command. It POSTs with no body and role id 0 to the URL the task
 * is executed with. On HTTP 200 it parses the body and returns only its "setTime" string, and on
 * 404 it returns the server's body as JSON text. 403, 401 and other outcomes map to fixed strings,
 * and a JSONException, such as a missing "setTime" key, also gives RESULT_SET_TIME_FAILED.
 * onResult passes the result to the callback and then logs it.
 */
package app.api;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;

public class SetTimeTask extends ApiTask {

	private SetTimeCallback callback;

	SetTimeTask(SetTimeCallback handler) {
		this.callback = handler;
	}

	@Override
	protected String runInBackground(URL... urls) {

		try {
			ServerConnection connection = new ServerConnection();
			JSONObject dataJson = connection.send("POST", 0, null, urls);

			if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
				JSONObject json = new JSONObject(dataJson.getString(String.valueOf(HttpURLConnection.HTTP_OK)));
				// The whole 200 body is logged before the single field is taken out.
				AppUtil.logInfo("set time", json.toString());

				return json.getString("setTime");
			} else if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))) {
				// A 404 returns the server's body instead of a fixed string, so the caller
				// receives whatever JSON the server sent.
				return String.valueOf(new JSONObject(dataJson.getString(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))));

			} else if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
				return "RESULT_ACCESS_FORBIDDEN";
			} else if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
				return "RESULT_AUTH_TOKEN_EXPIRED";
			} else {
				return "RESULT_SET_TIME_FAILED";
			}
		} catch (JSONException e) {
			AppUtil.logError("AsyncSetTime", "ERROR_SET_TIME", e);
			return "RESULT_SET_TIME_FAILED";

		}
	}

	@Override
	protected void onResult(String result) {
		callback.onResult(result);
		AppUtil.logInfo("AsyncSetTime", result);
	}

	interface SetTimeCallback {
		void onResult(String result);
	}
}
