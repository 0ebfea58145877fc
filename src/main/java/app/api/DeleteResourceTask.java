package app.api;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.DbResource;
import app.database.PreferenceStore;

/**
 * Posts a release request for one reserved resource. The outcome is recorded in the resource's
 * pending-update marker.
 */
public class DeleteResourceTask extends ApiTask {

	private ReleaseCallback callback;
	private String resourceId;
	private DbResource resourceStore;
	private int roleId;

	DeleteResourceTask(ReleaseCallback handler, String resourceId) {
		this.callback = handler;
		this.resourceId = resourceId;
		this.resourceStore = PreferenceStore.getInstance(AppUtil.getContext()).getUserResourceById(resourceId);
		this.roleId = resourceStore.getAccountId();
	}

	private JSONObject buildRequestBody() {
		JSONObject requestData = new JSONObject();
		try {
			// The Base64 id is sent as hex.
			requestData.put("resourceId", AppUtil.base64ToHex(this.resourceId));
		} catch (JSONException e) {
			AppUtil.logError("AsyncReleaseResourceReservation", e.getMessage(), e);
		}

		return requestData;
	}

	@Override
	protected String runInBackground(URL... urls) {

		ServerConnection connection = new ServerConnection();
		JSONObject dataJson = connection.send("POST", roleId, buildRequestBody(), urls);

		// Only a 200 clears the pending-update marker.
		if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
			PreferenceStore.getInstance(AppUtil.getContext()).setReservationPendingServerUpdate(resourceId, null);
			return "RESULT_RELEASE_RESOURCE_RESERVATION_SUCCESSFUL";
		} else if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
			PreferenceStore.getInstance(AppUtil.getContext()).setReservationPendingServerUpdate(resourceId, "UNDELIVERED_RELEASING_RESOURCE_RESERVATION_UPDATE");
			return "RESULT_ACCESS_FORBIDDEN";
		} else if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
			PreferenceStore.getInstance(AppUtil.getContext()).setReservationPendingServerUpdate(resourceId, "UNDELIVERED_RELEASING_RESOURCE_RESERVATION_UPDATE");
			return "RESULT_AUTH_TOKEN_EXPIRED";
		} else {
			PreferenceStore.getInstance(AppUtil.getContext()).setReservationPendingServerUpdate(resourceId, "UNDELIVERED_RELEASING_RESOURCE_RESERVATION_UPDATE");
			return "RESULT_RELEASE_RESOURCE_RESERVATION_FAILED";
		}
	}

	@Override
	protected void onResult(String result) {
		callback.onResult(result);
		AppUtil.logInfo("AsyncReleaseResourceReservation", result);
	}

	interface ReleaseCallback {
		void onResult(String result);
	}
}
