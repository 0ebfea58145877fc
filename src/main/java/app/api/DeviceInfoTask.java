/*
 * Reports one device's details for a resource to the server by POST, under the account id of the
 * locally stored resource. The details sent are the serial number, firmware info, build hash, MAC
 * address and an optional protocol version. On HTTP 200 it records in the store that these details
 * were delivered and returns the response body as JSON text. A 403 or 401 maps to a fixed string,
 * and anything else ends in the failed result, including a body that cannot be parsed as a JSON
 * object. onResult passes the string to the callback and then logs it.
 */
package app.api;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.DbResource;
import app.database.PreferenceStore;
import app.database.ResourceDetails;

public class DeviceInfoTask extends ApiTask {

	private PreferenceStore store;
	private ResourceDetails device;
	private DeviceInfoCallback callback;
	private DbResource resourceStore;
	private int roleId;

	DeviceInfoTask(DeviceInfoCallback handler, ResourceDetails device) {
		// The store is kept because runInBackground uses it again to record delivery.
		this.store = PreferenceStore.getInstance(AppUtil.getContext());
		this.callback = handler;
		this.device = device;
		// The resource must be stored locally or getAccountId() throws.
		this.resourceStore = store.getUserResourceById(device.getResourceId());
		this.roleId = resourceStore.getAccountId();
	}

	private JSONObject buildRequestBody() {
		JSONObject requestBodyJson = new JSONObject();
		try {
			// The resource id is sent as hex, converted from the base64 form used locally.
			requestBodyJson.put("resourceId", AppUtil.base64ToHex(this.device.getResourceId()));
			requestBodyJson.put("serialNumber", this.device.getSerialNumber());
			requestBodyJson.put("firmwareInfo", this.device.getFirmwareInfo());
			requestBodyJson.put("buildHash", this.device.getBuildHash());
			requestBodyJson.put("macAddress",this.device.getMacAddress());
			// protocolVersion is left out entirely when it is null.
			if (this.device.getProtocolVersion() != null) {
				requestBodyJson.put("protocolVersion", this.device.getProtocolVersion());
			}

		} catch (JSONException e) {
			AppUtil.logError("AsyncDeviceInfo", e.getMessage(), e);
		}

		return requestBodyJson;
	}

	@Override
	protected String runInBackground(URL... urls) {

		try {
			ServerConnection connection = new ServerConnection();
			// The body is built only now, from the ResourceDetails passed to the constructor, so
			// any change made to that object before execution is included.
			JSONObject dataJson = connection.send("POST", roleId, buildRequestBody(), urls);

			if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
				// The copy passed to updateDeviceInfoDeliveryStatus carries every field except
				// the protocol version.
				ResourceDetails details = new ResourceDetails();
				details.setResourceId(device.getResourceId());
				details.setSerialNumber(device.getSerialNumber());
				details.setMacAddress(device.getMacAddress());
				details.setFirmwareInfo(device.getFirmwareInfo());
				details.setBuildHash(device.getBuildHash());

				// The delivery status is saved before the body below is parsed. A body that fails
				// to parse therefore returns the failed result even though the status is already
				// DELIVERED.
				store.updateDeviceInfoDeliveryStatus(details, "DELIVERED");
				// The 200 entry is read as a string and parsed into a JSONObject, and
				// String.valueOf serializes it again. A body that is not a JSON object throws and
				// is caught below.
				return String.valueOf(new JSONObject(dataJson.getString(String.valueOf(HttpURLConnection.HTTP_OK))));
			} else if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
				return "RESULT_ACCESS_FORBIDDEN";
			} else if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
				// There is no else branch, so a null response or any other key falls through to
				// the failed return.
				return "RESULT_AUTH_TOKEN_EXPIRED";
			}
		} catch (JSONException e) {
			AppUtil.logError("AsyncDeviceInfo", "ERROR_DEVICE_INFO", e);
		}

		return "RESULT_DEVICE_INFO_FAILED";
	}

	@Override
	protected void onResult(String result) {
		callback.onResult(result);
		AppUtil.logInfo("AsyncDeviceInfo", result);

	}

	interface DeviceInfoCallback {
		void onResult(String result);
	}
}
