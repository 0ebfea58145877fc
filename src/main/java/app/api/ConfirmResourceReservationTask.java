/*
 * Posts a confirmation for one reservation to the URL the task is executed with. The request body
 * carries the resource id, converted from base64 to hex, and the success flag. The constructor
 * reads the role account id once, and runInBackground sends the request under it. It then maps the
 * status key of the response to a result string and clears the stored releasing time only on HTTP
 * 200. onResult hands that string to the callback and then logs it.
 */
package app.api;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.DbResource;
import app.database.PreferenceStore;

public class ConfirmResourceReservationTask extends ApiTask {

	private ConfirmCallback callback;
	private String resourceId;
	private DbResource resourceStore;
	private int roleId;
	private boolean success;

	ConfirmResourceReservationTask(ConfirmCallback handler, String resourceId, boolean success) {
		this.callback = handler;
		this.resourceId = resourceId;
		this.success = success;
		this.resourceStore = PreferenceStore.getInstance(AppUtil.getContext()).getUserResourceById(resourceId);
		// The role id is the one stored under "ROLE_USER", not the resource's own account id that
		// ContinueResourceReservationTask uses.
		this.roleId = PreferenceStore.getInstance(AppUtil.getContext()).getAccountId("ROLE_USER");
	}


	/**
	 * If a put fails, the error is logged and the partly filled object is still returned and sent.
	 */
	private JSONObject buildRequestBody() {
		JSONObject requestData = new JSONObject();
		try {
			requestData.put("resourceId", AppUtil.base64ToHex(this.resourceId));
			requestData.put("success", success);
		} catch (JSONException e) {
			AppUtil.logError("AsyncConfirmResourceReservation", e.getMessage(), e);
		}

		return requestData;
	}

	@Override
	protected String runInBackground(URL... urls) {
		ServerConnection connection = new ServerConnection();
		// The response is tested for a key equal to the status code as text, such as "200" for
		// HTTP_OK. A null response or an unmatched key ends in the failed result.
		JSONObject dataJson = connection.send("POST", roleId, buildRequestBody(), urls);

		if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
			// A 403, 401 or other failure leaves the stored releasing time as it was.
			PreferenceStore.getInstance(AppUtil.getContext()).setReservationReleasingTime(resourceId, null);
			return "RESULT_CONFIRM_RESOURCE_RESERVATION_SUCCESSFUL";
		} else if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
			return "RESULT_ACCESS_FORBIDDEN";
		} else if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
			return "RESULT_AUTH_TOKEN_EXPIRED";
		} else {
			return "RESULT_CONFIRM_RESOURCE_RESERVATION_FAILED";
		}
	}

	@Override
	protected void onResult(String result) {
		callback.onResult(result);
		AppUtil.logInfo("AsyncConfirmResourceReservation", result);
	}

	interface ConfirmCallback {
		void onResult(String result);
	}
}
