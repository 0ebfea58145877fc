package app.api;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.DbResource;
import app.database.PreferenceStore;
import app.database.ResourceDetails;

/**
 * Posts device details for a stored resource. On 200 it records their delivery status as DELIVERED
 * and returns the response body.
 */
public class DeviceInfoTask extends ApiTask {

	private PreferenceStore store;
	private ResourceDetails device;
	private DeviceInfoCallback callback;
	private DbResource resourceStore;
	private int roleId;

	DeviceInfoTask(DeviceInfoCallback handler, ResourceDetails device) {
		this.store = PreferenceStore.getInstance(AppUtil.getContext());
		this.callback = handler;
		this.device = device;
		// getDeviceName() holds the resource id. The resource must be stored locally or
		// getAccountId() throws.
		this.resourceStore = store.getUserResourceById(device.getDeviceName());
		this.roleId = resourceStore.getAccountId();
	}

	private JSONObject buildRequestBody() {
		JSONObject requestBodyJson = new JSONObject();
		try {
			// Getter names differ from the JSON keys. location maps to serialNumber, city to
			// firmwareInfo, street to buildHash, postalCode to macAddress and country to
			// protocolVersion.
			requestBodyJson.put("resourceId", AppUtil.base64ToHex(this.device.getDeviceName()));
			requestBodyJson.put("serialNumber", this.device.getLocation());
			requestBodyJson.put("firmwareInfo", this.device.getCity());
			requestBodyJson.put("buildHash", this.device.getStreet());
			requestBodyJson.put("macAddress",this.device.getPostalCode());
			// protocolVersion is left out entirely when country is null.
			if (this.device.getCountry() != null) {
				requestBodyJson.put("protocolVersion", this.device.getCountry());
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
			JSONObject dataJson = connection.send("POST", roleId, buildRequestBody(), urls);

			if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
				// The copy passed to updateDeviceInfoDeliveryStatus carries every field except
				// country.
				ResourceDetails details = new ResourceDetails();
				details.setDeviceName(device.getDeviceName());
				details.setLocation(device.getLocation());
				details.setPostalCode(device.getPostalCode());
				details.setCity(device.getCity());
				details.setStreet(device.getStreet());

				store.updateDeviceInfoDeliveryStatus(details, "DELIVERED");
				// Returns the re-serialised 200 body rather than a RESULT_ code.
				return String.valueOf(new JSONObject(dataJson.getString(String.valueOf(HttpURLConnection.HTTP_OK))));
			} else if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
				return "RESULT_ACCESS_FORBIDDEN";
			} else if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
				return "RESULT_AUTH_TOKEN_EXPIRED";
			}
		} catch (JSONException e) {
			AppUtil.logError("AsyncDeviceInfo", "ERROR_DEVICE_INFO", e);
		}

		// Reached for any other status, for a null response, or after a JSONException.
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
